package app.storage;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.WeakHashMap;

import lib.file.Errno;
import lib.file.FileUtils;
import app.log.LogHelper;
import lib.exception.LException;
import lib.exception.LExternalStorageAccessException;
import lib.exception.LExternalStorageNoneException;
import lib.exception.LExternalStorageReadOnlyException;
import lombok.SneakyThrows;

public class StorageUtils {
	
	public static String getExternalPath(String name) {
		if(FeatureFlags.scopedStorage) return "";

		String s = Environment.getExternalStorageDirectory().getAbsolutePath();
		if(name != null) s += "/" + name;
		return s;
	}
	
	public static String getExtension(String file) {
		int p1;
		p1 = file.lastIndexOf('/');
		if(p1 >= 0) file = file.substring(p1 + 1);
		p1 = file.lastIndexOf('.');
		if(p1 < 0) return "";
		return file.substring(p1);
	}
	
	public static String stripExtension(String file) {
		int p1 = file.lastIndexOf('.');
		if(p1 < 0) return file;
		return file.substring(0, p1);
	}
	
	public static String getFileName(String path) {
		int p1;
		p1 = path.lastIndexOf('/');
		if(p1 < 0) return path;
		return path.substring(p1 + 1);
	}
	
	public static boolean isHidden(String path) {
		return isHiddenPath(path, null);
	}
	
	public static String getSafeName(String name) {
		return sanitizeName(name, 0);
	}
	
	public static String getSafePath(String pathIn) {
		String[] ps0 = splitParentAndName(pathIn);
		if(TextUtils.isEmpty(ps0[1])) return ps0[0];
		return ps0[0] + "/" + replaceInvalidChars(ps0[1], 0);
	}
	
	public static String[] splitVolumeAndPath(String path) {
		int p1;
		p1 = path.indexOf(':', 1);
		if(p1 > 0) {
			return new String[] { path.substring(0, p1), path.substring(p1 + 1) };
		}else {
			return new String[] { path, "" };
		}
	}
	
	public static String[] splitExtension(String name) {
		int p1;
		p1 = name.lastIndexOf('.');
		if(p1 < 0) return new String[] { name, "" };
		return new String[] { name.substring(0, p1), name.substring(p1) };
	}
	
	public static String[] splitParentAndName(String path) {
		int p1;
		p1 = path.lastIndexOf('/');
		if(p1 < 0) return new String[] { "", path };
		return new String[] { path.substring(0, p1), path.substring(p1 + 1) };
	}
	
	// Checks every ancestor directory (past the first character) for a .nomedia file
	private static boolean hasNoMediaInAncestors(String path) {
		int p2;
		for(int p1 = 1; p1 >= 0; p1 = p2) {
			p2 = path.indexOf('/', p1);
			if(p2 >= p1) {
				p2++;
				File f = new File(path.substring(0, p2) + ".nomedia");
				if(f.exists()) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static void clearDirectory(String dir) {
		File[] fileList1 = null;
		try {
			File f = new File(dir);
			fileList1 = f.listFiles();
		}catch(Exception ex) {
			
		}
		if(fileList1 != null) {
			for(File f1 : fileList1) {
				if(f1.isFile() && !f1.getName().equals(".nomedia")) {
					try {
						FileUtils.delete3(f1);
					}catch(LException ex) {
						
					}
				}
			}
		}
	}
	
	public static String getCameraDir() {
		if(FeatureFlags.scopedStorage) return "";

		String s1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
		try {
			FileUtils.mkdirs(new File(s1));
		}catch(LException ex) {
			
		}
		return s1;
	}
	
	public static String getMimeType(Context context, Uri uri) {
		String s1 = null;
		if(uri == null) {
			return null;
		}
		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			try {
				ContentResolver cr = context.getContentResolver();
				s1 = cr.getType(uri);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}else {
			String s2 = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			s1 = MimeTypeMap.getSingleton().getMimeTypeFromExtension(s2.toLowerCase(Locale.US));
			if(s1 == null && s2.equals("webp")) s1 = "image/webp";
		}
		return s1;
	}
	
	// Creates the directory (an existing one is fine) and puts a .nomedia file into it
	@SneakyThrows
	public static void prepareNoMediaDir(String dirPath) {
		boolean exists = false;
		File f1 = new File(dirPath);
		try {
			FileUtils.mkdirs(f1);
			exists = true;
		}catch(LException ex) {
			if(ex.matchesCode(Errno.EEXIST)) {
				exists = true;
			}else {
				throw ex;
			}
		}
		if(exists) {
			f1 = new File(dirPath, ".nomedia");
			if(!f1.exists()) {
				try {
					f1.createNewFile();
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public static String getFontDir(Context context) throws LExternalStorageAccessException {
		try {
			File root = context.getExternalFilesDir(null);
			String s1 = root.getAbsolutePath() + "/font";
			prepareNoMediaDir(s1);
			return s1;
		}catch(Exception ex) {
			throw new LExternalStorageAccessException();
		}
	}
	
	// Base directory per context, prefixed with E (external) or I (internal)
	private static WeakHashMap<Context, String> internalPathCache = new WeakHashMap<Context, String>();
	
	public static String getCacheDirPath(Context context) throws LExternalStorageAccessException {
		String s1 = null;
		try {
			File cacheDir = context.getCacheDir();
			if(cacheDir != null) s1 = cacheDir.getAbsolutePath();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		if(s1 == null) throw new LExternalStorageAccessException();
		return s1;
	}
	
	public static String getExternalCacheDirPath(Context context) throws LExternalStorageAccessException {
		String s1 = null;
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			try {
				File dir = context.getExternalCacheDir();
				if(dir != null && dir.canWrite()) s1 = dir.getAbsolutePath();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		if(s1 == null) throw new LExternalStorageAccessException();
		return s1;
	}
	
	public static String getCacheDir(Context context) throws LExternalStorageAccessException {
		String path1 = null;
		try {
			path1 = getExternalCacheDirPath(context);
		}catch(LException ex) {
			LogHelper.info(StorageUtils.class, "getCacheDir: trying internal memory...");
			path1 = getCacheDirPath(context);
		}
		return path1;
	}
	
	public static String getBasePath(String name, boolean build) {
		String s1 = StorageUtils.getExternalPath((String) null);
		if(build) {
			try {
				FileUtils.mkdirs(new File(s1));
			}catch(LException ex) {
				
			}
		}
		if(name != null) {
			s1 += "/" + name;
		}
		return s1;
	}
	
	public static String sanitizeName(String name, int padding) {
		if(name == null || name.length() == 0) return "";
		return replaceInvalidChars(name, padding).trim();
	}
	
	private static String replaceInvalidChars(String name, int padding) {
		if(TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) return "_invalid_";
		int begin = 0;
		int end = name.length();
		StringBuilder sb = new StringBuilder(end);
		for(int i = begin; i < end; i++) {
			char ch = name.charAt(i);
			if(isValidFileNameChar(ch)) {
				sb.append(ch);
			}else {
				sb.append('_');
			}
		}
		truncateMiddle(sb, 255 - padding);
		return sb.toString();
	}
	
	private static boolean isValidFileNameChar(char ch) {
		if('\u0000' <= ch && ch <= '\u001F') return false;
		if(ch == '*'
				|| ch == '/'
				|| ch == ':'
				|| ch == '?'
				|| ch == '\\'
				|| ch == '|'
				|| ch == '\u007F') {
			return false;
		}
		return true;
	}
	
	// Removes characters from the middle until the UTF-8 length fits, then marks the cut with "..."
	private static void truncateMiddle(StringBuilder sb, int maxBytesLen) {
		byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
		if(bytes.length > maxBytesLen) {
			int maxCharLen = maxBytesLen - "...".length();
			while(bytes.length > maxCharLen) {
				sb.deleteCharAt(sb.length() / 2);
				bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
			}
			sb.insert(sb.length() / 2, "...");
		}
	}
	
	public static String getAppDirPath(Context context, String dirPath1, String dirPath2) throws LExternalStorageAccessException, LExternalStorageNoneException, LExternalStorageReadOnlyException {
		boolean check = false;
		String base1 = null;
		String s1 = internalPathCache.get(context);
		if(s1 != null && s1.length() >= 1) {
			base1 = s1.substring(1);
			if(!s1.startsWith("I")) {
				check = true;
			}
		}else {
			check = true;
		}
		if(check) {
			String state = Environment.getExternalStorageState();
			if(!Environment.MEDIA_MOUNTED.equals(state)) {
				if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					throw new LExternalStorageReadOnlyException();
				}else {
					throw new LExternalStorageNoneException(state);
				}
			}
		}
		if(base1 == null) {
			File dir = null;
			try {
				dir = context.getExternalFilesDir(null);
			}catch(Exception ex) {
				throw new LExternalStorageAccessException();
			}
			if(dir != null) {
				base1 = dir.getAbsolutePath();
				internalPathCache.put(context, ("E" + base1));
			}else {
				dir = context.getFilesDir();
				if(dir != null) {
					base1 = dir.getAbsolutePath();
					internalPathCache.put(context, ("I" + base1));
				}else {
					throw new LExternalStorageAccessException();
				}
			}
		}
		String s2 = base1;
		s2 += "/" + dirPath1;
		prepareNoMediaDir(s2);
		if(dirPath2 != null) s2 += "/" + dirPath2;
		return s2;
	}

	public static String getFilesDirPath(Context context, String rootDirName, String dirName, boolean createNoMedia) throws LExternalStorageAccessException {
		File root1 = context.getFilesDir();
		if(root1 == null) throw new LExternalStorageAccessException();
		String s1 = root1.getAbsolutePath() + "/" + rootDirName;
		if(createNoMedia) prepareNoMediaDir(s1);
		if(dirName != null) s1 += "/" + dirName;
		return s1;
	}
	
	public static String getExternalFilesDirPath(Context context, String rootDirName, String dirName, boolean createNoMedia) throws LExternalStorageAccessException, LExternalStorageNoneException, LExternalStorageReadOnlyException {
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			File root1;
			try {
				root1 = context.getExternalFilesDir(null);
			}catch(Exception ex) {
				throw new LExternalStorageAccessException();
			}
			if(root1 == null) throw new LExternalStorageAccessException();
			String s1 = root1.getAbsolutePath() + "/" + rootDirName;
			if(createNoMedia) prepareNoMediaDir(s1);
			if(dirName != null) s1 += "/" + dirName;
			return s1;
		}
		if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			throw new LExternalStorageReadOnlyException();
		}
		throw new LExternalStorageNoneException(state);
	}
	
	public static boolean isMediaStoreUri(Uri uri) {
		if(uri == null) return false;
		return uri.toString().startsWith("content://media/");
	}
	
	public static boolean isExternalStorageUri(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}
	
	public static boolean isDownloadsUri(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	public static boolean isMediaProviderDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	
	public static boolean isGooglePhotosUri(Uri uri) {
		return "com.google.android.apps.photos.content".equals(uri.getAuthority());
	}
	
	public static String queryDataColumn(Context context, Uri uri, String extraWhere, String[] extraArgs) {
		String s1 = null;
		Cursor c1 = null;
		String[] k1 = { MediaStore.MediaColumns.DATA };
		try {
			ContentResolver cr = context.getContentResolver();
			c1 = cr.query(uri, k1, extraWhere, extraArgs, null);
			if(c1 != null && c1.moveToFirst()) {
				int ci1 = c1.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
				s1 = c1.getString(ci1);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			if(c1 != null) c1.close();
		}
		return s1;
	}
	
	private static String getRealPath(Context context, final Uri uri) {
		if(DocumentsContract.isDocumentUri(context, uri)) {
			if(isExternalStorageUri(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = splitVolumeAndPath(docId);
				final String type1 = split[0];
				if("primary".equalsIgnoreCase(type1)) {
					final String path2;
					if(split[1].length() > 0) {
						path2 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + split[1];
					}else {
						path2 = Environment.getExternalStorageDirectory().getAbsolutePath();
					}
					return path2;
				}
				if(Build.VERSION.SDK_INT < 26) {
					if(Build.VERSION.SDK_INT >= 23) {
						String s1 = "/storage/" + type1;
						File f1 = new File(s1);
						if(f1.exists() && f1.isDirectory()) {
							if(split[1].length() <= 0) {
								return s1;
							}else {
								return s1 + "/" + split[1];
							}
						}
					}else {
						// Older versions: find the mounted secondary volume by UUID through hidden methods
						try {
							StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
							final Object[] result = (Object[])sm.getClass().getMethod("getVolumeList").invoke(sm);
							for(Object storageVolumeElement : result) {
								String state = (String)storageVolumeElement.getClass().getMethod("getState").invoke(storageVolumeElement);
								boolean primary = (Boolean)storageVolumeElement.getClass().getMethod("isPrimary").invoke(storageVolumeElement);
								if(!primary && state.equals(Environment.MEDIA_MOUNTED)) {
									String path = (String)storageVolumeElement.getClass().getMethod("getPath").invoke(storageVolumeElement);
									String uuid1 = (String)storageVolumeElement.getClass().getMethod("getUuid").invoke(storageVolumeElement);
									if(path != null && uuid1 != null) {
										if(path.endsWith("/")) path = path.substring(0, path.length() - 1);
										if(type1.equals(uuid1)) {
											if(split[1].length() <= 0) {
												return path;
											}else {
												return path + "/" + split[1];
											}
										}
									}
								}
							}
						}catch(Throwable ex) {
							ex.printStackTrace();
						}
					}
				}
			}else if(isDownloadsUri(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				if(id != null && id.startsWith("raw:")) {
					return id.substring("raw:".length());
				}
				long docId = 0;
				try {
					docId = Long.valueOf(id);
				}catch(Throwable ex) {
					return null;
				}
				Uri[] contentUriPrefixesToTry = new Uri[] {
						Uri.parse("content://downloads/public_downloads"),
						Uri.parse("content://downloads/my_downloads"),
						Uri.parse("content://downloads/all_downloads")
				};
				for(Uri contentUri : contentUriPrefixesToTry) {
					final Uri uri2 = ContentUris.withAppendedId(contentUri, docId);
					final String s1 = queryDataColumn(context, uri2, null, null);
					if(s1 != null) return s1;
				}
			}else if(isMediaProviderDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				final String[] split = splitVolumeAndPath(docId);
				final String type2 = split[0];
				Uri contentUri = null;
				if("image".equals(type2)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}else if("video".equals(type2)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}else if("audio".equals(type2)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}else {
					return null;
				}
				return queryDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
		}else if("content".equalsIgnoreCase(uri.getScheme())) {
			if(isGooglePhotosUri(uri)) {
				return uri.getLastPathSegment();
			}
			return queryDataColumn(context, uri, null, null);
		}else if("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}
	
	public static String getPathFromUri(Context context, final Uri uri) {
		if(FeatureFlags.scopedStorage) return null;

		try {
			return getRealPath(context, uri);
		}catch(Throwable th) {
			th.printStackTrace();
		}
		return null;
	}
	
	public static String getProviderLabel(Context context, String providerName) {
		if(providerName != null) {
			try {
				PackageManager pm = context.getPackageManager();
				ProviderInfo providerInfo = pm.resolveContentProvider(providerName, 0);
				if(providerInfo != null) {
					return providerInfo.loadLabel(pm).toString();
				}
			}catch(Throwable th) {
				th.printStackTrace();
			}
		}
		return null;
	}
	
	public static String getDisplayName(Context context, Uri uri) {
		String result = null;
		if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			Cursor cursor = null;
			final String[] projection = {
					OpenableColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.TITLE
			};
			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if((cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToFirst();
					result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
					if(result == null) {
						result = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
					}
					if(result == null) result = "";
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}finally {
				if(cursor != null) cursor.close();
			}
		}
		if(result == null) {
			result = uri.getPath();
			if(result == null) result = "";
			final int cut = result.lastIndexOf('/');
			if(cut > 0) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}
	
	public static long getDateModified(Context context, Uri uri) {
		long result = 0;
		Cursor c1 = null;
		try {
			ContentResolver cr = context.getContentResolver();
			c1 = cr.query(uri, null, null, null, null);
			if(c1 != null && c1.moveToFirst()) {
				int i1;
				i1 = c1.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
				if(i1 >= 0 && !c1.isNull(i1)) {
					try {
						result = c1.getLong(i1);
					}catch(Throwable th) {
						th.printStackTrace();
						result = 0;
					}
				}else {
					result = 0;
				}
				if(result <= 0) {
					// MediaStore keeps seconds
					i1 = c1.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
					if(i1 >= 0 && !c1.isNull(i1)) {
						try {
							result = (c1.getLong(i1) * 1000);
						}catch(Throwable th) {
							th.printStackTrace();
						}
					}
				}
			}
		}catch(Throwable th) {
			th.printStackTrace();
		}finally {
			if(c1 != null) c1.close();
		}
		return result;
	}

	// infoOut[0] = last modified time in milliseconds, infoOut[1] = size
	public static void readMediaInfo(Context context, Uri uri, long[] infoOut) {
		infoOut[0] = 0;
		infoOut[1] = 0;
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(uri, null, null, null, null);
			if((cursor != null) && cursor.moveToFirst()) {
				int cv1 = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
				if(cv1 >= 0 && !cursor.isNull(cv1)) {
					try {
						infoOut[1] = Long.parseLong(cursor.getString(cv1));
					}catch(Throwable th2) {
						th2.printStackTrace();
					}
				}
				cv1 = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
				if(cv1 >= 0 && !cursor.isNull(cv1)) {
					try {
						infoOut[0] = cursor.getLong(cv1);
					}catch(Throwable th2) {
						th2.printStackTrace();
					}
				}
				if(infoOut[0] <= 0) {
					cv1 = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
					if(cv1 >= 0 && !cursor.isNull(cv1)) {
						try {
							infoOut[0] = cursor.getLong(cv1) * 1000;
						}catch(Throwable th2) {
							th2.printStackTrace();
						}
					}
				}
			}
		}catch(Throwable th) {
			th.printStackTrace();
		}finally {
			if(cursor != null) cursor.close();
		}
	}
	
	public static String canonicalizePath(String path) {
		if(path != null) {
			if(path.startsWith("/")) {
				String p0 = path;
				try {
					String p1;
					p1 = new File(p0).getCanonicalPath();
					path = p1;
				}catch(Throwable th) {
					th.printStackTrace();
				}
				if(Build.VERSION.SDK_INT < 23) {
					final String legacy = "/storage/emulated/legacy";
					if(path.equals(legacy) || path.startsWith(legacy + "/")) {
						path = Environment.getExternalStorageDirectory().getAbsolutePath() + path.substring(legacy.length());
					}
				}
			}
		}
		return path;
	}
	
	public static void scanMediaByBroadcast(Context context, Uri uri) {
		if(uri != null) {
			final String uriText = String.valueOf(uri);
			LogHelper.info(StorageUtils.class, "runMediaScanByBroadcast: uri=" + uriText);
			Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent1.setData(uri);
			try {
				context.sendBroadcast(intent1);
			}catch(Throwable th) {
				th.printStackTrace();
			}
		}
	}
	
	public static boolean isHiddenPath(String path, HiddenDirCache dirCache) {
		if(path == null) return false;
		path = path.replaceAll("/+", "/");
		if(path.indexOf("/.") >= 0) {
			return true;
		}else {
			final int p1 = path.lastIndexOf('/');
			if(p1 <= 0) return false;
			final String d1 = path.substring(0, p1);
			if(dirCache != null) {
				synchronized(dirCache) {
					if(dirCache.hiddenDirs.containsKey(d1)) {
						return true;
					}
					if(!dirCache.visibleDirs.containsKey(d1)) {
						boolean nomedia = hasNoMediaInAncestors(path);
						if(nomedia) {
							dirCache.hiddenDirs.put(d1, true);
							return true;
						}else {
							dirCache.visibleDirs.put(d1, true);
						}
					}
				}
			}else {
				return hasNoMediaInAncestors(path);
			}
		}
		return false;
	}
	
	public static class HiddenDirCache {
		
		private HashMap<String, Boolean> hiddenDirs = new HashMap<>();
		private HashMap<String, Boolean> visibleDirs = new HashMap<>();
		
		public synchronized void clear() {
			hiddenDirs.clear();
			visibleDirs.clear();
		}
	}

	public static void removeFromMedia(Context context, String path) {
		deleteThumbnail(context, path, true);
	}
	
	public static void deleteImageFromMediaStore(Context context, String path) {
		if(FeatureFlags.scopedStorage) return;

		if(context != null && path != null && path.startsWith("/")) {
			path = canonicalizePath(path);
			deleteThumbnail(context, path, false);
			int count = 0;
			final String where = MediaStore.Images.Media.DATA + "=?";
			String[] sArgs = { path };
			try {
				count = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, sArgs);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			LogHelper.info(StorageUtils.class, "deleteImageFromMediaStore: path=" + path + "," + count);
		}
	}

	public static void deleteThumbnail(Context context, String path, boolean useMediaStore) {
		if(FeatureFlags.scopedStorage) return;

		if(path == null || !path.startsWith("/")) return;

		path = StorageUtils.canonicalizePath(path);

		final String[] fromCols = {
			MediaStore.MediaColumns._ID
		};
		Cursor cursor = null;
		try {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fromCols,
						MediaStore.Images.Media.DATA + " = ?", new String[] { path }, null); 
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
				cursor.close();
				long id1 = Long.parseLong(id);
				cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, id1, MediaStore.Images.Thumbnails.MINI_KIND, null);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					final String thumbnailPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA));
					LogHelper.info(StorageUtils.class, "deleteThumbnail: path=" + path + ",id=" + id + ",thumbnailPath=" + thumbnailPath);
					try {
						FileUtils.delete2(thumbnailPath);
					}catch(LException ex) {
						ex.printStackTrace();
					}
					if(useMediaStore) {
						// Lets MediaStore regenerate the thumbnail
						try {
							MediaStore.Images.Thumbnails.getThumbnail(cr, id1, MediaStore.Images.Thumbnails.MINI_KIND, null);
						}catch(Throwable th) {
							
						}
					}
				}
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}finally {
			if(cursor != null) cursor.close();
		}
	}
	
	public static interface ScanCallback {
		public void onScanned(String path, Uri uri);
	}
	
	public static void scanFile(Context context, String path, ScanCallback callback) {
		if(FeatureFlags.scopedStorage) return;

		if(context != null && path != null && path.startsWith("/")) {
			path = canonicalizePath(path);
			MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
				@Override
				public void onScanCompleted(String path, Uri uri) {
					if(callback != null) {
						try {
							callback.onScanned(path, uri);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					final String uriText = String.valueOf(uri);
					LogHelper.info(StorageUtils.class, "MediaScannerConnection.scanFile.onScanCompleted: path=" + path + ",uri=" + uriText);
				}
			});
		}
	}

}

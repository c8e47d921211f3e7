/*
 * Chooses and converts storage locations for the app: it builds Storage Access Framework picker
 * intents, remembers the last picked URI per preference key under "Storage." + key, turns picked
 * trees and URIs into absolute paths or content URIs, and manages persisted URI grants and storage
 * permissions. FeatureFlags.scopedStorage switches many methods between accepting content URIs
 * only and also accepting absolute paths. resolveUri is the main conversion path: it maps
 * external-storage document URIs and local file paths to a file URI or a writable tree document
 * URI, routing through per-SDK converters and, when write access is missing, a confirmation dialog
 * followed by requestUuidRoot. Results arrive through callback interfaces after picker activities
 * return. requestVolumeAccess, showRootSelectDialog, RootDialogClickListener,
 * UuidSelectionCallback and DelayedContinueRunnable form a loop that asks for root access to each
 * listed volume in turn, all sharing one mutable map.
 */
package app.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.activity.imageoptions.AlertDialogs;
import base.settings.SettingsStore;
import lib.file.Errno;
import lib.file.FileUtils;
import app.log.LogHelper;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.ui.widget.MessageDialog;
import app.res.LocaleManager;

/**
 * ストレージ（外部SDカード）と Storage Access Framework のためのヘルパークラス
 */

public class StorageHelper {

    //プロバイダー名のキャッシュを作成した言語
    private static String cachedLanguage = "en";
    //authority -> プロバイダー名
    private static HashMap<String, String> providerNameCache = new HashMap<>();

    /**
     * Receives the URI from the create-document picker; it can be null when the result carries no
     * data.
     */
    public interface UriResultCallback {
        void onUri(Uri uri);
    }

    /**
     * Shows a confirmation dialog before a tree picker; positiveTask runs only if the user
     * confirms.
     */
    public static void showOpenDocumentTreeOption(BaseActivity activity, Runnable positiveTask) {
        String message = LocaleManager.getString2(activity, 336);
        String id = "StorageHelper.PickerOption";
        String negativeName = LocaleManager.getString2(activity, 47);
        String positiveName = LocaleManager.getString2(activity, 58);
        String documentPageUrl;
        // Two help pages exist, one for SDK 29 and above and one for older levels; the other
        // picker-option dialogs use the same split.
        if (Build.VERSION.SDK_INT >= 29) {
            documentPageUrl = "https://www.app.example/help/q-saf-open-document-tree.html";
        } else {
            documentPageUrl = "https://www.app.example/help/l-saf-open-document-tree.html";
        }
        AlertDialogs.showConfirmDialog(activity, message, positiveName, negativeName, documentPageUrl, positiveTask, id);
    }

    /**
     * Same confirmation as the tree option but for opening a single document, with its own dialog
     * id and help pages.
     */
    public static void showOpenDocumentOption(BaseActivity activity, Runnable positiveTask) {
        String message = LocaleManager.getString2(activity, 336);
        String id = "StorageHelper.OpenDocumentOption";
        String negativeName = LocaleManager.getString2(activity, 47);
        String positiveName = LocaleManager.getString2(activity, 58);
        String documentPageUrl;
        if (Build.VERSION.SDK_INT >= 29) {
            documentPageUrl = "https://www.app.example/help/q-saf-open-document.html";
        } else {
            documentPageUrl = "https://www.app.example/help/l-saf-open-document.html";
        }
        AlertDialogs.showConfirmDialog(activity, message, positiveName, negativeName, documentPageUrl, positiveTask, id);
    }

    /**
     * Like showOpenDocumentOption, with a second localized paragraph appended after a blank line
     * and a distinct id; it reuses the single-document help pages.
     */
    public static void showOpenDocumentsOption(BaseActivity activity, Runnable positiveTask) {
        String message = LocaleManager.getString2(activity, 336);
        message += "\n\n" + LocaleManager.getString2(activity, 338);
        String id = "StorageHelper.OpenDocumentsOption";
        String negativeName = LocaleManager.getString2(activity, 47);
        String positiveName = LocaleManager.getString2(activity, 58);
        String documentPageUrl;
        if (Build.VERSION.SDK_INT >= 29) {
            documentPageUrl = "https://www.app.example/help/q-saf-open-document.html";
        } else {
            documentPageUrl = "https://www.app.example/help/l-saf-open-document.html";
        }
        AlertDialogs.showConfirmDialog(activity, message, positiveName, negativeName, documentPageUrl, positiveTask, id);
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT_TREE intent; under scoped storage a previously chosen content
     * tree URI is turned into the document URI of that tree's root and set as the picker's
     * starting location.
     */
    public static Intent createOpenDocumentTreeIntent(String initialTreeUri) {
        LogHelper.info(StorageHelper.class, "ACTION_OPEN_DOCUMENT_TREE");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Only content URIs are considered, so a null value or an absolute path yields a plain
        // intent with no initial location.
        if (FeatureFlags.scopedStorage && initialTreeUri != null && initialTreeUri.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            try {
                Uri treeUri = Uri.parse(initialTreeUri);
                Uri initialUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
                if (initialUri != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
                }
            } catch (Throwable ex) {
                // A malformed tree URI makes getTreeDocumentId throw; the error is printed and the
                // intent is returned without the extra.
                ex.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Asks for confirmation, then launches ACTION_CREATE_DOCUMENT through the activity's callback
     * registry under the given key; the resulting URI goes to uriResult and, under scoped storage,
     * is saved so the next picker for prefKey starts there.
     */
    public static void showCreateDocumentOption(final String key, final BaseActivity activity, final String mimeType, final String title, final String prefKey, final UriResultCallback uriResult) {
        final String message = LocaleManager.getString2(activity, 336);
        final String id = "KitKat.PickerOption";
        String negativeName = LocaleManager.getString2(activity, 47);
        String positiveName = LocaleManager.getString2(activity, 58);
        String documentPageUrl;
        if (Build.VERSION.SDK_INT >= 29) {
            documentPageUrl = "https://www.app.example/help/q-saf-create-document.html";
        } else {
            documentPageUrl = "https://www.app.example/help/l-saf-create-document.html";
        }
        AlertDialogs.showConfirmDialog(activity, message, positiveName, negativeName, documentPageUrl, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mimeType);
                // EXTRA_TITLE supplies the suggested file name; a null title leaves the name to
                // the picker.
                if (title != null) {
                    intent.putExtra(Intent.EXTRA_TITLE, title);
                }
                // The URI last saved under "Storage." + prefKey becomes the starting location; a
                // missing or empty setting adds nothing.
                if (FeatureFlags.scopedStorage && prefKey != null && !prefKey.isEmpty()) {
                    String initialUriString = SettingsStore.getInstance().getString("Storage." + prefKey, "");
                    if (initialUriString != null && !initialUriString.isEmpty()) {
                        try {
                            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUriString));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                activity.startActivityForCallback(key, intent, new BaseActivity.ResultCallback() {
                    @Override
                    public void onResult(int result, Intent data) {
                        // A cancelled or otherwise non-OK result calls neither uriResult nor
                        // onError.
                        if (result == Activity.RESULT_OK) {
                            // getData can return null; that null is still forwarded to uriResult
                            // but is not stored.
                            Uri documentUri = data.getData();
                            if (FeatureFlags.scopedStorage && prefKey != null && !prefKey.isEmpty() && documentUri != null) {
                                SettingsStore.getInstance().putString("Storage." + prefKey, documentUri.toString());
                            }
                            uriResult.onUri(documentUri);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        // A launch failure goes to the activity's error handler with code 19 and
                        // uriResult is not called.
                        activity.onError(19, null, null);
                    }
                });
            }
        }, id);
    }

    /**
     * Builds an ACTION_OPEN_DOCUMENT intent for one openable document of the given MIME type,
     * starting at the URI saved under "Storage." + prefKey when scoped storage is on.
     */
    public static Intent createOpenDocumentIntent(String prefKey, String type) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        if (FeatureFlags.scopedStorage && prefKey != null && !prefKey.isEmpty()) {
            String initialUriString = SettingsStore.getInstance().getString("Storage." + prefKey, "");
            if (initialUriString != null && !initialUriString.isEmpty()) {
                // A stored value that fails to parse is printed and ignored, so the intent is
                // still usable without a starting location.
                try {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUriString));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        return intent;
    }

    /**
     * Same as createOpenDocumentIntent but with EXTRA_ALLOW_MULTIPLE, so several results can come
     * back in ClipData; read them with getUrisFromResult.
     */
    public static Intent createOpenMultipleDocumentsIntent(String prefKey, String type) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType(type);
        if (FeatureFlags.scopedStorage && prefKey != null && !prefKey.isEmpty()) {
            String initialUriString = SettingsStore.getInstance().getString("Storage." + prefKey, "");
            if (initialUriString != null && !initialUriString.isEmpty()) {
                try {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialUriString));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
        return intent;
    }

    /**
     * Collects picked URIs: the single getData URI when the result has no ClipData, otherwise
     * every non-null item URI in item order; under scoped storage the first one is saved as the
     * next starting location.
     */
    public static ArrayList<Uri> getUrisFromResult(String prefKey, Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData == null) {
            // Without ClipData the single result is added even when it is null, so the list then
            // holds one null entry.
            uris.add(data.getData());
        } else {
            int count = clipData.getItemCount();
            // Example: three ClipData items where the second has no URI give a two-element list
            // holding the first and third.
            for (int i = 0; i < count; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                Uri uri = item.getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        // Only the first URI is remembered for prefKey; a null first entry skips saving.
        if (FeatureFlags.scopedStorage && prefKey != null && !prefKey.isEmpty() && uris.size() > 0) {
            Uri documentUri = uris.get(0);
            if (documentUri != null) {
                SettingsStore.getInstance().putString("Storage." + prefKey, documentUri.toString());
            }
        }
        return uris;
    }

    /**
     * Single-result counterpart of getUrisFromResult: returns getData and saves it under
     * "Storage." + prefKey when scoped storage is on and the URI is not null.
     */
    public static Uri getUriFromResult(String prefKey, Intent data) {
        Uri uri = data.getData();
        if (FeatureFlags.scopedStorage && prefKey != null && !prefKey.isEmpty() && uri != null) {
            SettingsStore.getInstance().putString("Storage." + prefKey, uri.toString());
        }
        return uri;
    }

    //ACTION_OPEN_DOCUMENT_TREE の結果からパスを取得する (primary の場合はローカルパスに変換)
    public static String getTreePathFromResult(BaseActivity activity, Intent data) {
        // Without scoped storage, a tree on the primary external-storage volume is rewritten to an
        // absolute path; every other case keeps the tree URI string.
        Uri treeUri = data.getData();
        String treeUriText = String.valueOf(treeUri);
        LogHelper.info(StorageHelper.class, "treeUri= " + treeUriText);
        String path = treeUri.toString();
        if (!FeatureFlags.scopedStorage && isExternalStorageUri(treeUri)) {
            try {
                String docId = DocumentsContract.getTreeDocumentId(treeUri);
                String[] parts = StorageUtils.splitVolumeAndPath(docId);
                String volume = parts[0];
                String docUriText = String.valueOf(treeUri);
                LogHelper.info(StorageHelper.class, "treeUri= " + docUriText + ",docId=" + docId);
                // Example: parts of ["primary", "DCIM"] give the external storage directory +
                // "/DCIM", and an empty relative part gives the directory itself; trees on other
                // volumes keep the content URI.
                if ("primary".equalsIgnoreCase(volume)) {
                    if (parts[1].length() <= 0) {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + parts[1];
                    }
                }
            } catch (Throwable ex) {
                // If the document id cannot be read, the content URI string is returned unchanged.
                ex.printStackTrace();
            }
        }
        // A persistable read/write grant is taken only while the result is still a content URI; a
        // failed grant is printed and the path is returned anyway.
        if (isContentPath(path)) {
            try {
                activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Under scoped storage only content URIs count as accessible; otherwise paths starting with
     * "/" count as well.
     */
    public static boolean isAccessiblePath(String path) {
        if (FeatureFlags.scopedStorage) {
            return path.startsWith(ContentResolver.SCHEME_CONTENT + "://");
        } else {
            return path.startsWith(ContentResolver.SCHEME_CONTENT + "://") || path.startsWith("/");
        }
    }

    /**
     * Absolute paths are recognised only when scoped storage is off, so isPathWritable,
     * getDisplayPath and getLocalFileUri treat them as unusable under scoped storage.
     */
    public static boolean isLocalPath(String path) {
        if (FeatureFlags.scopedStorage) {
            return false; //localpath is not allowed
        } else {
            return path.startsWith("/");
        }
    }

    /**
     * Checks for the content scheme prefix; both branches test the same thing.
     */
    public static boolean isContentPath(String path) {
        if (FeatureFlags.scopedStorage) {
            return path.startsWith(ContentResolver.SCHEME_CONTENT + "://");
        } else {
            return path.startsWith(ContentResolver.SCHEME_CONTENT + "://");
        }
    }

    /**
     * Content paths are checked through DocumentFile on the tree URI; absolute paths, when
     * allowed, must exist, be a directory and be writable, after an optional mkdirs; anything else
     * is reported as not writable.
     */
    public static boolean isPathWritable(Context context, String path, boolean mkdir) {
        if (isContentPath(path)) {
            try {
                Uri treeUri = Uri.parse(path);
                // A URI that is not a tree URI or a tree without access makes this throw, which is
                // reported as not writable.
                boolean result = DocumentFile.fromTreeUri(context, treeUri).canWrite();
                LogHelper.info(StorageHelper.class, "isPathWritable: contentPath: " + path + "," + result);
                return result;
            } catch (Throwable ex) {
                ex.printStackTrace();
                LogHelper.info(StorageHelper.class, "isPathWritable: contentPath: " + path + ",error");
                return false;
            }
        } else if (isLocalPath(path)) {
            File dir = new File(path);
            // With mkdir set, missing directories are created first; an EEXIST failure is expected
            // when the directory is already there and is not printed.
            if (mkdir) {
                try {
                    FileUtils.mkdirs(dir);
                } catch (LException ex) {
                    if (!ex.matchesCode(Errno.EEXIST)) {
                        ex.printStackTrace();
                    }
                }
            }
            try {
                boolean exists = dir.exists(), isDir = dir.isDirectory(), canWrite = dir.canWrite();
                LogHelper.info(StorageHelper.class, "isPathWritable: localPath: " + path + "," + exists + "," + isDir + "," + canWrite);
                // All three checks must pass, so a path naming a regular file fails on
                // isDirectory.
                if (dir.exists() && dir.isDirectory() && dir.canWrite()) {
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                LogHelper.info(StorageHelper.class, "isPathWritable: localPath: " + path + ",error");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns whatever StorageUtils.isMediaStoreUri reports for the URI.
     */
    public static boolean isExternalDocumentUri(Uri uri) {
        return StorageUtils.isMediaStoreUri(uri);
    }

    //authorityに対応するプロバイダー名を取得する (言語ごとにキャッシュ)
    private static String getProviderName(Context context, Uri uri) {
        // Looks up the label of the URI's authority, caching it per authority and clearing the
        // cache when the primary locale's language changes; a null URI or authority gives null.
        String language = null;
        if (uri == null) {
            return null;
        }
        String authority = uri.getAuthority();
        if (authority == null) {
            return null;
        }
        Locale locale = LocaleManager.getPrimaryLocale(context.getResources().getConfiguration());
        if (locale != null) {
            language = locale.getLanguage();
        }
        // A null locale or empty language falls back to "en", which is also the cache's starting
        // language.
        if (language == null || language.isEmpty()) {
            language = "en";
        }
        // Example: labels cached under "en" are discarded once the language becomes "ja", so each
        // is fetched again in the new language.
        if (!cachedLanguage.equals(language)) {
            cachedLanguage = language;
            providerNameCache.clear();
        }
        // containsKey is used instead of a null check so a null label is cached as well and not
        // looked up again.
        if (providerNameCache.containsKey(authority)) {
            return providerNameCache.get(authority);
        }
        String name = StorageUtils.getProviderLabel(context, authority);
        providerNameCache.put(authority, name);
        return name;
    }

    /**
     * Builds a user-facing string: a content tree URI becomes provider label + "::" + tree
     * document id, or only the id when no label is found; local paths are shown as they are;
     * anything else gets a localized placeholder.
     */
    public static String getDisplayPath(Context context, String path) {
        if (isContentPath(path)) {
            try {
                Uri uri = Uri.parse(path);
                String providerName = getProviderName(context, uri);
                // getTreeDocumentId throws for a URI that is not a tree URI; the catch then
                // returns the raw path.
                String treeDocumentId = DocumentsContract.getTreeDocumentId(uri);
                if (providerName != null) {
                    return providerName + "::" + treeDocumentId;
                }
                return treeDocumentId;
            } catch (Throwable ex) {
                ex.printStackTrace();
                return path;
            }
        }
        if (isLocalPath(path)) {
            return path;
        }
        // Reached for paths that are neither content URIs nor, under the current flag, local
        // paths.
        return LocaleManager.getString2(context, 360);
    }

    /**
     * Releases each grant with exactly the read and write modes it holds; a failure on one URI is
     * printed and the loop continues with the next.
     */
    public static void releasePermissions(Context context, List<UriPermission> permissions) {
        if (permissions == null || permissions.size() <= 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        for (UriPermission permission : permissions) {
            String name = permission.toString();
            LogHelper.info(StorageHelper.class, "StorageHelper: release " + name);
            // Example: a grant with read and write gives FLAG_GRANT_READ_URI_PERMISSION |
            // FLAG_GRANT_WRITE_URI_PERMISSION, a read-only grant only the read flag.
            int mode = 0;
            try {
                if (permission.isReadPermission()) {
                    mode |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                }
                if (permission.isWritePermission()) {
                    mode |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                }
                resolver.releasePersistableUriPermission(permission.getUri(), mode);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        int count = permissions.size();
        LogHelper.info(StorageHelper.class, "StorageHelper: released " + count + " permissions");
    }

    /**
     * Drops every grant the resolver reports as persisted for this app, such as the trees taken in
     * getTreePathFromResult and requestRootSelection.
     */
    public static void releasePersistedPermissions(Context context) {
        List<UriPermission> permissions = getPersistedPermissions(context);
        releasePermissions(context, permissions);
    }

    /**
     * Returns the resolver's persisted grants, or an empty list if the query throws, so a
     * following release does nothing.
     */
    public static List<UriPermission> getPersistedPermissions(Context context) {
        try {
            return context.getContentResolver().getPersistedUriPermissions();
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<UriPermission>();
        }
    }

    /**
     * Requests read access and media-location access together; the listener gets true only if both
     * are granted, or at once without scoped storage.
     */
    public static void requestStoragePermission(BaseActivity activity, PermissionResultListener listener) {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_MEDIA_LOCATION,
        };
        requestPermissions(activity, permissions, listener);
    }

    /**
     * Without scoped storage the check is skipped and true is returned; otherwise both permissions
     * must pass requestLicense, stopping at the first that does not.
     */
    public static boolean hasStoragePermission(BaseActivity activity) {
        if (!FeatureFlags.scopedStorage) {
            return true;
        }
        if (!activity.requestLicense(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false;
        }
        if (!activity.requestLicense(Manifest.permission.ACCESS_MEDIA_LOCATION)) {
            return false;
        }
        return true;
    }

    private static void requestPermissions(final BaseActivity activity, final String[] permissions, final PermissionResultListener listener) {
        // Without scoped storage nothing is requested and the listener is told true at once; an
        // exception from the listener is printed, not thrown.
        if (!FeatureFlags.scopedStorage) {
            try {
                if (listener != null) {
                    listener.onResult(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // results[i] records whether permissions[i] was reported granted; all start false, so a
        // permission missing from the callback counts as refused.
        final boolean[] results = new boolean[permissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = false;
        }
        activity.requestPermissionsWithCallback(permissions, new BaseActivity.PermissionCallback() {
            @Override
            public void onPermissionResult(String[] permissionsGranted) {
                //許可されたパーミッションを要求したパーミッションと照合する
                for (String result : permissionsGranted) {
                    for (int i = 0; i < permissions.length; i++) {
                        // Granted names that were not requested are ignored, and a name reported
                        // twice just sets the same slot again.
                        if (permissions[i].equals(result)) {
                            results[i] = true;
                            break;
                        }
                    }
                }
                //全てのパーミッションが許可されているか？
                boolean permission = true;
                // Example: requesting READ_EXTERNAL_STORAGE and ACCESS_MEDIA_LOCATION with only
                // the first granted leaves results {true, false}, so the listener receives false.
                for (int i = 0; i < results.length; i++) {
                    if (!results[i]) {
                        permission = false;
                        break;
                    }
                }
                if (listener != null) {
                    try {
                        listener.onResult(permission);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Creates a new document with the MIME type and display name inside the given tree and returns
     * its URI; a bad tree, a failed creation or any exception gives null.
     */
    public static Uri findDocumentUri(Context context, String treeUriString, String mimeType, String displayName) {
        try {
            DocumentFile dh = DocumentFile.fromTreeUri(context, Uri.parse(treeUriString)).createFile(mimeType, displayName);
            if (dh != null) {
                return dh.getUri();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a file URI for directory + "/" + fileName only when the directory is a local path
     * and the file already exists; otherwise null, which includes every call under scoped storage.
     */
    public static Uri getLocalFileUri(Context context, String directory, String fileName) {
        if (!isContentPath(directory) && isLocalPath(directory)) {
            String path = directory + "/" + fileName;
            File file = new File(path);
            if (file.exists()) {
                return Uri.fromFile(file);
            }
        }
        return null;
    }

    //外部SDカードの直下が選ばれた場合に許可を与える
    public static void requestRootSelection(final BaseActivity activity, final UuidCallback uuidResult) {
        // Opens the tree picker and accepts only the root folder of a non-primary volume on the
        // external-storage provider; on success it takes a persistable read/write grant and passes
        // that volume's uuid to uuidResult.
        LogHelper.info(StorageHelper.class, "ACTION_OPEN_DOCUMENT_TREE");
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        String callbackname = "STORAGE_SELECT_ROOT";
        activity.startActivityForCallback(callbackname, intent, new BaseActivity.ResultCallback() {
            @Override
            public void onResult(int result, Intent data) {
                // A cancelled picker returns without calling uuidResult or onError, so the volume
                // loop in UuidSelectionCallback stops here without running onComplete.
                if (result != Activity.RESULT_OK) {
                    return;
                }
                Uri treeUri = data.getData();
                String treeUriText = String.valueOf(treeUri);
                LogHelper.info(StorageHelper.class, "treeUri=" + treeUriText);
                if (isExternalStorageUri(treeUri)) {
                    try {
                        String docId = DocumentsContract.getTreeDocumentId(treeUri);
                        String[] parts = StorageUtils.splitVolumeAndPath(docId);
                        String uuid = parts[0];
                        // parts[0] is treated as the volume id, and "primary" is rejected in any
                        // letter case.
                        if ("primary".equalsIgnoreCase(uuid)) { //primaryは対象外
                            LogHelper.info(StorageHelper.class, "error: the primary SD was selected");
                            activity.onError(36, null, null);
                            return;
                        }
                        // A non-empty relative part means a subfolder was picked, which is
                        // rejected with the same error code as a wrong volume.
                        if (parts[1].length() > 0) {
                            LogHelper.info(StorageHelper.class, "error: non-root folder was selected");
                            activity.onError(36, null, null);
                            return;
                        }
                        try {
                            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        // A failing callback is printed rather than reported, and the grant
                        // already taken stays in place.
                        try {
                            uuidResult.onUuid(uuid);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    } catch (Throwable ex) {
                        // A failure while reading the document id is reported with the exception
                        // attached.
                        ex.printStackTrace();
                        LogHelper.info(StorageHelper.class, "error: exception");
                        activity.onError(36, null, new LException(ex));
                    }
                } else { //external storage以外が選択された場合はすべて対象外
                    LogHelper.info(StorageHelper.class, "error: the external SD was not selected");
                    activity.onError(36, null, null);
                }
            }

            @Override
            public void onFailure(Exception ex) {
                activity.onError(19, null, null);
            }
        });
    }

    //ボリュームの一覧を表示してルートの選択を求める
    static void showRootSelectDialog(Context context, HashMap<String, String> volumes, Runnable onComplete) {
        // Lists each entry as its key, plus the value in parentheses when that is not null, under
        // a localized heading; the click listener gets the same map so the loop can shrink it as
        // volumes are handled.
        MessageDialog dialog = new MessageDialog(context);
        String message = LocaleManager.getString2(context, 337) + "\n\n";
        // HashMap iteration order is unspecified, so the listed order can differ from insertion
        // order. Example: an entry "1234-ABCD" -> "SD card" adds the line "1234-ABCD (SD card)".
        for (Map.Entry<String, String> entry : volumes.entrySet()) {
            String line = message + entry.getKey();
            if (entry.getValue() != null) {
                line = line + " (" + entry.getValue() + ")";
            }
            message = line + "\n";
        }
        dialog.setTitleAndMessage(null, message);
        // Button 0 is the one RootDialogClickListener treats as a request to pick a root; button 1
        // only closes the dialog.
        dialog.setButtonLabel(1, LocaleManager.getString2(context, 47));
        dialog.setButtonLabel(0, LocaleManager.getString2(context, 44));
        dialog.setButtonClickListener(new RootDialogClickListener(context, volumes, onComplete));
        dialog.show();
    }

    /**
     * Starts the per-volume root access loop; volumes sharing a uuid collapse into one entry, the
     * later name winning.
     */
    public static void requestVolumeAccess(BaseActivity activity, ArrayList<StorageVolumeInfo> volumes, Runnable onComplete) {
        HashMap<String, String> names = new HashMap<>();
        for (StorageVolumeInfo volume : volumes) {
            names.put(volume.uuid, volume.name);
        }
        showRootSelectDialog(activity, names, onComplete);
    }

    /**
     * Builds a document URI on the external-storage provider: the tree id is uuid + ":" and the
     * document id appends rootPath. Example: uuid "1234-ABCD" and rootPath "DCIM/a" give tree
     * "1234-ABCD:" and document "1234-ABCD:DCIM/a"; a null or empty rootPath addresses the volume
     * root.
     */
    public static Uri buildRootDocumentUri(String uuid, String rootPath) {
        String authority = "com.android.externalstorage.documents";
        String rootId = uuid + ":";
        String documentId = uuid + ":";
        if (rootPath != null) {
            documentId += rootPath;
        }
        Uri rootUri = DocumentsContract.buildTreeDocumentUri(authority, rootId);
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(rootUri, documentId);
        return documentUri;
    }

    /**
     * Compares the URI's authority with the external-storage documents provider that
     * buildRootDocumentUri also uses.
     */
    private static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    //マウントされたprimary以外のストレージボリューム
    public static class StorageVolumeInfo {
        /**
         * Used for volumes found without a description; name stays null.
         */
        public StorageVolumeInfo(String uuid, String path) {
            this.uuid = uuid;
            this.path = path;
            this.name = null;
        }

        /**
         * An empty name is stored as null, so showRootSelectDialog prints no parentheses for it.
         */
        public StorageVolumeInfo(String uuid, String path, String name) {
            this.uuid = uuid;
            this.path = path;
            if (name == null || name.isEmpty()) {
                name = null;
            }
            this.name = name;
        }

        /**
         * True only for paths strictly below the volume root. Example: with path
         * "/storage/1234-ABCD", "/storage/1234-ABCD/DCIM" matches, while the root itself and
         * "/storage/1234-ABCDE/x" do not.
         */
        public boolean containsPath(String path) {
            if (path == null) {
                return false;
            }
            if (path.startsWith(this.path + "/")) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "uuid=" + uuid + ",path=" + path + ",name=" + name;
        }

        public final String uuid;
        public final String path;
        public final String name;
    }

    /**
     * Lists mounted non-primary volumes by one of three methods chosen by SDK level; an error in
     * the first or last method is printed and the volumes gathered so far are returned.
     */
    public static ArrayList<StorageVolumeInfo> listExternalVolumes(Context context) {
        ArrayList<StorageVolumeInfo> volumes = new ArrayList<>();
        // From SDK 24, StorageVolume supplies uuid, state and description; volumes without a uuid
        // are skipped and the path is taken as "/storage/" + uuid.
        if (Build.VERSION.SDK_INT >= 24) { //Build.VERSION_CODES.NOUGAT
            StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                try {
                    for (final StorageVolume storageVolume : sm.getStorageVolumes()) {
                        if (!storageVolume.isPrimary() && Environment.MEDIA_MOUNTED.equals(storageVolume.getState())) {
                            String uuid = storageVolume.getUuid();
                            if (uuid != null) {
                                String path = "/storage/" + uuid;
                                if (path.endsWith("/")) {
                                    path = path.substring(0, path.length() - 1);
                                }
                                String description = storageVolume.getDescription(context);
                                volumes.add(new StorageVolumeInfo(uuid, path, description));
                            }
                        }
                    }
                } catch (Throwable error) {
                    error.printStackTrace();
                }
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            // On SDK 23 the /storage directory is scanned; each directory name serves as the uuid
            // and no description is set.
            File storageDir = new File("/storage");
            if (!storageDir.exists()) {
                return volumes;
            }
            File[] files = storageDir.listFiles();
            if (files == null) {
                return volumes;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    String fileName = file.getName();
                    // Hidden entries and the fixed list of names below are excluded from the
                    // result.
                    if (fileName.startsWith(".")) {
                        continue;
                    }
                    if (fileName.equals("emulated")) { //MARSHMELLOW pass through emulated
                        continue;
                    }
                    if (fileName.equals("self")) { //MARSHMELLOW pass through self
                        continue;
                    }
                    if (fileName.equals("enc_emulated")) { //MARSHMELLOW pass through enc_emulated
                        continue;
                    }
                    if (fileName.equals("extSdCard")) { //MARSHMELLOW pass through extSdCard
                        continue;
                    }
                    if (fileName.equals("external_SD")) { //MARSHMELLOW pass through external_SD
                        continue;
                    }
                    if (fileName.equals("ext_sd")) { //MARSHMELLOW pass through ext_sd
                        continue;
                    }
                    if (fileName.startsWith("sdcard")) {
                        continue;
                    }
                    // A directory the app can already write is skipped, so only volumes that lack
                    // direct write access are listed.
                    if (file.canWrite()) {
                        continue;
                    }
                    volumes.add(new StorageVolumeInfo(fileName, file.getAbsolutePath()));
                }
            }
        } else {
            // Below SDK 23, getVolumeList and the volume getters are called through reflection; a
            // missing method or failed cast ends the scan with the volumes gathered so far.
            try {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                Method method_getVolumeList = sm.getClass().getMethod("getVolumeList");
                Object[] volumelist = (Object[]) method_getVolumeList.invoke(sm);
                for (Object volume : volumelist) {
                    Method method_getState = volume.getClass().getMethod("getState");
                    String state = (String) method_getState.invoke(volume);

                    Method method_isPrimary = volume.getClass().getMethod("isPrimary");
                    boolean isPrimary = (Boolean) method_isPrimary.invoke(volume);
                    if (!isPrimary && state.equals("mounted")) {
                        Method method_getPath = volume.getClass().getMethod("getPath");
                        String path = (String) method_getPath.invoke(volume);
                        Method method_getUuid = volume.getClass().getMethod("getUuid");
                        String uuid = (String) method_getUuid.invoke(volume);
                        if (path != null && uuid != null) {
                            // The trailing slash is removed so later prefix checks can append "/"
                            // themselves.
                            if (path.endsWith("/")) {
                                path = path.substring(0, path.length() - 1);
                            }
                            volumes.add(new StorageVolumeInfo(uuid, path));
                        }
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
        return volumes;
    }

    /**
     * Finds the mounted non-primary volume holding canonicalPath through the same reflective calls
     * as listExternalVolumes, then delivers its root document URI if already writable or asks the
     * user to grant it; returns false when no volume contains the path, letting resolveUri fall
     * back.
     */
    private static boolean convertLollipopUri(final BaseActivity activity, Uri uri, String canonicalPath, final UriCallback uriResult) {
        LogHelper.info(StorageHelper.class, "converter for Lollipop");
        //canonicalPathを含むボリュームのuuidとボリューム内の相対パスを求める
        String path = null, uuid = null;
        try {
            StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            Method method_getVolumeList = sm.getClass().getMethod("getVolumeList");
            Object[] volumelist = (Object[]) method_getVolumeList.invoke(sm);
            for (Object volume : volumelist) {
                Method method_getState = volume.getClass().getMethod("getState");
                String state = (String) method_getState.invoke(volume);
                Method method_isPrimary = volume.getClass().getMethod("isPrimary");
                boolean isPrimary = (Boolean) method_isPrimary.invoke(volume);
                if (!isPrimary && state.equals("mounted")) {
                    Method method_getPath = volume.getClass().getMethod("getPath");
                    String volumePath = (String) method_getPath.invoke(volume);
                    Method method_getUuid = volume.getClass().getMethod("getUuid");
                    String volumeUuid = (String) method_getUuid.invoke(volume);
                    if (volumePath != null && volumeUuid != null) {
                        if (volumePath.endsWith("/")) {
                            volumePath = volumePath.substring(0, volumePath.length() - 1);
                        }
                        // Example: volume path "/storage/1234-ABCD" and canonicalPath
                        // "/storage/1234-ABCD/DCIM/a" give relative path "DCIM/a"; an exact match
                        // gives an empty relative path.
                        if (canonicalPath.equals(volumePath)) {
                            path = "";
                            uuid = volumeUuid;
                            break;
                        } else if (canonicalPath.startsWith(volumePath + "/")) {
                            path = canonicalPath.substring(volumePath.length() + 1);
                            uuid = volumeUuid;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
            uuid = null;
            path = null;
        }
        if (uuid != null) {
            LogHelper.info(StorageHelper.class, "uuid=" + uuid + ",path=" + path);
            try {
                Uri rootUri = buildRootDocumentUri(uuid, path);
                // Write access already held on this document means the converted URI is delivered
                // without asking.
                if (DocumentFile.fromSingleUri(activity, rootUri).canWrite()) {
                    notifyUriResult(rootUri, "converted to tree document uri #L", uriResult);
                    return true;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            //show dialog for this root
            final String targetUuid = uuid;
            // Copies captured by the dialog's Runnable. True is returned from here even though the
            // result comes later, and only if the user confirms and picks a tree on the same
            // volume.
            final String targetPath = path;
            String message = LocaleManager.getString2(activity, 337);
            String positiveName = LocaleManager.getString2(activity, 58);
            String negativeName = LocaleManager.getString2(activity, 47);
            String documentPageUrl = "https://www.app.example/help/lollipop-storage-root-access.html";
            String id = "StorageHelper.PickerRootOption";
            AlertDialogs.showConfirmDialog(activity, message, positiveName, negativeName, documentPageUrl, new Runnable() {
                @Override
                public void run() {
                    requestUuidRoot(activity, targetUuid, targetPath, uriResult);
                }
            }, id);
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static boolean convertNougatUri(final BaseActivity activity, Uri uri, String path, final UriCallback uriResult) {
        // Same flow as convertLollipopUri, but volumes come from getStorageVolumes and each
        // volume's path is taken as "/storage/" + uuid.
        LogHelper.info(StorageHelper.class, "converter for Nougat");
        StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        String uuid = null;
        String rootPath = null;
        if (sm != null) {
            try {
                //path: /storage/xxxx/
                //uri: /document/xxxx:
                for (final StorageVolume sv : sm.getStorageVolumes()) {
                    if (!sv.isPrimary() && Environment.MEDIA_MOUNTED.equals(sv.getState())) {
                        String uuidStr = sv.getUuid();
                        if (uuidStr == null) {
                            continue;
                        }
                        String pathStr = "/storage/" + uuidStr;
                        if (pathStr.endsWith("/")) {
                            pathStr = pathStr.substring(0, pathStr.length() - 1);
                        }
                        // Example: path "/storage/1234-ABCD/Music" gives rootPath "Music";
                        // "/storage/1234-ABCD" itself gives an empty rootPath.
                        if (path.equals(pathStr)) { //root
                            rootPath = "";
                            uuid = uuidStr;
                            break;
                        } else if (path.startsWith(pathStr + "/")) {
                            rootPath = path.substring(pathStr.length() + 1);
                            uuid = uuidStr;
                            break;
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                uuid = null;
                rootPath = null;
            }
        }
        // A matched volume makes the method return true whether the grant already exists or a
        // dialog is shown instead.
        if (uuid != null) {
            LogHelper.info(StorageHelper.class, "uuid=" + uuid + ",path=" + rootPath);
            try {
                Uri rootUri = buildRootDocumentUri(uuid, rootPath);
                if (DocumentFile.fromSingleUri(activity, rootUri).canWrite()) {
                    notifyUriResult(rootUri, "converted to tree document uri #N", uriResult);
                    return true;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            //show dialog for this root
            final String targetUuid = uuid;
            final String targetPath = rootPath;
            String message = LocaleManager.getString2(activity, 337);
            String positiveName = LocaleManager.getString2(activity, 58);
            String negativeName = LocaleManager.getString2(activity, 47);
            String documentPageUrl = "https://www.app.example/help/lollipop-storage-root-access.html";
            String id = "StorageHelper.PickerRootOption";
            AlertDialogs.showConfirmDialog(activity, message, positiveName, negativeName, documentPageUrl, new Runnable() {
                @Override
                public void run() {
                    requestUuidRoot(activity, targetUuid, targetPath, uriResult);
                }
            }, id);
            return true;
        }
        return false;
    }

    /**
     * Takes the uuid from the path segment after "/storage/" instead of asking StorageManager,
     * then returns the original URI if the volume root is directly writable, the root document URI
     * if already granted, or asks for a grant.
     */
    private static boolean convertMarshmallowUri(final BaseActivity activity, Uri uri, String path, final UriCallback uriResult) {
        LogHelper.info(StorageHelper.class, "converter for Marshmallow");
        //path = /storage/<uuid>/dir1/dir2
        if (!path.startsWith("/storage/")) {
            return false;
        }
        // Index 9 is the length of "/storage/". Example: "/storage/1234-ABCD/Pictures/a" finds the
        // slash at 18, giving uuid "1234-ABCD" and rootPath "Pictures/a"; "/storage/1234-ABCD" has
        // no further slash, so rootPath is empty.
        int seppos = path.indexOf('/', 9);
        String uuid = null;
        String rootPath = null;
        if (seppos < 0) {
            uuid = path.substring(9);
            rootPath = "";
        } else {
            uuid = path.substring(9, seppos);
            rootPath = path.substring(seppos + 1);
        }
        // A path of exactly "/storage/" yields an empty uuid and is not converted.
        if (uuid.length() <= 0) {
            return false;
        }
        // The same names that listExternalVolumes skips on SDK 23 are refused here.
        if (uuid.equals("emulated") || uuid.equals("self") || uuid.equals("enc_emulated") || uuid.equals("extSdCard") || uuid.equals("external_SD") || uuid.equals("ext_sd") || uuid.startsWith("sdcard")) {
            return false;
        }
        File sdRoot = new File("/storage/" + uuid);
        if (sdRoot.exists() == false) {
            String infoPath = sdRoot.getAbsolutePath();
            LogHelper.info(StorageHelper.class, infoPath + " : not exist");
            return false;
        }
        if (sdRoot.isDirectory() == false) {
            String infoPath = sdRoot.getAbsolutePath();
            LogHelper.info(StorageHelper.class, infoPath + " : not directory");
            return false;
        }
        // A directly writable volume needs no document URI, so the input URI is handed back
        // unchanged.
        if (sdRoot.canWrite()) { //writable external sd
            String infoPath = sdRoot.getAbsolutePath();
            LogHelper.info(StorageHelper.class, infoPath + " : writable directory");
            notifyUriResult(uri, "uri is writable", uriResult);
            return true;
        }
        Uri rootUri = null;
        try {
            rootUri = buildRootDocumentUri(uuid, rootPath);
            if (DocumentFile.fromSingleUri(activity, rootUri).canWrite()) {
                notifyUriResult(rootUri, "converted to tree document uri #M", uriResult);
                return true;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        //show dialog for this root
        final String targetUuid = uuid;
        final String targetPath = rootPath;
        String message = LocaleManager.getString2(activity, 337);
        String positiveName = LocaleManager.getString2(activity, 58);
        String negativeName = LocaleManager.getString2(activity, 47);
        String documentPageUrl = "https://www.app.example/help/lollipop-storage-root-access.html";
        String id = "StorageHelper.PickerRootOption";
        AlertDialogs.showConfirmDialog(activity, message, positiveName, negativeName, documentPageUrl, new Runnable() {
            @Override
            public void run() {
                requestUuidRoot(activity, targetUuid, targetPath, uriResult);
            }
        }, id);
        return true;
    }

    /**
     * Receives the uuid of a volume whose root was picked and granted in requestRootSelection.
     */
    public interface UuidCallback {
        void onUuid(String uuid);
    }

    //指定したuuidの外部SDカードの直下が選ばれた場合に許可を与える
    private static void requestUuidRoot(final BaseActivity activity, final String uuid, final String path, final UriCallback uriResult) {
        // Opens the tree picker for one volume; the pick must be on the external-storage provider
        // and on that uuid, and write access is checked on the document URI built from uuid and
        // path before a persistable grant is taken and the URI delivered.
        LogHelper.info(StorageHelper.class, "ACTION_OPEN_DOCUMENT_TREE for uuid=" + uuid);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        String callbackname = "STORAGE_SELECT_ROOT";
        activity.startActivityForCallback(callbackname, intent, new BaseActivity.ResultCallback() {
            @Override
            public void onResult(int result, Intent data) {
                // A cancelled picker returns silently, so uriResult is not called for this
                // request.
                if (result != Activity.RESULT_OK) {
                    return;
                }
                Uri treeUri = data.getData();
                String treeUriText = String.valueOf(treeUri);
                LogHelper.info(StorageHelper.class, "treeUri=" + treeUriText);
                if (isExternalStorageUri(treeUri)) {
                    try {
                        String docId = DocumentsContract.getTreeDocumentId(treeUri);
                        String[] strs = StorageUtils.splitVolumeAndPath(docId);
                        String tmpuuid = strs[0];
                        if ("primary".equalsIgnoreCase(tmpuuid)) { //primaryは対象外
                            LogHelper.info(StorageHelper.class, "error: the primary SD was selected");
                            activity.onError(36, null, null);
                            return;
                        }
                        // Any folder on the requested volume passes this check; the write test
                        // below decides.
                        if (uuid.equals(tmpuuid) == false) {
                            LogHelper.info(StorageHelper.class, "error: the external SD was not selected: requestedUuid(" + uuid + ") != uuid(" + tmpuuid + ")");
                            activity.onError(36, null, null);
                            return;
                        }
                        // The delivered URI addresses the originally requested path, not the
                        // folder the user picked.
                        Uri rootUri = buildRootDocumentUri(tmpuuid, path);
                        if (DocumentFile.fromSingleUri(activity, rootUri).canWrite()) {
                            try {
                                // The persistable grant is taken on the picked tree so access
                                // survives restarts; a failure here is printed and the URI is
                                // still delivered.
                                activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                            notifyUriResult(rootUri, "converted to tree document uri", uriResult);
                        } else {
                            LogHelper.info(StorageHelper.class, "error: not writable");
                            activity.onError(36, null, null);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        LogHelper.info(StorageHelper.class, "error: exception");
                        activity.onError(36, null, new LException(ex));
                    }
                } else { //external storage以外が選択された場合はすべて対象外
                    LogHelper.info(StorageHelper.class, "error: the external SD was not selected");
                    activity.onError(36, null, null);
                }
            }

            @Override
            public void onFailure(Exception error) {
                activity.onError(19, null, null);
            }
        });
    }

    /**
     * Receives the converted or original URI from resolveUri and its helpers.
     */
    public interface UriCallback {
        void onUri(Uri uri);
    }

    /**
     * Logs the message with the URI and hands the URI to the callback; every result of resolveUri,
     * its converters and requestUuidRoot goes through here.
     */
    private static void notifyUriResult(Uri uri, String message, UriCallback uriResult) {
        String uriText = String.valueOf(uri);
        LogHelper.info(StorageHelper.class, message + ": result=" + uriText);
        uriResult.onUri(uri);
    }

    /**
     * Turns a picked URI into the form the app writes to. The input URI is returned untouched when
     * SAF is disabled, under scoped storage, or when it cannot be mapped; otherwise it becomes a
     * file URI on primary storage or a tree document URI on another volume, possibly after a grant
     * dialog.
     */
    public static void resolveUri(final BaseActivity activity, final Uri uri, final UriCallback uriResult) {
        String uriText = String.valueOf(uri);
        LogHelper.info(StorageHelper.class, "uri=" + uriText);
        // AppSettings.isSafEnabled is checked before the scoped-storage flag; either one returns
        // the input URI early.
        if (AppSettings.isSafEnabled() == false) {
            notifyUriResult(uri, "SAF disabled", uriResult);
            return;
        }
        //scoped storageではローカルパスへの変換をせずuriをそのまま返す
        if (FeatureFlags.scopedStorage) {
            notifyUriResult(uri, "Direct SDCard access disabled", uriResult);
            return;
        }
        // URIs from the external-storage provider are split into volume and relative path from
        // their document id.
        if (isExternalStorageUri(uri)) {
            try {
                String docId = DocumentsContract.getDocumentId(uri);
                String[] strs = StorageUtils.splitVolumeAndPath(docId);
                final String uuid = strs[0];
                // Example: a primary document with relative part "DCIM/a" becomes a file URI for
                // the external storage directory + "/DCIM/a".
                if ("primary".equalsIgnoreCase(uuid)) { //primary
                    String newpath = null;
                    if (strs[1].length() <= 0) {
                        newpath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    } else {
                        newpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + strs[1];
                    }
                    Uri newuri = Uri.fromFile(new File(newpath));
                    notifyUriResult(newuri, "converted to local path", uriResult);
                } else { //other
                    try {
                        // On other volumes, write access already held on the root document URI
                        // means no dialog is needed.
                        Uri rootUri = buildRootDocumentUri(uuid, strs[1]);
                        if (DocumentFile.fromSingleUri(activity, rootUri).canWrite()) {
                            notifyUriResult(rootUri, "converted to tree document uri ##", uriResult);
                            return;
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    //show dialog for this root
                    String message = LocaleManager.getString2(activity, 337);
                    String positiveName = LocaleManager.getString2(activity, 58);
                    String negativeName = LocaleManager.getString2(activity, 47);
                    String documentPageUrl = "https://www.app.example/help/lollipop-storage-root-access.html";
                    String id = "StorageHelper.PickerRootOption";
                    AlertDialogs.showConfirmDialog(activity, message, positiveName, negativeName, documentPageUrl, new Runnable() {
                        @Override
                        public void run() {
                            // If confirmed, the user must pick a tree on the same uuid; the
                            // delivered URI then addresses the original relative path strs[1].
                            requestUuidRoot(activity, uuid, strs[1], uriResult);
                        }
                    }, id);
                    // The result is left to the dialog; if the user declines, uriResult is not
                    // called.
                    return;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                // Any exception in this branch falls back to delivering the original URI.
                notifyUriResult(uri, "error", uriResult);
            }
        } else { //others
            // Other URIs are resolved to a filesystem path by StorageUtils; without an absolute
            // path the URI is returned as it is.
            String path = StorageUtils.getPathFromUri(activity, uri);
            if (path == null || path.startsWith("/") == false) {
                notifyUriResult(uri, "uri is not local path", uriResult);
                return;
            }
            String canonicalPath = null;
            try {
                File file = new File(path);
                // The canonical path resolves symbolic links, so a link pointing into primary
                // storage is still recognised below; on failure it stays null.
                canonicalPath = file.getCanonicalPath();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            String infoCanonicalPath = null;
            // Only a canonical path that differs from the path is logged, so a logged null means
            // no link was resolved or resolution failed.
            if (canonicalPath != null && canonicalPath.equals(path) == false) { //change symbolic link
                infoCanonicalPath = canonicalPath;
            }
            LogHelper.info(StorageHelper.class, "local path=" + path + ",canonical path=" + infoCanonicalPath);
            //宛先がプライマリーSDカードの一番上のディレクトリと同じか配下であるならファイルパスに変換する。(canonical path && path)
            String sdcardprefix = Environment.getExternalStorageDirectory().getAbsolutePath();
            String prefix = sdcardprefix + "/";
            // Appending "/" keeps sibling folders out: with prefix "/storage/emulated/0",
            // "/storage/emulated/01" does not match. A match on either the path or its canonical
            // form yields a file URI built from the original path.
            if (path.equals(sdcardprefix) || path.startsWith(prefix)) {
                Uri newuri = Uri.fromFile(new File(path));
                notifyUriResult(newuri, "uri is primary sd", uriResult);
            } else if (canonicalPath != null && (canonicalPath.equals(sdcardprefix) || canonicalPath.startsWith(prefix))) {
                Uri newuri = Uri.fromFile(new File(path));
                notifyUriResult(newuri, "uri is primary sd", uriResult);
            } else {
                //ここからは外部SDを対象とする
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From SDK N on, the Nougat converter gets the canonical path when it is
                    // known, otherwise the raw path.
                    if (canonicalPath == null) {
                        canonicalPath = path;
                    }
                    if (convertNougatUri(activity, uri, canonicalPath, uriResult)) {
                        return;
                    }
                    notifyUriResult(uri, "uri is not external sd path", uriResult);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On M, the "/storage/<uuid>" segment of the path is parsed directly.
                    if (canonicalPath == null) {
                        canonicalPath = path;
                    }
                    if (convertMarshmallowUri(activity, uri, canonicalPath, uriResult)) {
                        return;
                    }
                    notifyUriResult(uri, "uri is not external sd path", uriResult);
                } else {
                    // Below M, the reflective Lollipop converter is tried first; if no volume
                    // matches, a directly writable file still becomes a file URI.
                    if (canonicalPath == null) {
                        canonicalPath = path;
                    }
                    if (convertLollipopUri(activity, uri, canonicalPath, uriResult)) {
                        return;
                    }
                    try {
                        File file = new File(path);
                        if (file.canWrite()) {
                            Uri newuri = Uri.fromFile(file);
                            notifyUriResult(newuri, "local path is writable", uriResult);
                            return;
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    notifyUriResult(uri, "uri is not on external SD", uriResult);
                }
            }
        }
    }

    /**
     * Receives the combined result of requestStoragePermission: true only when every requested
     * permission was granted, or at once without scoped storage.
     */
    public interface PermissionResultListener {
        void onResult(boolean result);
    }

}

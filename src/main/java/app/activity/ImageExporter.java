/*
 * Writes a bitmap supplied by an ExportCallback to a file in the configured format and reports the
 * outcome back through a WeakHandler. configure fixes format-dependent quality and fill colour.
 * saveBitmap writes the image, rewriting JPEG metadata into a second file, and calls setOutput to
 * record the output's size, dimensions and loaded metadata. startSaving, onInserted and
 * startActivityFor post handler messages. handleMessage then builds a PhotoInfo from the recorded
 * state and hands it to the callback's onResult. The MediaStore insert helpers register written
 * files when scoped storage is off.
 */
package app.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;

import app.editor.ImageInfo;
import lib.file.Errno;
import lib.file.FileUtils;
import app.metadata.ColorProfile;
import app.metadata.DimensionValue;
import app.metadata.ExifManager;
import app.log.LogHelper;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import app.filesaver.WeakHandler;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.ResultDispatcher;
import app.res.LocaleManager;

public class ImageExporter implements WeakHandler.MessageCallback {
    private final Context context;
    private final String saveDirectory;
    private final int requestCode;
    private LBitmapCodec.ImageFormat format;
    private int quality;
    private int fillColor;
    private int exifMode;
    private long exifFlags;
    /**
     * Never reassigned. configure updates this object in place with copyFrom or clear, and
     * handleMessage passes it to the callback.
     */
    private DimensionValue density = new DimensionValue();
    private int iccProfile;
    private Map<String, Object> extras;
    private String displayName;
    private String outputPath;
    private Uri uri;
    private long fileSize;
    private long lastModified;
    /**
     * Metadata loaded from the last output file by setOutput. It feeds the PhotoInfo and the date
     * taken in insertImageIntoMediaStore, and is cleared after a successful result is delivered.
     */
    private ExifManager exifInfo;
    private ExportCallback callback;
    /**
     * Messages posted here come back through handleMessage, which ignores messages from any other
     * handler.
     */
    private final WeakHandler handler = new WeakHandler(this);

    /**
     * Deletes the file last recorded by setOutput. A failed delete is only printed, and the path
     * is cleared either way, so a second call does nothing.
     */
    protected void deleteTempFile() {
        if (outputPath != null) {
            try {
                FileUtils.delete2(outputPath);
            } catch (LException e) {
                e.printStackTrace();
            }

            outputPath = null;
        }
    }

    private int width;
    private int height;

    public ImageExporter(Context context, int dir_resid, int requestCode) {
        this.context = context;
        // The label is a text number, or (SaveAsDialog) a named R.string resource.
        this.saveDirectory = (dir_resid >>> 24) != 0 ? context.getString(dir_resid) : LocaleManager.getString2(this.context, dir_resid);
        this.requestCode = requestCode;
        // Starts in the UNKNOWN format with an empty name, quality 0, a black fill and a cleared
        // density.
        this.configure("", LBitmapCodec.ImageFormat.UNKNOWN, 0, Color.BLACK, 1, 0L, 0, null);
    }

    public void setCallback(ExportCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null when no callback is set, as well as when the callback itself returns null.
     */
    protected Bitmap getCallbackBitmap() {
        return this.callback != null ? this.callback.getBitmap() : null;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    protected Context getContext() {
        return context;
    }

    public String getFormatName() {
        return LBitmapCodec.fileExtension(format);
    }

    public String getDisplayName() {
        return this.displayName == null ? "unknown" : this.displayName;
    }

    public LBitmapCodec.ImageFormat getFormat() {
        return format;
    }

    public final int getRequestCode() {
        return this.requestCode;
    }

    @Override
    public void handleMessage(WeakHandler proc, Message msg) {
        // Message 0 only delivers the result. Message 1 first starts the Intent in obj; if that
        // throws, an error dialog is shown and the callback is not told at all.
        if (proc == this.handler) {
            switch (msg.what) {
                case 0:
                case 1:
                    if (msg.what == 1) {
                        Intent intent = (Intent) msg.obj;
                        if (intent != null) {
                            try {
                                this.getContext().startActivity(intent);
                            } catch (Exception e) {
                                ErrorDialog.show(this.getContext(), 39, null, new LException(e));
                                return;
                            }
                        }
                    }

                    if (this.callback != null) {
                        // The density from the last configure is passed to the callback before any
                        // result.
                        this.callback.setDensity(this.density);
                        PhotoInfo info = null;

                        // A PhotoInfo is built only on success; on failure onResult receives null.
                        if (this.callback.isSuccess()) {
                            Context context = this.getContext();

                            info = new PhotoInfo();
                            // The uri-based fields become empty strings when no uri is recorded,
                            // as after startSaving, which clears it.
                            info.uri = this.uri != null ? this.uri.toString() : "";
                            info.path = this.uri != null ? StorageUtils.getPathFromUri(context, this.uri) : "";
                            info.name = this.uri != null ? StorageUtils.getDisplayName(context, this.uri) : "";
                            info.mimeType = this.getMimeType();
                            info.size = this.fileSize;
                            info.dateModified = this.lastModified;
                            info.width = this.width;
                            info.height = this.height;

                            if (this.exifInfo != null) {
                                info.gps = this.exifInfo.getGpsInfo();
                                info.density = this.exifInfo.getDensity().toLocalizedString(this.context);
                                info.iccProfile = this.exifInfo.describeIcc();
                                info.hasExif = this.exifInfo.hasExifData();
                                info.exifText = this.exifInfo.describeTiff();
                                info.iptcText = this.exifInfo.getIptcText();
                                info.xmpText = this.exifInfo.getXmpText();
                            }

                            // The title is the save directory label, with " - " and the caption
                            // appended when startActivityFor supplied one.
                            info.title = this.saveDirectory + (this.caption != null ? " - " + this.caption : "");
                            // Reset so a later delivery cannot reuse the metadata, uri or caption
                            // of this export.
                            this.exifInfo = null;
                            this.uri = null;
                            this.caption = null;
                            LogHelper.info(this, "size=" + info.size);
                        }

                        // Exceptions thrown by the callback are swallowed so they never escape
                        // handleMessage.
                        try {
                            this.callback.onResult(info);
                        } catch (Exception e) {
                        }
                    }
                default:
                    break;
            }
        }
    }

    protected ImageInfo getImageInfo() {
        // Without a callback a fresh empty ImageInfo is returned instead of null.
        return this.callback != null ? this.callback.getImageInfo() : new ImageInfo();
    }

    public String getMimeType() {
        return LBitmapCodec.mimeType(this.format);
    }

    public final String getSaveDirectory() {
        return this.saveDirectory;
    }

    public int getQuality() {
        return this.quality;
    }

    protected String getCallbackName() {
        return this.callback != null ? this.callback.getName() : null;
    }

    /**
     * PDF and UNKNOWN count as non-standard.
     */
    public boolean isStandardFormat() {
        return this.format == LBitmapCodec.ImageFormat.JPEG ||
                this.format == LBitmapCodec.ImageFormat.PNG ||
                this.format == LBitmapCodec.ImageFormat.GIF ||
                this.format == LBitmapCodec.ImageFormat.WEBP
                ;
    }

    protected final void notifyFinished() {
        if (this.callback != null) {
            try {
                this.callback.onFinished();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The file is always named image.dat inside a "save" directory. It goes to the external
     * app-files directory first and falls back to the internal files directory. Any failure on the
     * fallback propagates to the caller.
     */
    protected String saveBitmap() throws LException {
        Bitmap bm = this.getCallbackBitmap();
        if (bm != null) {
            LogHelper.info(this, "saveBitmap: format=" + this.format + ",quality=" + this.quality + ",width=" + bm.getWidth() + ",height=" + bm.getHeight() + ",config=" + bm.getConfig());
        } else {
            LogHelper.info(this, "saveBitmap: format=" + this.format + ",quality=" + this.quality + ",bitmap=null");
        }

        String path, dir;

        try {
            dir = StorageUtils.getExternalFilesDirPath(this.getContext(), "save", null, true);
            // Throwing here lands in the catch below, so an unwritable external directory takes
            // the same fallback as a failed write.
            if (!new File(dir).canWrite()) {
                throw new LException("canWrite", dir, Errno.EPERM);
            }

            path = dir + "/image.dat";
            LBitmapCodec.saveBitmap(bm, path, this.format, this.quality, this.fillColor, this.extras);
        } catch (LException e) {
            dir = StorageUtils.getFilesDirPath(this.getContext(), "save", null, true);
            path = dir + "/image.dat";
            LBitmapCodec.saveBitmap(bm, path, this.format, this.quality, this.fillColor, this.extras);
        }

        // Only for JPEG, the EXIF dimensions and density are updated and written with the ICC
        // profile into a second file, image_exif.dat, in the same directory.
        if (this.format == LBitmapCodec.ImageFormat.JPEG) {
            ExifManager exif = this.getImageInfo().getExif();
            exif.setDimensions(bm.getWidth(), bm.getHeight(), 1);
            exif.applyResolution(this.density);

            String path2 = dir + "/image_exif.dat";
            int resultCode = exif.saveExif(this.context, null, path, path2, this.exifMode, this.exifFlags, ColorProfile.loadColorProfile(this.getContext(), this.iccProfile), false);

            // Negative and zero results keep the first file as output. A positive result switches
            // the output to path2 and deletes the first file, with a failed delete only printed.
            if (resultCode < 0) {
                this.setOutput(bm, path);
                return path;
            } else if (resultCode == 0) {
                this.setOutput(bm, path);
                return path;
            } else {
                this.setOutput(bm, path2);

                try {
                    FileUtils.delete2(path);
                } catch (LException e) {
                    e.printStackTrace();
                }

                return path2;
            }
        } else {
            this.setOutput(bm, path);
            return path;
        }
    }

    public void execute() {
        // Not supported by this class; always throws a NullPointerException
        throw null;
    }

    protected void startSaving() {
        // Clearing uri makes the result report empty uri, path and name; a completion message is
        // then posted.
        this.uri = null;
        this.handler.sendEmptyMessage(0);
    }

    /**
     * JPEG keeps the given quality and fill. PNG forces quality 100 and black. GIF forces quality
     * 100 but keeps the fill. WEBP keeps quality with black fill. PDF keeps both. Any other format
     * becomes UNKNOWN with black fill. For example, PNG with quality 80 and white ends as quality
     * 100 and black.
     */
    public void configure(String displayName, LBitmapCodec.ImageFormat format, int quality, int fillColor, int exifMode, long exifFlags, int iccProfile, DimensionValue density) {
        this.displayName = displayName;

        if (format == LBitmapCodec.ImageFormat.JPEG) {
            this.format = format;
            this.quality = quality;
            this.fillColor = fillColor;
        } else if (format == LBitmapCodec.ImageFormat.PNG) {
            this.format = format;
            this.quality = 100;
            this.fillColor = Color.BLACK;
        } else if (format == LBitmapCodec.ImageFormat.GIF) {
            this.format = format;
            this.quality = 100;
            this.fillColor = fillColor;
        } else if (format == LBitmapCodec.ImageFormat.WEBP) {
            this.format = format;
            this.quality = quality;
            this.fillColor = Color.BLACK;
        } else if (format == LBitmapCodec.ImageFormat.PDF) {
            this.format = format;
            this.quality = quality;
            this.fillColor = fillColor;
        } else {
            this.format = LBitmapCodec.ImageFormat.UNKNOWN;
            this.quality = quality;
            this.fillColor = Color.BLACK;
        }

        this.exifMode = exifMode;
        this.exifFlags = exifFlags;
        this.iccProfile = iccProfile;
        // A null density clears the stored one rather than keeping the previous value.
        if (density != null) {
            this.density.copyFrom(density);
        } else {
            this.density.clear();
        }
    }

    protected void reportError(String message) {
        if (this.callback != null) {
            this.callback.onError(message);
        }
    }

    /**
     * Returns null when the scoped storage flag is on or the canonical path is hidden. Otherwise
     * it inserts an image row for the path with its file size.
     */
    protected Uri insertImageIntoMediaStore(String path, boolean scanMedia) {
        if (FeatureFlags.scopedStorage) {
            return null;
        }

        path = StorageUtils.canonicalizePath(path);

        if (StorageUtils.isHidden(path)) {
            LogHelper.error(this, "insertImageIntoMediaStore: NoMediaPath: path=" + path);
            return null;
        }

        String result[] = StorageUtils.splitExtension((new File(path)).getName());
        String name = result[0];
        String ext = result[1];

        // The date taken comes from the last output's metadata and falls back to the current time
        // when that is missing, zero or negative.
        long date = this.exifInfo != null ? this.exifInfo.getDateTaken() : 0;
        if (date <= 0) {
            date = System.currentTimeMillis();
        }

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ext);
        values.put(MediaStore.Images.Media.DATE_TAKEN, date);
        values.put(MediaStore.Images.Media.MIME_TYPE, this.getMimeType());
        values.put(MediaStore.Images.Media.ORIENTATION, 0);

        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, new File(path).length());

        Uri uri = null;

        try {
            uri = this.getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable e) {
            LogHelper.error(this, "insertImageIntoMediaStore: error=" + e);
        }

        LogHelper.info(this, "insertImageIntoMediaStore: uri=" + uri);

        if (scanMedia) {
            this.scanFile(path);
        }
        return uri;
    }

    public int getFillColor() {
        return fillColor;
    }

    /**
     * Stores the uri before posting, so handleMessage reports it in the PhotoInfo.
     */
    protected void onInserted(int requestCode, Uri uri) {
        // A text number, or (SaveAsDialog) a named R.string resource, as in the constructor.
        if ((requestCode >>> 24) != 0) {
            ResultDispatcher.dispatchResult(this.context, this.context.getString(requestCode), false);
        } else {
            ResultDispatcher.dispatchResult(this.context, requestCode, false);
        }
        this.uri = uri;
        this.handler.sendEmptyMessage(0);
    }

    private String caption;

    /**
     * The posted message carries the intent. handleMessage starts it before delivering the result,
     * and the caption goes into the title.
     */
    protected void startActivityFor(Intent intent, String caption) {
        this.uri = null;
        this.caption = caption;
        this.handler.sendMessage(this.handler.obtainMessage(1, intent));
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    /**
     * bm must be non-null because its size is read unconditionally. A null path zeroes size and
     * date and drops the metadata.
     */
    protected void setOutput(Bitmap bm, String path) {
        this.outputPath = path;
        this.width = bm.getWidth();
        this.height = bm.getHeight();

        if (this.outputPath != null) {
            File file = new File(this.outputPath);
            this.fileSize = file.length();
            this.lastModified = file.lastModified();
            this.exifInfo = new ExifManager();
            this.exifInfo.load(this.getContext(), Uri.fromFile(new File(this.outputPath)));
        } else {
            this.fileSize = 0;
            this.lastModified = 0;
            this.exifInfo = null;
        }
    }

    /**
     * Creates the directory part of path, tolerating one that already exists, and returns it; for
     * example "a/b/c.jpg" yields "a/b". With no slash, nothing is created and null is returned.
     */
    protected String ensureParentDir(Context context, String path) throws LException {
        int index = path.lastIndexOf('/');
        String dir;

        if (index >= 0) {
            dir = path.substring(0, index);

            try {
                FileUtils.mkdirs(new File(dir));
            } catch (LException e) {
                if (!e.matchesCode(Errno.EEXIST)) {
                    throw e;
                }
            }
        } else {
            dir = null;
        }

        return dir;
    }

    /**
     * Works like insertImageIntoMediaStore but inserts into the general files table. It sets no
     * date taken or orientation.
     */
    protected Uri insertFileIntoMediaStore(String path, boolean scanMedia) {
        if (FeatureFlags.scopedStorage) {
            return null;
        }

        path = StorageUtils.canonicalizePath(path);

        if (StorageUtils.isHidden(path)) {
            LogHelper.error(this, "insertFileIntoMediaStore: NoMediaPath: path=" + path);
            return null;
        }

        String result[] = StorageUtils.splitExtension((new File(path)).getName());
        String name = result[0];
        String ext = result[1];

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name + ext);
        values.put(MediaStore.MediaColumns.MIME_TYPE, this.getMimeType());

        values.put(MediaStore.Files.FileColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, new File(path).length());

        Uri uri = null;

        try {
            uri = this.getContext().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        } catch (Throwable e) {
            LogHelper.error(this, "insertFileIntoMediaStore: error=" + e);
        }

        LogHelper.info(this, "insertFileIntoMediaStore: uri=" + uri);

        if (scanMedia) {
            this.scanFile(path);
        }

        return uri;
    }

    protected void scanFile(String path) {
        StorageUtils.scanFile(this.getContext(), path, (StorageUtils.ScanCallback) null);
    }

    /**
     * The callback supplies the bitmap, name, image info and success flag. It receives density,
     * result, error and finish notifications.
     */
    public interface ExportCallback {
        Bitmap getBitmap();

        String getName();

        boolean isSuccess();

        void setDensity(DimensionValue density);

        void onResult(PhotoInfo info);

        void onError(String message);

        void onFinished();

        ImageInfo getImageInfo();
    }
}

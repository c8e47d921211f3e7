/*
 * Exports the current image into a gallery folder, which is either a filesystem path or a content
 * path. execute resolves the folder from settings; if it cannot be written, it asks the user to
 * pick one and stores the choice. prepareAndSave then, inside a loading dialog, builds a file name
 * from the filename template and writes the image to a temp file. It copies that file to the
 * destination and reports the result through onInserted plus a media-store insert or a file scan.
 * saveFolder and fileName carry state between these steps, so both must be set before
 * saveToCustomFolder runs.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.guru.rummy.R;

import app.activity.imageoptions.AppLinks;
import app.activity.imageoptions.FilenameTemplate;
import lib.file.Errno;
import lib.file.FileUtils;
import common.io.UriStreams;
import app.log.LogHelper;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import lib.ui.widget.MessageDialog;
import lib.ui.widget.SeparatedButtonBar;
import app.res.LocaleManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class SaveGalleryTask extends ImageExporter {
    private String saveFolder;
    private String fileName;

    public SaveGalleryTask(Context context) {
        super(context, 353, R.drawable.save_gallery);
    }

    @Override
    public void execute() {
        // Location id 0 falls back to id 1 with the camera folder, and id 2 clears the path so the
        // folder prompt appears. A content path is also cleared when SAF is disabled.
        int locId = AppSettings.getGalleryLocationId();
        String path = AppSettings.getGalleryLocationPath();
        if (locId == 0) {
            locId = 1;
            path = StorageUtils.getCameraDir();
        }
        if (locId == 2) {
            path = "";
        }
        if (!AppSettings.isSafEnabled() && StorageHelper.isContentPath(path)) {
            path = "";
        }
        Context context = getContext();
        String link = null;
        // A writable, accessible folder saves at once. An accessible but unwritable folder adds a
        // help link to the prompt unless scoped storage is on.
        if (StorageHelper.isAccessiblePath(path)) {
            if (StorageHelper.isPathWritable(context, path, true)) {
                saveFolder = path;
                prepareAndSave();
                return;
            }
            if (!FeatureFlags.scopedStorage) {
                link = "save-gallery-permission-error";
            }
        }
        // This sets the picker's start folder: the base storage path without scoped storage, and
        // with it only a content path, otherwise null.
        if (!FeatureFlags.scopedStorage) {
            path = StorageUtils.getBasePath(null, false);
        } else if (!StorageHelper.isContentPath(path)) {
            path = null;
        }
        final String folderPath = path;
        MessageDialog dlg = new MessageDialog(context);
        dlg.setTitleAndMessage(null, LocaleManager.getString2(context, 366));
        dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));
        if (link != null) {
            final String faqSlug = link;
            SeparatedButtonBar bar = new SeparatedButtonBar(context);
            bar.addButton(LocaleManager.getString2(context, 57), R.drawable.ic_help, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLinks.openFaq(context, faqSlug);
                }
            });
            dlg.setContentView(bar, false);
        }
        dlg.setButtonLabel(0, LocaleManager.getString2(context, 58));
        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, int which) {
                dialog.dismiss3();
                // Button 0 opens the folder picker, and the result is stored as location id 1 and
                // used at once; other buttons only close the dialog.
                if (which == 0) {
                    FilePicker.pickFolder((BaseActivity) context, folderPath, new FilePicker.StringCallback() {
                        @Override
                        public void onResult(String result) {
                            AppSettings.setGalleryLocation(1, result);
                            saveFolder = result;
                            prepareAndSave();
                        }
                    });
                }
            }
        });
        dlg.show();
    }

    private void prepareAndSave() {
        // notifyFinished runs before the save starts, and the temp file is deleted after
        // chooseFileName returns, whatever the outcome.
        notifyFinished();
        new LoadingDialog(getContext()).runWithDelay(new Runnable() {
            @Override
            public void run() {
                chooseFileName();
                deleteTempFile();
            }
        });
    }

    private void chooseFileName() {
        LogHelper.info(this, "Save.Gallery");
        // Only the base part of the display name feeds the template; the three numeric arguments
        // are passed as 0.
        String[] nameParts = StorageUtils.splitExtension(StorageUtils.getFileName(getDisplayName()));
        FilenameTemplate generator = new FilenameTemplate(AppSettings.getGalleryFilename());
        String baseName = generator.formatFilename(nameParts[0], 0L, 0L, 0L);
        // Reserves the format name's length plus 3 characters, enough for a suffix up to _31 from
        // the loop below.
        baseName = StorageUtils.sanitizeName(baseName, getFormatName().length() + 3);
        // A content folder takes the base name with no extension and no collision check; the
        // document lookup receives the MIME type instead.
        if (StorageHelper.isContentPath(saveFolder)) {
            fileName = baseName;
            saveToCustomFolder();
            return;
        }
        // try up to 32 numbered names until one is free
        for (int i = 0; i < 32; i++) {
            // Names run base, base_1 and so on up to base_31, with the format name appended. If
            // all 32 exist, message 373 is shown and nothing is saved.
            fileName = baseName + ((i > 0) ? "_" + i : "") + getFormatName();
            String testPath = saveFolder + "/" + fileName;
            if (!new File(testPath).exists()) {
                saveToCustomFolder();
                return;
            }
        }
        ErrorDialog.show(getContext(), 373, null, null);
    }

    private void saveToCustomFolder() {
        String tempFile;
        try {
            // The image is written to a temp file first, and both destination kinds copy from it.
            tempFile = saveBitmap();
        } catch (LException e) {
            e.printStackTrace();
            ErrorDialog.show(getContext(), 372, e.describe(getContext()), e);
            return;
        }
        if (StorageHelper.isContentPath(saveFolder)) {
            saveUsingSaf(tempFile);
            return;
        }
        String dstPath = saveFolder + "/" + fileName;
        LogHelper.info(this, "Save.Gallery: CustomFolder: dstPath=" + dstPath);
        try {
            ensureParentDir(getContext(), dstPath);
            FileUtils.copyFile(tempFile, dstPath);
        } catch (LException e) {
            e.printStackTrace();
            // Read-only, permission and missing-path errors get message 31; any other error gets
            // 373.
            if (e.matchesCode(Errno.EROFS) || e.matchesCode(Errno.EACCES) || e.matchesCode(Errno.ENOENT)) {
                ErrorDialog.show(getContext(), 31, e.describe(getContext()), e);
            } else {
                ErrorDialog.show(getContext(), 373, e.describe(getContext()), e);
            }
            return;
        }
        // Success is reported with a file URI, and the path is added to the media store.
        onInserted(370, Uri.fromFile(new File(dstPath)));
        insertImageIntoMediaStore(dstPath, true);
    }

    private void saveUsingSaf(String tempFile) {
        Uri uri = StorageHelper.findDocumentUri(getContext(), saveFolder, getMimeType(), fileName);
        // Without a document URI nothing can be written, so message 373 is shown.
        if (uri == null) {
            ErrorDialog.show(getContext(), 373, null, null);
            return;
        }
        LogHelper.info(this, "Save.Gallery: saveUsingSaf: uri=" + uri);
        OutputStream stream = null;
        try {
            try {
                try {
                    // Any failure to open the stream is reported as EACCES on the URI, so it gets
                    // message 31 below.
                    stream = UriStreams.openOutputStream(getContext(), uri);
                } catch (FileNotFoundException e) {
                    throw new LException(null, uri.toString(), Errno.EACCES);
                } catch (Exception e2) {
                    throw new LException(null, uri.toString(), Errno.EACCES);
                }
                FileUtils.copyFileTo(tempFile, stream);
                try {
                    stream.close();
                } catch (Exception e3) {
                    // A failed close is handled like a copy failure.
                    throw new LException(e3);
                }
            } catch (LException e4) {
                e4.printStackTrace();
                if (e4.matchesCode(Errno.EROFS) || e4.matchesCode(Errno.EACCES) || e4.matchesCode(Errno.ENOENT)) {
                    ErrorDialog.show(getContext(), 31, e4.describe(getContext()), e4);
                } else {
                    ErrorDialog.show(getContext(), 373, e4.describe(getContext()), e4);
                }
                // The stream is closed again here after any LException, while the outer catch
                // closes it for other throwables and rethrows.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                }
                return;
            }
        } catch (Throwable th) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            }
            throw th;
        }
        onInserted(370, uri);
        // The document's filesystem path, as resolved from the URI, is passed to scanFile.
        scanFile(StorageUtils.getPathFromUri(getContext(), uri));
    }
}

/*
 * Saves the edited image to a document the user chooses. The export file name comes from the
 * stored filename template and serial number. Rendering and writing each run inside a loading
 * dialog. A successful write records the new document, advances the serial number when the
 * template uses numbers, and refreshes the media index. A failed write reports the error and
 * deletes the half-written document. The temporary file is removed after every write attempt that
 * returns.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.guru.rummy.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import app.activity.imageoptions.FilenameTemplate;
import lib.file.Errno;
import lib.file.FileUtils;
import common.io.UriStreams;
import app.log.LogHelper;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;

/**
 * Export to a user-chosen document. execute() renders to a temporary file, chooseSaveLocation asks
 * for a target URI, and writeToUri copies the file there.
 */
public class SaveStorageAction extends ImageExporter {
    private String savedFileName;
    /**
     * Recorded when the file name is built, so the serial number is advanced only after a
     * successful write.
     */
    private boolean counterEnabled;
    private Uri saveUri;

    public SaveStorageAction(Context context) {
        super(context, 357, R.drawable.save_storage);
    }

    private void chooseSaveLocation() {
        String name = getCallbackName();
        if (name == null) {
            // Falls back to a name derived from getDisplayName when no callback name is set.
            name = StorageUtils.getFileName(getDisplayName());
        }
        // The extension is split off so only the base name feeds the template. getFormatName then
        // supplies the output format's extension.
        final String[] names = StorageUtils.splitExtension(name);

        FilenameTemplate fn = new FilenameTemplate(AppSettings.getStorageFilename());
        counterEnabled = fn.usesNumbers();
        // The serial number is read from settings here. writeToUri increments it after a
        // successful save.
        name = fn.formatFilename(names[0], 0L, 0L, AppSettings.getStorageSerialNumber()).trim() + getFormatName();
        name = StorageUtils.getSafeName(name);

        StorageHelper.showCreateDocumentOption(
            "HOME_SAVE_CREATE_FILE",
            (BaseActivity) getContext(),
            getMimeType(),
            name,
            "SaveMethodStorage.SaveUri",
            new StorageHelper.UriResultCallback() {
                @Override // StorageHelper.UriResultCallback
                public void onUri(Uri uri) {
                    saveUri = uri;
                    saveInBackground();
                }
            }
        );
    }

    private void writeToUri() {
        LogHelper.info(this, "Save.Storage: uri=" + saveUri);
        OutputStream output = null;
        try {
            try {
                try {
                    output = UriStreams.openOutputStream(getContext(), saveUri);
                } catch (FileNotFoundException fe) {
                    // A missing target is reported with both the URI and, where available, its
                    // file path. Any other failure to open the stream is reported as access
                    // denied.
                    throw new LFileNotFoundException(saveUri.toString(), StorageUtils.getPathFromUri(getContext(), saveUri));
                } catch (Exception e) {
                    throw new LException(null, saveUri.toString(), Errno.EACCES);
                }
                FileUtils.copyFileTo(savedFileName, output);
                try {
                    output.close();
                } catch (Exception e) {
                    throw new LException(e);
                }
                // Closed successfully, so the finally block must not close it again
                output = null;
            } catch (LException e) {
                e.printStackTrace();
                // Read-only, access-denied and not-found failures show message 31 without the
                // exception. Any other failure shows message 377 with the exception attached.
                if (e.matchesCode(Errno.EROFS) ||
                    e.matchesCode(Errno.EACCES) ||
                    e.matchesCode(Errno.ENOENT)) {
                    ErrorDialog.show(getContext(), 31, e.describe(getContext()), null);
                } else {
                    ErrorDialog.show(getContext(), 377, e.describe(getContext()), e);
                }
                try {
                    // Removes the document created by the picker so a failed save leaves no
                    // partial file. Errors while deleting are only printed.
                    DocumentsContract.deleteDocument(getContext().getContentResolver(), saveUri);
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
                // Returning here skips onInserted, the serial-number update and the media scan.
                return;
            }
        } finally {
            // Closes the stream only when copying failed before the normal close, so it is never
            // closed twice.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }

        onInserted(370, saveUri);

        if (counterEnabled) {
            long n = AppSettings.getStorageSerialNumber();
            n += 1L;
            AppSettings.setStorageSerialNumber(n);
        }

        final String path = StorageUtils.getPathFromUri(getContext(), saveUri);
        // For standard formats, the old media entry for the path is removed before scanFile
        // indexes the new file.
        if (isStandardFormat()) {
            StorageUtils.removeFromMedia(getContext(), path);
        }
        scanFile(path);
    }

    private void saveInBackground() {
        // Calls notifyFinished before the write starts.
        notifyFinished();

        LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.runWithDelay(new Runnable() {
            @Override //Runnable
            public void run() {
                writeToUri();
                // Deletes the temporary file after writeToUri returns, whether the write succeeded
                // or its failure was reported.
                deleteTempFile();
            }
        });
    }

    @Override // ImageExporter
    public void execute() {
        // Cleared first so that if saveBitmap fails, the cancel listener finds null and does not
        // ask for a save location.
        savedFileName = null;

        LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setDimBackground(false);
        loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override // LoadingDialog.OnCancelListener
            public void onCancel(LoadingDialog loadingDialog) {
                if (savedFileName != null) {
                    chooseSaveLocation();
                }
            }
        });
        loadingDialog.runWithDelay(new Runnable() {
            @Override //Runnable
            public void run() {
                try {
                    savedFileName = saveBitmap();
                } catch (LException e) {
                    e.printStackTrace();
                    ErrorDialog.show(getContext(), 372, e.describe(getContext()), e);
                }
            }
        });
    }
}

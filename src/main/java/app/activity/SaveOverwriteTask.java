/*
 * Overwrites the image's own storage location with a freshly saved copy, with fallbacks for when
 * the direct write fails. execute confirms with the user and resolves the target Uri, startSave
 * writes the bitmap to a temporary local file, and doSave copies that file to the Uri. A failed
 * write can be retried as a plain file, kept as a recoverable security exception so the user can
 * grant access, or kept as an API 29 error that tryLocalFileOnQ retries through the file path. The
 * loading dialogs' cancel listeners act on the kept state, and each route ends by deleting the
 * temporary file.
 */
package app.activity;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.guru.rummy.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import lib.file.Errno;
import lib.file.FileUtils;
import common.io.UriStreams;
import app.log.LogHelper;
import app.storage.FeatureFlags;
import app.storage.StorageUtils;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.exception.LHelpException;
import lib.ui.widget.ErrorDialog;
import lib.ui.widget.LoadingDialog;
import app.res.LocaleManager;
import app.activity.imageoptions.AlertDialogs;

public class SaveOverwriteTask extends ImageExporter {

    /**
     * Uri of the image being edited. On API 26 to 28, doSave falls back to its file path when the
     * target has none.
     */
    private Uri sourceUri;
    /**
     * Destination resolved from sourceUri in execute. It is package-visible so the permission
     * callback can report errors against it.
     */
    Uri targetUri;
    /**
     * Path of the temporary file written by saveBitmap. Every write route copies from it, so it
     * must stay on disk while a deferred retry is pending.
     */
    String localPath;

    /**
     * Error from a failed write to a content Uri on API 29, kept so retryPendingException can
     * retry through the file path.
     */
    private LException pendingException;
    /**
     * RecoverableSecurityException caught by doSave on the first attempt, kept so
     * requestRecoverableAccess can ask the user for access.
     */
    private Exception pendingSecurityException;

    public SaveOverwriteTask(Context context) {
        super(context, 358, R.drawable.save_overwrite);
    }

    @Override
    public void execute() {
        final Context context = getContext();

        sourceUri = getImageInfo().getUri();
        // Without a source Uri there is nothing to overwrite, so an error is shown and no
        // confirmation dialog opens.
        if (sourceUri == null) {
            ErrorDialog.show(getContext(), 40, null, null);
            return;
        }

        // The save starts only after the user confirms and the source Uri has been resolved to the
        // Uri to write.
        AlertDialogs.showConfirmDialog(context,
                LocaleManager.getString2(context, 378),
                LocaleManager.getString2(context, 358),
                LocaleManager.getString2(context, 47),
                null,
                new Runnable() {
                    @Override
                    public void run() {
                        StorageHelper.resolveUri((BaseActivity)context, sourceUri,
                            new StorageHelper.UriCallback() {
                                @Override
                                public void onUri(Uri uri) {
                                    targetUri = uri;
                                    startSave();
                                }
                            });
                    }
                }, "SaveMethodOverwrite");
    }

    private void startSave() {
        LogHelper.info(this, "Save.Overwrite: uri=" + targetUri);

        notifyFinished();

        // Clears state left by any earlier run, so a cancel does not replay an old deferred error.
        localPath = null;
        pendingSecurityException = null;
        pendingException = null;

        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                // A deferred write error is checked before a pending security exception.
                if (!retryPendingException()) {
                    requestRecoverableAccess();
                }
            }
        });

        loadingDialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                // save to a local file
                try {
                    localPath = saveBitmap();
                } catch (LException e) {
                    e.printStackTrace();
                    // When the local copy fails, nothing has reached the target yet, so the error
                    // is shown and doSave is skipped.
                    ErrorDialog.show(getContext(), 372, e.describe(getContext()), e);
                    return;
                }

                // A true result means a retry was deferred and still needs localPath, so the
                // temporary file is kept until that retry deletes it.
                final boolean cancelled = doSave(true);
                if (!cancelled) {
                    deleteTempFile();
                }
            }
        });
    }

    private void requestRecoverableAccess() {
        // Request recoverable access on Android Q
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }

        // Only a stored RecoverableSecurityException carries a user action to resolve it; anything
        // else leaves nothing to do here.
        if (!(pendingSecurityException instanceof RecoverableSecurityException)) {
            return;
        }

        final RecoverableSecurityException rse = (RecoverableSecurityException) pendingSecurityException;
        // Cleared before the intent is launched, so a later cancel does not launch it again.
        pendingSecurityException = null;
        PendingIntent actionIntent = rse.getUserAction().getActionIntent();

        ((BaseActivity)getContext()).startIntentSenderForCallback(actionIntent,
                new BaseActivity.ResultCallback() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            // Access was granted, so the write is retried without the recoverable
                            // check. A second security exception then becomes an EACCES error
                            // rather than another prompt.
                            saveWithoutPermissionCheck();
                        } else {
                            // The user refused, so the save ends and the temporary file is
                            // removed.
                            deleteTempFile();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        ErrorDialog.show(getContext(), 39, null, new LException(e));
                        deleteTempFile();
                    }
                });
    }

    /**
     * Retries a deferred write error through tryLocalFileOnQ, if there is one. It is cleared
     * before the retry so a second cancel does not run it again.
     */
    private boolean retryPendingException() {
        // Returns true when a retry was started, which tells the startSave cancel listener not to
        // fall back to the recoverable access request.
        if (pendingException == null) {
            return false;
        }
        final LException error = pendingException;
        pendingException = null;
        tryLocalFileOnQ(error);
        return true;
    }

    /**
     * Second write after the user granted access through the recoverable security prompt. Here
     * only an API 29 content Uri error can be deferred, so the cancel listener only retries that.
     */
    private void saveWithoutPermissionCheck() {
        final LoadingDialog loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setCancelListener(new LoadingDialog.OnCancelListener() {
            @Override
            public void onCancel(LoadingDialog dialog) {
                retryPendingException();
            }
        });
        loadingDialog.runWithDelay(new Runnable() {
            @Override
            public void run() {
                // Same temporary-file rule as in startSave: the file is kept when doSave deferred
                // a retry.
                if (!doSave(false)) {
                    deleteTempFile();
                }
            }
        });
    }

    /**
     * Copies localPath into the target Uri and reports the outcome. Returns true only when the
     * work is deferred: either a recoverable security exception (when the flag is set) or an API
     * 29 content Uri error, each left in a pending field. Otherwise it returns false after
     * success, a plain-file retry or an error dialog. Example: on API 29, a content Uri write that
     * fails with EACCES, when retryLocalFile declines, sets pendingException and returns true.
     */
    private boolean doSave(boolean checkRecoverableSecurityException) {
        LogHelper.info(this, "Save.Overwrite: _doSave: uri=" + targetUri +
                ",checkRecoverableSecurityException=" + checkRecoverableSecurityException);

        // With scoped storage off, a Uri from one specific file provider may be swapped for the
        // file path behind it.
        final Uri uri = toLocalUri(targetUri);

        // open a file to write
        OutputStream ostream = null;
        LException error = null;
        try {
            try {
                ostream = UriStreams.openOutputStream(getContext(), uri);
            } catch (FileNotFoundException e) {
                // A missing target is reported with both the Uri and its file path, where one can
                // be found.
                throw new LFileNotFoundException(uri.toString(),
                        StorageUtils.getPathFromUri(getContext(), uri));
            } catch (Exception e) {
                // A recoverable security exception is deferred only on the first attempt. The
                // finally block still runs, but ostream is still null here.
                if (checkRecoverableSecurityException &&
                        Build.VERSION.SDK_INT >= 29 &&
                        e instanceof RecoverableSecurityException) {
                    pendingSecurityException = e;
                    e.printStackTrace();
                    return true;
                }
                e.printStackTrace();
                // Any other open failure is mapped to an access-denied error.
                throw new LException(null, uri.toString(), Errno.EACCES);
            }
            FileUtils.copyFileTo(localPath, ostream);

            try {
                // Closing inside the try turns a failed flush into a save error. The close in
                // finally then has no effect on the already closed stream, and covers the paths
                // where copying threw.
                ostream.close();
            } catch (Exception e) {
                throw new LException(e);
            }
        } catch (LException e) {
            e.printStackTrace();
            error = e;
        } finally {
            if (ostream != null) {
                try { ostream.close(); } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        // take appropriate actions
        if (error == null) {
            onInserted(370, uri);

            String savedPath = StorageUtils.getPathFromUri(getContext(), uri);
            // For a standard format, the old media entry is removed before the path is rescanned.
            if (isStandardFormat()) {
                StorageUtils.removeFromMedia(getContext(), savedPath);
            }
            scanFile(savedPath);

            // On Android 8.0 - 9 with no path for the target, use the path of the original media Uri.
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel >= 26 && apiLevel <= 28) {
                if (savedPath == null) {
                    final String path = sourceUri.toString();
                    final String MEDIA_URI_PREFIX = "content://media/external/images/media/";
                    // Only a source Uri under the media images collection is looked up for a path;
                    // any other source is left alone.
                    if (path.startsWith(MEDIA_URI_PREFIX)) {
                        savedPath = StorageUtils.getPathFromUri(getContext(), sourceUri);
                        if (savedPath != null) {
                            if (isStandardFormat()) {
                                StorageUtils.removeFromMedia(getContext(), savedPath);
                            }
                            scanFile(savedPath);
                        }
                    }
                }
            }
        } else {
            // With scoped storage off and an absolute path behind the Uri, the copy is retried as
            // a plain file. That method reports its own outcome, so the temporary file can be
            // deleted.
            if (retryLocalFile(localPath, uri, error)) {
                return false;
            }

            // On API 29 a content Uri error is deferred. The dialog's cancel listener later
            // retries it through tryLocalFileOnQ, which may ask for storage permission.
            if (Build.VERSION.SDK_INT == 29) {
                if ("content".equals(uri.getScheme())) {
                    pendingException = error;
                    return true;
                }
            }

            showSaveError(error, uri);
        }

        return false;
    }

    /**
     * Access-denied, read-only and missing-file errors get one message, whose only attached
     * exception is the API 29 help wrapper or null. Other errors get another message carrying the
     * error, possibly wrapped.
     */
    void showSaveError(LException error, Uri uri) {
        if (error.matchesCode(Errno.EROFS) ||
                error.matchesCode(Errno.EACCES) ||
                error.matchesCode(Errno.ENOENT)) {
            ErrorDialog.show(getContext(), 31,
                    error.describe(getContext()), wrapAndroidQError(uri, null));
        } else {
            ErrorDialog.show(getContext(), 379,
                    error.describe(getContext()), wrapAndroidQError(uri, error));
        }
    }

    private static LException wrapAndroidQError(Uri uri, LException error) {
        if (Build.VERSION.SDK_INT >= 29 && uri != null) {
            boolean doWrap = false;

            final String path = uri.toString();
            if (path.startsWith("file://")) {
                doWrap = true;
            } else if (path.startsWith("content://media/")) {
                // e.g., content://media/external/images/media/...
                final String next = path.substring(16);
                final int pos = next.indexOf('/');
                if (pos > 0) {
                    doWrap = next.substring(pos + 1).startsWith("file/");
                }
            } else if (path.startsWith("content://com.android.providers.media.documents/document/image%3A")) {
                doWrap = true;
            }

            if (doWrap) {
                return new LHelpException(error, "save-overwrite-android-q-error");
            }
        }

        return error;
    }

    /**
     * Returns the Uri unchanged under scoped storage. Otherwise a Uri from one specific file
     * provider is replaced by a file Uri for its data column path, when the query finds one.
     */
    private Uri toLocalUri(Uri uri) {
        if (FeatureFlags.scopedStorage) {
            return uri;
        }

        // Use the file path behind this provider's Uri when it can be found
        if (uri.toString().startsWith("content://com.alensw.PicFolder.FileProvider/")) {
            String path = StorageUtils.queryDataColumn(getContext(), uri, null, null);
            if (path != null) {
                uri = Uri.fromFile(new File(path));
                LogHelper.info(this, "Save.Overwrite: fixed uri=" + uri);
            }
        }

        return uri;
    }

    /**
     * Retries the copy through the plain file path behind the Uri. Returns false, having done
     * nothing, under scoped storage or when no absolute path is found. Otherwise it returns true
     * after reporting success or an error itself, so the caller must not report again.
     */
    private boolean retryLocalFile(String srcPath, Uri uri, LException error) {
        // NOTE: Try again by normal file.
        if (FeatureFlags.scopedStorage) {
            return false;
        }

        String dstPath = StorageUtils.getPathFromUri(getContext(), uri);
        LogHelper.info(this, "Save.Overwrite: retryLocalFile: uri=" + uri +
                ",dstPath=" + dstPath);
        if (dstPath == null || !dstPath.startsWith("/")) {
            return false;
        }

        final Uri dstUri = Uri.fromFile(new File(dstPath));
        OutputStream ostream = null;
        LException e = null;
        try {
            try {
                ostream = UriStreams.openOutputStream(getContext(), dstUri);
            } catch (FileNotFoundException e1) {
                throw new LFileNotFoundException(dstPath, dstPath);
            } catch (Exception e1) {
                throw new LException(e1);
            }
            FileUtils.copyFileTo(srcPath, ostream);

            try {
                ostream.close();
            } catch (Exception e1) {
                throw new LException(e1);
            }
        } catch (LException e1) {
            e = e1;
        } finally {
            if (ostream != null) {
                try { ostream.close(); } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
        }

        // take appropriate actions
        if (e == null) {
            onInserted(370, dstUri);
            if (isStandardFormat()) {
                StorageUtils.removeFromMedia(getContext(), dstPath);
            }
            scanFile(dstPath);
        } else {
            e.printStackTrace();

            // report the original error instead when the file is missing or the storage is full
            if ((e instanceof LFileNotFoundException) ||
                     error.matchesCode(Errno.ENOSPC)) {
                e = error;
            }

            // Errors are classified the same way as in showSaveError, but no help wrapper is
            // attached.
            if (e.matchesCode(Errno.EROFS) ||
                    e.matchesCode(Errno.EACCES) ||
                    e.matchesCode(Errno.ENOENT)) {
                ErrorDialog.show(getContext(), 31,
                        e.describe(getContext()), null);
            } else {
                ErrorDialog.show(getContext(), 379,
                        e.describe(getContext()), e);
            }
        }

        return true;
    }

    final void writeLocalFileForQ(String srcPath, String dstPath, LException error, Uri uri) {
        LogHelper.info(this, "Save.Overwrite: _tryLocalFileForQ: path=" + dstPath);
        // The copy goes to a file beside the destination, and the destination changes only through
        // the rename that follows a successful copy and close.
        final String tmpPath = dstPath + ".tmp";

        Exception e = null;
        OutputStream ostream = null;
        boolean renamed = false;
        try {
            ostream = new FileOutputStream(tmpPath);
            FileUtils.copyFileTo(srcPath, ostream);

            try {
                ostream.close();
            } catch (Exception e1) {
                throw new LException(e1);
            }

            FileUtils.rename(tmpPath, dstPath);
            renamed = true;
        } catch (Exception e1) {
            e = e1;
        } finally {
            if (ostream != null) {
                try { ostream.close(); } catch (IOException ignored) {
                    ignored.printStackTrace();
                }
            }
            // the temporary file is removed only when it was not renamed to the target
            if (!renamed && tmpPath != null) {
                try {
                    FileUtils.delete2(tmpPath);
                } catch (LException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // take appropriate actions
        if (e == null) {
            onInserted(370, uri);

            // The new file is announced to the media scanner through its file Uri.
            StorageUtils.scanMediaByBroadcast(getContext(), Uri.fromFile(new File(dstPath)));
        } else {
            e.printStackTrace();
            // The error reported is the one passed in from the content Uri attempt; the exception
            // from this retry is only printed.
            showSaveError(error, uri);
        }
    }

    /**
     * Retries an API 29 content Uri failure by writing to the file path from the Uri's data
     * column. Without an absolute path, the original error is shown and the temporary file
     * deleted. If the permission check returns true, the copy runs at once; otherwise permission
     * is requested and StoragePermissionCallback continues the work.
     */
    private void tryLocalFileOnQ(LException error) {
        final Context context = getContext();

        // NOTE: Try again by normal file.
        final String path = StorageUtils.queryDataColumn(context, targetUri, null, null);
        if (path == null || !path.startsWith("/")) {
            LogHelper.info(this, "Save.Overwrite: tryLocalFileOnQ: uri is not local path: mUri=" + targetUri);
            showSaveError(error, targetUri);
            deleteTempFile();
            return;
        }

        // Request WRITE_EXTERNAL_STORAGE permission on Android Q
        final BaseActivity activity = (BaseActivity)context;
        // A true result is logged as the permission being held, so the write runs now and the
        // temporary file is deleted after it, whatever the outcome.
        if (activity.requestLicense(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            LogHelper.info(this, "Save.Overwrite: tryLocalFileOnQ: has WRITE_EXTERNAL_STORAGE");
            new LoadingDialog(getContext()).runWithDelay(new Runnable() {
                @Override
                public void run() {
                    writeLocalFileForQ(localPath, path, error, targetUri);
                    deleteTempFile();
                }
            });
        } else {
            LogHelper.info(this, "Save.Overwrite: tryLocalFileOnQ: request WRITE_EXTERNAL_STORAGE");
            // The callback carries the path and error, because this method returns before the user
            // answers.
            activity.requestPermissionsWithCallback(
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    new StoragePermissionCallback(this, path, error));
        }
    }
}

/*
 * Prepares a writable output file for a camera capture, launches the image-capture intent pointing
 * at it, and hands the resulting URI back once. launchCamera picks a directory and file name and
 * stores the URI, and saveState and restoreState carry it across activity recreation. consumeUri
 * returns the URI and clears it, advancing the filename serial number only when the template uses
 * numbers.
 */
package app.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import app.activity.imageoptions.FilenameTemplate;
import app.provider.LShareProvider;
import lib.file.Errno;
import lib.file.FileUtils;
import app.log.LogHelper;
import app.storage.DisplayUtil;
import app.storage.StorageUtils;
import lib.exception.LException;

/**
 * Help launching a camera application.
 */
public class CameraHelper {

    /**
     * Output URI of the pending capture; null when none is pending or after consumeUri.
     */
    private Uri uri;
    private boolean hasSerialNumber;

    /**
     * Bumps the serial only when a URI was pending and the template is numbered, so the next
     * launch formats the next number; a second call returns null.
     */
    public Uri consumeUri(Context context) {
        if (uri != null && hasSerialNumber) {
            AppSettings.setCameraSerialNumber(AppSettings.getCameraSerialNumber() + 1);
        }
        hasSerialNumber = false;
        Uri result = uri;
        uri = null;
        return result;
    }

    public void saveState(Bundle b) {
        if (uri != null) {
            b.putParcelable("CameraHelper.Uri", uri);
        }
        b.putBoolean("CameraHelper.HasSerialNumber", hasSerialNumber);
    }

    public void launchCamera(BaseActivity activity, int requestCode, boolean flag) {
        uri = null;
        hasSerialNumber = false;
        if (DisplayUtil.isStorageAvailable(activity)) {
            FilenameTemplate t = new FilenameTemplate(AppSettings.getCameraFilename());
            String name = StorageUtils.getSafeName(t.formatFilename("", 0, 0, AppSettings.getCameraSerialNumber()) + ".jpg");
            try {
                // Tries the external files directory first. An unwritable directory is turned into
                // an LException so it takes the same fallback to the internal files directory; if
                // that also fails the error is reported and no intent is sent.
                String path = StorageUtils.getExternalFilesDirPath(activity, "camera", null, true);
                File dir = new File(path);
                if (!dir.canWrite()) {
                    throw new LException("canWrite", path, Errno.EPERM);
                }
                prepareOutput("e-camera", path, name, flag, t.usesNumbers());
            } catch (LException e) {
                e.printStackTrace();
                try {
                    String path = StorageUtils.getFilesDirPath(activity, "camera", null, true);
                    prepareOutput("i-camera", path, name, flag, t.usesNumbers());
                } catch (LException e2) {
                    activity.onError(39, e2.describe(activity), e2);
                    return;
                }
            }
            LogHelper.info(CameraHelper.class, "mUri=" + uri + ",mHasSerialNumber=" + hasSerialNumber);
            Intent intent = new Intent();
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // On these API levels the URI is also placed in ClipData, so the read and write grant
            // flags apply to it.
            if (Build.VERSION.SDK_INT <= 21) {
                ClipData clipData = ClipData.newRawUri("", uri);
                intent.setClipData(clipData);
            }
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityWithFallback(null, intent, requestCode, 18);
        } else {
            activity.onError(18, null, null);
        }
    }

    private void prepareOutput(String authority, String dirPath, String name, boolean flag, boolean numbered) {
        if (flag) {
            // A true flag clears the whole directory first; an existing file with the target name
            // is deleted so the camera writes a fresh one.
            StorageUtils.clearDirectory(dirPath);
        }
        File f = new File(dirPath + "/" + name);
        if (f.exists()) {
            try {
                FileUtils.delete3(f);
            } catch (LException t) {
                t.printStackTrace();
            }
        }
        uri = LShareProvider.buildUri(authority, System.currentTimeMillis(), name);
        hasSerialNumber = numbered;
    }

    public void restoreState(Bundle b) {
        uri = (Uri) b.getParcelable("CameraHelper.Uri");
        hasSerialNumber = b.getBoolean("CameraHelper.HasSerialNumber");
    }
}

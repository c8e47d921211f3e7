/*
 * Save task for input that must already start with the JPEG signature; it never decodes or
 * processes pixels. saveImage first checks the signature with writeImage, then has writeMetadata
 * produce a file at the second temp path from the source. Finally moveToTarget moves that file to
 * the job's target path. The settings, validation and page hooks are empty or fixed.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import base.settings.SettingsStore.FilterValues;
import lib.file.FileUtils;
import app.filesaver.Template;
import lib.exception.LException;
import app.res.LocaleManager;

public class JpegFormat extends ImageSaveTask {
    private final String formatParams;

    public JpegFormat(Context context, String directory, String label) {
        super(context, directory, label);

        // The error text is rendered once from a template with format set to JPEG. It is reused
        // for empty and non-JPEG input.
        Template template = new Template(LocaleManager.getString2(context, 23));
        template.setValue("format", "JPEG");
        this.formatParams = template.render();
    }

    @Override
    protected boolean writeImage(Context context, ImageJob job) {
        InputStream input = null;

        try {
            if (job.item.uri != null) {
                input = context.getContentResolver().openInputStream(job.item.uri);
            } else {
                input = new FileInputStream(job.item.path);
            }

            int sig0 = input.read();
            int sig1 = input.read();

            // Input shorter than two bytes fails with the same format error.
            if (sig0 < 0 || sig1 < 0) {
                this.setErrorMessage(this.formatParams);
                return false;
            }

            // JPEG files start with the SOI marker 0xFF 0xD8
            boolean ok = false;
            if (((sig0 & 0xff) == 0xff) && ((sig1 & 0xff) == 0xd8)) {
                ok = true;
            }

            if (!ok) {
                this.setErrorMessage(this.formatParams);
                return false;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.setErrorMessage(this.getString(20));
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            this.setErrorMessage(e.toString());
            return false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                input = null;
            }
        }

        return true;
    }

    @Override
    public void updateInfo(BasePage page) {
        page.display("", false);
    }

    @Override
    protected Bitmap processBitmap(ImageJob job, Bitmap bitmap) {
        return null;
    }

    @Override
    public String validate(BasePage page) {
        return null;
    }

    @Override
    public void loadSettings(FilterValues params) {
    }

    @Override
    public void saveSettings(FilterValues params) {
    }

    @Override
    public boolean preservesIccProfile() {
        // Reports that this format keeps the ICC profile.
        return true;
    }

    @Override
    public void setupPage(BasePage page, Context context) {
        
    }

    @Override
    protected boolean saveImage(Context context, ImageJob job) {
        if (!this.writeImage(context, job)) {
            return false;
        }

        String temp = this.getSecondTempPath();

        // A negative result deletes the temp file and fails with "#2". Zero fails with "#3". Only
        // a positive result moves the temp file to the target.
        int resultCode = this.writeMetadata(context, job.item.uri, job.item.path, temp, job, false, true, true);

        if (resultCode < 0) {
            try {
                FileUtils.delete2(temp);
            } catch (LException e) {
            }

            this.setErrorMessage(this.getString(254) + ": #2");
            return false;
        } else if (resultCode == 0) {
            this.setErrorMessage(this.getString(254) + ": #3");
            return false;
        }

        return this.moveToTarget(temp, job.targetPath, job);
    }
}

/*
 * Saves the loaded image unchanged. writeImage loads the bitmap within getMaxPixels, records its
 * size as the output size and encodes it to the temp path. The action has no settings page,
 * validation or stored settings.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import base.settings.SettingsStore;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

/**
 * Saves the decoded bitmap as processBitmap returns it. writeImage never calls transform,
 * so transform's null return is not used here.
 */
public class PassThroughResizeAction extends ImageSaveTask {

    public PassThroughResizeAction(Context context, String filterName, String pageName) {
        super(context, filterName, pageName);
    }

    @Override
    protected boolean writeImage(Context context, ImageJob state) {
        Bitmap result = loadBitmap(context, state, getMaxPixels());
        // A null bitmap means loading failed, so nothing is saved.
        if (result == null) {
            return false;
        }
        // The output size is the loaded bitmap's size, since nothing is resized.
        state.outputWidth = result.getWidth();
        state.outputHeight = result.getHeight();
        try {
            LBitmapCodec.saveBitmap(result, state.tempPath, state.options.format, state.options.quality, state.options.backgroundColor, state.options.extras);
            return true;
        } catch (LException e) {
            e.printStackTrace();
            setErrorMessage(getString(254) + ": #1");
            return false;
        } finally {
            // The bitmap is recycled whether encoding succeeds or fails.
            BitmapUtils.recycle(result);
        }
    }

    @Override
    protected Bitmap processBitmap(ImageJob state, Bitmap bmp) {
        return null;
    }

    @Override
    public void setupPage(BasePage page, Context context) {
    }

    @Override
    public String validate(BasePage page) {
        return null;
    }

    @Override
    public void saveSettings(SettingsStore.FilterValues values) {
    }

    @Override
    public void loadSettings(SettingsStore.FilterValues values) {
    }
}

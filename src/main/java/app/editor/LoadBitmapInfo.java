/*
 * Prepares two decode choices for one image from bounds already read into BitmapFactory.Options.
 * Index 0 decodes as ARGB_8888 within a pixel budget of maxMemory/8, and index 1 as RGB_565 within
 * maxMemory/4. setSampleIndex writes the chosen sample size and config into the shared options
 * object, which callers then pass to the decoder.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.log.LogHelper;
import app.res.LocaleManager;

import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

public class LoadBitmapInfo {
    private final BitmapFactory.Options options;
    private final Uri uri;
    private final LBitmapCodec.ImageFormat format;
    /**
     * Indices of the choices to offer: {0}, or {0, 1} when subsampling is supported and the two
     * sample sizes differ.
     */
    private final int[] sampleSizeOptions;
    private final int[] sampleSizes;
    private final long[] maxPixels;
    private final Bitmap.Config[] configs;
    private final int[] stringIds;
    private final long[] pixelBudgets;
    private int sampleIndex = 0;

    public LoadBitmapInfo(Uri uri, LBitmapCodec.ImageFormat format, BitmapFactory.Options options, long maxMemory) {
        this.sampleSizes = new int[2];
        this.maxPixels = new long[2];
        this.configs = new Bitmap.Config[2];
        this.stringIds = new int[2];
        this.pixelBudgets = new long[2];

        // At 4 bytes per ARGB_8888 pixel and 2 per RGB_565 pixel, both budgets come to maxMemory/2
        // bytes. With maxMemory 268,435,456 the budgets are 33,554,432 and 67,108,864 pixels,
        // logged as 5792x5792 and 8192x8192.
        pixelBudgets[0] = maxMemory / 8;
        pixelBudgets[1] = maxMemory / 4;
        final int maxSize0 = (int) Math.sqrt(pixelBudgets[0]);
        final int maxSize1 = (int) Math.sqrt(pixelBudgets[1]);
        LogHelper.info(this, "PhotoViewLoadBitmapInfo: max image size=" + maxSize0 + "x" + maxSize0 + "/" + maxSize1 + "x" + maxSize1);

        this.uri = uri;
        this.format = format;
        this.options = options;
        // The options come from a bounds-only pass, so outWidth and outHeight must already be set;
        // turning inJustDecodeBounds off lets the same object decode pixels.
        this.options.inJustDecodeBounds = false;
        this.sampleSizes[0] = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, pixelBudgets[0]);
        this.maxPixels[0] = pixelBudgets[0];
        this.configs[0] = Bitmap.Config.ARGB_8888;
        this.sampleSizes[1] = BitmapUtils.calculateSampleSize(options.outWidth, options.outHeight, pixelBudgets[1]);
        this.maxPixels[1] = pixelBudgets[1];
        this.configs[1] = Bitmap.Config.RGB_565;
        final int[] samples = new int[]{0, 1};
        final boolean pick1 = (supportsSubsampling() && (sampleSizes[0] != sampleSizes[1]));
        this.sampleSizeOptions = new int[pick1 ? 2 : 1];
        for (int i = 0, count = this.sampleSizeOptions.length; i < count; i++) {
            this.sampleSizeOptions[i] = samples[i];
        }
        this.stringIds[0] = 218;
        this.stringIds[1] = 219;
        // Starts on choice 0 so the options are ready to decode without a further call.
        setSampleIndex(0);

        LogHelper.info(this, "mSampleSize=" + sampleSizes[0] + "/" + sampleSizes[1] + ",mMaxPixels=" + maxPixels[0] + "/" + maxPixels[1] + ",mBitmapConfig=" + configs[0] + "/" + configs[1]);
    }

    public Uri getUri() {
        return uri;
    }

    public LBitmapCodec.ImageFormat getFormat() {
        return format;
    }

    public int[] getSampleSizeOptions() {
        return sampleSizeOptions;
    }

    public int getImageWidth() {
        return options.outWidth;
    }

    public int getImageHeight() {
        return options.outHeight;
    }

    public int getSampleSize(int index) {
        return sampleSizes[index];
    }

    /**
     * Integer division, so a 4001-pixel width at sample size 2 gives 2000.
     */
    public int getSampledWidth(int index) {
        return options.outWidth / sampleSizes[index];
    }

    public int getSampledHeight(int index) {
        return options.outHeight / sampleSizes[index];
    }

    public BitmapFactory.Options getOptions() {
        return options;
    }

    public long getMaxPixels() {
        return maxPixels[sampleIndex];
    }

    /**
     * Index must be 0 or 1; getMaxPixels follows the same index.
     */
    public void setSampleIndex(int index) {
        sampleIndex = index;
        options.inSampleSize = sampleSizes[sampleIndex];
        options.inPreferredConfig = configs[sampleIndex];
    }

    public String getDescription(Context context, int index) {
        return LocaleManager.getString2(context, stringIds[index]);
    }

    public static boolean supportsSubsampling() {
        return true;
    }
}

/*
 * Applies a native fish-eye distortion around a movable centre. Three options are registered in
 * order: an amount, then the centre's X and Y as fractions of the image. createOverlay builds a
 * centre overlay seeded from the options, and syncValues copies the overlay's centre back into the
 * options. applyFilter pushes the options to the overlay, converts the centre to pixels and calls
 * the native routine.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.drawing.CenterOutput;
import app.drawing.PhotoItem;
import app.filter.FloatOption;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.filter.jni.LNativeFilter;
import app.res.LocaleManager;

class FishEyeFilter extends ImageFilter {

    /**
     * Assigned only in createOverlay. syncValues reads it without a null check, so an overlay must
     * be created before values are synced.
     */
    private CenterOutput renderer;

    public FishEyeFilter(Context context, String id, String name) {
        super(context, id, name);
        IntParam amountParam = new IntParam("Amount", LocaleManager.getString2(context, 152), 1, 100, 50);
        amountParam.setDisplayScale(100);
        addParam(amountParam);

        FloatOption.ValueFormatter formatter = new FloatOption.ValueFormatter() {
            @Override
            public String format(float value, int size) {
                // Shows a fraction as pixels for display: 0.25 of a size of 800 shows as 200px.
                int intValue = Math.round(value * size);
                return intValue + "px";
            }
        };

        FloatOption option = new FloatOption("CenterX", LocaleManager.getString2(context, 104) + "(X)", 0, 1, 0.5f);
        option.setValueFormatter(formatter);
        addParam(option);

        option = new FloatOption("CenterY", LocaleManager.getString2(context, 104) + "(Y)", 0, 1, 0.5f);
        option.setValueFormatter(formatter);
        addParam(option);
    }

    @Override
    public PhotoItem createOverlay(Context context) {
        renderer = new CenterOutput(context);
        float posX = ((FloatOption) getParam(1)).getValue();
        float posY = ((FloatOption) getParam(2)).getValue();
        renderer.setCenter(posX, posY);
        return renderer;
    }

    /**
     * The first size argument goes to the X option and the second to the Y option, so each
     * option's formatter converts against its own size.
     */
    @Override
    protected void onSizeChanged(int oldParams, int newParams) {
        ((FloatOption) getParam(1)).setPixelSize(oldParams);
        ((FloatOption) getParam(2)).setPixelSize(newParams);
    }

    @Override
    public String getHint() {
        return LocaleManager.getString2(getContext(), 551);
    }

    @Override
    public int syncValues(int oldParams, int newParams) {
        FloatOption pm1 = (FloatOption) getParam(1);
        FloatOption pm2 = (FloatOption) getParam(2);

        float v1 = renderer.getCenterX();
        float v2 = renderer.getCenterY();
        // Returns 2 after adopting a moved overlay centre and 0 when nothing changed.
        if (v1 != pm1.getValue() || v2 != pm2.getValue()) {
            pm1.setValue(v1);
            pm2.setValue(v2);
            return 2;
        }
        return 0;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean resMode) {
        int amount = ((IntParam) getParam(0)).getValue();
        float cx = ((FloatOption) getParam(1)).getValue();
        float cy = ((FloatOption) getParam(2)).getValue();
        // The overlay exists only after createOverlay, so it is updated only when present. This
        // keeps it in step with option values changed elsewhere.
        if (renderer != null) {
            renderer.setCenter(cx, cy);
        }
        boolean out = isFinalOutput();

        // Fractions become pixels by truncation: a 1000-wide source with X 0.3 gives 300.
        int px = (int) (src.getWidth() * cx);
        int py = (int) (src.getHeight() * cy);
        // The amount range 1..100 is passed as 0.01..1, and isFinalOutput() is forwarded as the
        // last argument. The method returns null instead of a bounds rectangle.
        LNativeFilter.applyFishEye(src, dst, px, py, amount / 100f, out);
        return null;
    }

    @Override
    public int getFlags() {
        return 2049;
    }

    @Override
    public boolean usesNative() {
        return true;
    }
}

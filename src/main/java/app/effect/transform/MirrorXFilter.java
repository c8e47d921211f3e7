/*
 * Mirrors one side of the image across a vertical axis. A position option places the axis as a
 * fraction of the width, and a choice option selects the side kept as the reference. createOverlay
 * builds an axis overlay seeded from the position, and syncValues copies the overlay's position
 * back into the option. applyFilter pushes the option to the overlay, then draws the kept side and
 * its flipped copy into a cleared destination.
 */
package app.effect.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import app.drawing.PhotoItem;
import app.drawing.ReferenceOutput;
import app.filter.ChoiceOption;
import app.filter.FloatOption;
import app.filter.ImageFilter;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class MirrorXFilter extends ImageFilter {

    /**
     * Assigned only in createOverlay. syncValues dereferences it without a check, so an overlay
     * must exist before syncing.
     */
    private ReferenceOutput renderer;
    private final Paint paint;
    /**
     * Reused on every draw. It serves as both the source and the destination rectangle, so source
     * pixels land at the same coordinates.
     */
    private final Rect bounds;

    public MirrorXFilter(Context context, String id, String name) {
        super(context, id, name);

        FloatOption.ValueFormatter formatter = new FloatOption.ValueFormatter() {
            @Override
            public String format(float value, int size) {
                int intValue = Math.round(value * size);
                return intValue + "px";
            }
        };

        FloatOption option = new FloatOption("PositionX", LocaleManager.getString2(context, 111),
                0, 1, 0.5f);
        option.setValueFormatter(formatter);
        addParam(option);

        ChoiceOption method = new ChoiceOption(
                "Reference",
                LocaleManager.getString2(context, 115),
                new ChoiceOption.ChoiceItem[]{
                        new ChoiceOption.ChoiceItem("Auto", LocaleManager.getString2(context, 116)),
                        new ChoiceOption.ChoiceItem("Left", LocaleManager.getString2(context, 103)),
                        new ChoiceOption.ChoiceItem("Right", LocaleManager.getString2(context, 105))
                },
                0
        );
        addParam(method);

        paint = createPaint();
        bounds = new Rect();
    }

    @Override
    public PhotoItem createOverlay(Context context) {
        renderer = new ReferenceOutput(context, true);
        renderer.setPosition(((FloatOption) getParam(0)).getValue());
        return renderer;
    }

    /**
     * Only the first size argument is used, for the position's pixel display.
     */
    @Override
    protected void onSizeChanged(int oldParams, int newParams) {
        ((FloatOption) getParam(0)).setPixelSize(oldParams);
    }

    @Override
    public int syncValues(int oldParams, int newParams) {
        FloatOption fo = (FloatOption) getParam(0);
        float v2 = renderer.getPosition();
        // Returns 2 after adopting a moved overlay position and 0 otherwise.
        if (v2 != fo.getValue()) {
            fo.setValue(v2);
            return 2;
        }
        return 0;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean resMode) {
        float xOffset = ((FloatOption) getParam(0)).getValue();
        int alignment = ((ChoiceOption) getParam(1)).getSelectedIndex(); // 0 = Auto, 1 = Left, 2 = Right
        if (renderer != null) {
            renderer.setPosition(xOffset);
        }

        Canvas canvas = new Canvas(dst);
        // Cleared to transparent because the mirrored copy may not cover the whole width, and the
        // uncovered columns must not keep earlier pixels.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        int sw = src.getWidth();
        int sh = src.getHeight();
        // The axis column is found by truncation: a width of 800 at 0.25 gives 200.
        int ax = (int) (sw * xOffset);
        // Auto keeps the wider side. An axis left of centre selects Right (2); an axis at or right
        // of centre selects Left (1).
        if (alignment == 0) {
            alignment = xOffset < 0.5f ? 2 : 1;
        }
        // Right keeps columns ax..width. With a width of 800 and ax 200, the flipped copy of
        // columns 200..400 fills 0..200, and the rest of the copy falls off the canvas.
        if (alignment == 2) {
            bounds.set(ax, 0, sw, sh);
            BitmapUtils.drawBitmap(canvas, src, bounds, bounds, paint, false);
            // The flip must come after the first draw so that the kept side appears unmirrored.
            canvas.scale(-1f, 1f, ax, 0);
            BitmapUtils.drawBitmap(canvas, src, bounds, bounds, paint, false);
        } else {
            // Left keeps columns 0..ax and mirrors them to the right. With ax 200, columns
            // 200..400 receive the copy and 400..800 stay transparent.
            bounds.set(0, 0, ax, sh);
            BitmapUtils.drawBitmap(canvas, src, bounds, bounds, paint, false);
            canvas.scale(-1f, 1f, ax, 0);
            BitmapUtils.drawBitmap(canvas, src, bounds, bounds, paint, false);
        }

        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}

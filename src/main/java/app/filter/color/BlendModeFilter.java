/*
 * Blends one chosen color over the source image with a blend mode the user picks from a list. The
 * constructor builds that list once and uses it in two places: it fills the choice items, and at
 * render time it maps the selected index back to a mode key. applyFilter clears dst, copies src
 * into it, and then has the helper draw the color over it with the selected mode.
 */
package app.filter.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import androidx.core.util.Pair;

import java.util.ArrayList;

import app.filter.ChoiceOption;
import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.res.LocaleManager;
import lib.image.bitmap.BitmapUtils;

class BlendModeFilter extends ImageFilter {

    /**
     * Each pair holds a key and its label from buildOptions; applyFilter reads it by the same
     * index as the choice items, so both must keep this order.
     */
    private final ArrayList<Pair<String, String>> blendModes;
    private final app.drawing.BlendMode blendHelper = new app.drawing.BlendMode();
    private final Paint paint;

    public BlendModeFilter(Context context, String name, String title) {
        super(context, name, title);

        // The default ARGB color has alpha 0x80, so it is about half opaque.
        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0x802196f3, 11));

        ArrayList<Pair<String, String>> blendModes = app.drawing.BlendMode.buildOptions(context);
        this.blendModes = blendModes;
        int cnt = blendModes.size();
        ChoiceOption.ChoiceItem[] items = new ChoiceOption.ChoiceItem[cnt];
        for (int i = 0; i < cnt; i++) {
            Pair<String, String> item = blendModes.get(i);
            items[i] = new ChoiceOption.ChoiceItem(item.first, item.second);
        }
        addParam(new ChoiceOption("BlendMode", LocaleManager.getString2(context, 316), items, 0));

        Paint paint = createPaint();
        this.paint = paint;
    }

    @Override
    public int getFlags() {
        return 2055;
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int color = ((ColorParam)getParam(0)).getValue();
        int index = ((ChoiceOption)getParam(1)).getSelectedIndex();
        // The helper is selected by the key (first), not by the label; the index is always in
        // range because the choice items were built from this same list.
        blendHelper.select(blendModes.get(index).first);

        Canvas canvas = new Canvas(dst);
        // Clearing first stops pixels of a previous result from showing through transparent parts
        // of src.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        BitmapUtils.drawBitmap(canvas, src, 0, 0, paint, false);
        blendHelper.drawBackground(canvas, color);
        BitmapUtils.releaseCanvas(canvas);
        return null;
    }

}

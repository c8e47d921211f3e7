/*
 * Builds the overlay filter list as one array of new instances on every call. Each filter gets the
 * context, a string id and a display name looked up by numeric resource index. The id string is
 * passed separately from the class, and several ids differ from their class names: OutlineFrame
 * uses "ColorFilter" and ColorFilter2 uses "OutlineFilter". Renaming a class therefore leaves its
 * id unchanged.
 */
package app.effect.overlay;

import android.content.Context;

import app.filter.ImageFilter;
import app.filter.basic.CopyFilter;
import app.res.LocaleManager;

public class FilterFactory {

    public static ImageFilter[] createFilters(Context context) {

        // The array order is the order the caller receives the filters in, starting with the plain
        // copy.
        ImageFilter[] filters = new ImageFilter[]{
                new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 476)),
                new OutlineFrame(context, "ColorFilter", LocaleManager.getString2(context, 529)),
                new TextOverlay(context, "ColorTextFilter", LocaleManager.getString2(context, 530)),
                new DropShadowFilter(context, "DropShadowFilter", LocaleManager.getString2(context, 531)),
                new StrokeFilter(context, "StrokeFilter", LocaleManager.getString2(context, 532)),
                new StrokeCircularFilter(context, "StrokeCircularFilter", LocaleManager.getString2(context, 533)),
                new ColorFilter2(context, "OutlineFilter", LocaleManager.getString2(context, 534)),
                new GridFilter(context, "GridFilter", LocaleManager.getString2(context, 535)),

                new VignetteFilter(context, "VignetteFilter", LocaleManager.getString2(context, 536)),
                new VignetteFilter2(context, "VignetteLegacyFilter", LocaleManager.getString2(context, 537)),
                new SpringNoteFilter(context, "SpringNoteFilter", LocaleManager.getString2(context, 538)),
                new BubbleFrame(context, "ClipFilter", LocaleManager.getString2(context, 539)),
                new FrameFilter(context, "WoodFilter", LocaleManager.getString2(context, 540)),
                new SteelPipeFilter(context, "SteelPipeFilter", LocaleManager.getString2(context, 541)),
        };

        return filters;
    }
}

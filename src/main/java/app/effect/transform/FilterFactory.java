/*
 * Builds the fixed list of transform filters in this package, each constructed with the given
 * context, a string id and a localized display name. Every call returns a new array of fresh
 * instances, so callers never share filter state through it. Callers receive the filters in array
 * order. Some ids differ from their class names, such as OpacityFilter registered as
 * TrimAlphaFilter, and are passed through unchanged.
 */
package app.effect.transform;

import android.content.Context;

import app.filter.ImageFilter;
import app.filter.basic.CopyFilter;
import app.res.LocaleManager;

public class FilterFactory {

    public static ImageFilter[] createFilters(Context context) {
        // Paired entries such as the flips and the mirrors share one label, then add a second
        // localized word in parentheses on a new line to distinguish the two members of the pair.
        return new ImageFilter[]{
                new CopyFilter(context, "CopyFilter", LocaleManager.getString2(context, 476)),
                new FlipXFilter(context, "FlipXFilter", LocaleManager.getString2(context, 120) + "\n(" + LocaleManager.getString2(context, 121) + ")"),
                new FlipYFilter(context, "FlipYFilter", LocaleManager.getString2(context, 120) + "\n(" + LocaleManager.getString2(context, 122) + ")"),

                new RoundCornersFilter(context, "RoundCornersFilter", LocaleManager.getString2(context, 519)),
                new ReflectionFilter(context, "ReflectionFilter", LocaleManager.getString2(context, 520)),
                new MirrorXFilter(context, "MirrorXFilter", LocaleManager.getString2(context, 521) + "\n(" + LocaleManager.getString2(context, 121) + ")"),
                new MirrorYFilter(context, "MirrorYFilter", LocaleManager.getString2(context, 521) + "\n(" + LocaleManager.getString2(context, 122) + ")"),

                new OpacityFilter(context, "TrimAlphaFilter", LocaleManager.getString2(context, 522)),
                new ScaleFilter(context, "StretchFilter", LocaleManager.getString2(context, 523)),
                new SkewFilter(context, "SkewFilter", LocaleManager.getString2(context, 524)),
                new PerspectiveFilter(context, "PerspectiveFilter", LocaleManager.getString2(context, 133)),
                new FishEyeFilter(context, "FishEyeFilter", LocaleManager.getString2(context, 525)),
                new UnderwaterFilter(context, "UnderwaterFilter", LocaleManager.getString2(context, 526)),
                new BlurMarginFilter(context, "SquareFilter", LocaleManager.getString2(context, 527)),
                new CircleFilter(context, "CircleFilter", LocaleManager.getString2(context, 528)),
        };
    }
}

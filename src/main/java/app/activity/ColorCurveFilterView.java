/*
 * Runs a curve filter over a source bitmap into a destination bitmap, using a color map built from
 * stored filter values. The wrapped filter is reset and resized to the source on every call, so no
 * state carries over from the previous image.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;

import base.settings.SettingsStore;
import app.editor.CurveMapper;
import app.filter.ImageFilter;
import app.filter.histogram.CurveFilter;

public class ColorCurveFilterView extends ListBitmapOperation {
   private ImageFilter curveFilter;

   public ColorCurveFilterView(Context context, String filterKey, String filterName) {
      super(context, filterKey, filterName);
      curveFilter = new CurveFilter(context, "LColorCurveFilter", "Color Curve");
   }

   @Override
   protected String getKey() {
      return "Filter.Color.Curve.Values";
   }

   @Override
   protected void applyFilter(Bitmap src,Bitmap dst, SettingsStore.FilterValues filterValues) {
      curveFilter.reset();
      curveFilter.setSize(src.getWidth(), src.getHeight());
      curveFilter.reset();
      curveFilter.setExtra("initHistogram", Boolean.valueOf(true));

      // When no values are given, the filter is still set up, but applyFilter is skipped and
      // nothing is written into dst.
      if(filterValues != null) {
         curveFilter.setExtra("colorMap", CurveMapper.toColorMap(filterValues));
         curveFilter.applyFilter(src, dst, false);
      }
   }
}

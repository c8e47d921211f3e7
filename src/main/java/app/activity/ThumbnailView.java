/*
 * Draws a bitmap thumbnail, either stretched to fill the view or centered at its natural size,
 * with an optional red label in the top right corner. It then draws a border: a thick
 * accent-colored frame when selected, and a thin gray one otherwise. Only setBitmap triggers a
 * redraw; the other setters take effect at the next draw.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.guru.rummy.R;

import lib.image.bitmap.BitmapUtils;

import static app.res.LocaleManager.dpToPx;
import static app.res.LocaleManager.getColorCompat;
import static app.res.LocaleManager.getDialogStyleFromAttr;
import static app.res.LocaleManager.getString2;

class ThumbnailView extends View {
   private Bitmap bitmap;
   private boolean fitMode;

   private boolean showLabel = false;
   public void setLabelVisible(boolean visible) {
      this.showLabel = visible;
   }

   private int labelSize = 8;
   public void setLabelSize(int value) {
      labelSize = value;
      paint.setTextSize(labelSize);
   }

   final private Paint paint;
   final private String labelText;
   final private Rect textBounds = new Rect();
   final private RectF textRect = new RectF();
   final private int grayColor, accentColor, strokeWidth;

   public void setFitMode(boolean fitMode) {
      this.fitMode = fitMode;
   }

   public ThumbnailView(Context context) {
      super(context);

      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setDither(false);
      paint.setFilterBitmap(true);
      this.paint = paint;

      labelText = getString2(context, 62);
      grayColor = getColorCompat(context, R.color.common_gray);
      accentColor = getDialogStyleFromAttr(context, R.attr.colorAccent);
      strokeWidth = dpToPx(context, 3);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      int w = getWidth();
      int h = getHeight();

      if(bitmap != null && !bitmap.isRecycled()) {
         canvas.save();
         float scaleX, scaleY, tx, ty;
         // Fit mode scales each axis on its own, so the aspect ratio is not kept. For example, a
         // 100x100 bitmap in a 200x100 view gets scaleX 2 and scaleY 1.
         if(fitMode) {
            scaleX = (float)w/bitmap.getWidth();
            scaleY = (float)h/bitmap.getHeight();
            tx = 0;
            ty = 0;
         } else {
            scaleX = 1f;
            scaleY = 1f;
            // Centering uses integer division. For example, a 100px wide view and a 60px bitmap
            // give tx 20. A bitmap larger than the view gets a negative offset and is cropped on
            // both sides.
            tx = (w - bitmap.getWidth())/2;
            ty = (h - bitmap.getHeight())/2;
         }
         canvas.scale(scaleX, scaleY, 0f, 0f);
         BitmapUtils.drawBitmap(canvas, bitmap, tx, ty, paint, false);
         canvas.restore();
      }


      if(showLabel) {
         paint.setColor(Color.RED);
         paint.setStyle(Paint.Style.FILL);

         paint.getTextBounds(labelText, 0, labelText.length(), textBounds);
         // label sits in the top right corner, padded by half the label size
         float pad = labelSize/2;
         // The rounded rectangle's right edge touches the view's right edge and its top sits at 0.
         // It is the text bounds plus pad on every side, with a corner radius of pad/2.
         float tx = w - textBounds.width() - pad*2;
         float ty = 0;
         textRect.set(tx, ty, tx + textBounds.width() + pad*2, ty + textBounds.height() + pad*2);
         canvas.drawRoundRect(textRect, pad/2, pad/2, paint);
         // Text bounds are measured from the baseline, so top is negative. Subtracting left and
         // top moves the draw origin to where the text's top-left lands inside the padding.
         tx = tx + pad - textBounds.left;
         ty = ty + pad - textBounds.top;

         paint.setColor(Color.WHITE);
         paint.setStyle(Paint.Style.FILL);
         canvas.drawText(labelText, tx, ty, paint);
      }

      if(isSelected()) {
         paint.setColor(accentColor);
         paint.setStyle(Paint.Style.STROKE);
         paint.setStrokeWidth(strokeWidth);
         // The frame is inset by half the stroke so that the thick border is not clipped at the
         // view's edges. For example, a 9px stroke gives an inset of 4.
         int o = strokeWidth/2;
         canvas.drawRect(o, o, w - o, h - o, paint);
      } else {
         paint.setColor(grayColor);
         paint.setStyle(Paint.Style.STROKE);
         // A stroke width of 0 draws a hairline one pixel wide, whatever the canvas scale.
         paint.setStrokeWidth(0);
         canvas.drawRect(0, 0, w, h, paint);
      }
   }

   public void setBitmap(Bitmap bitmap) {
      this.bitmap = bitmap;
      // postInvalidate is used so this setter can be called from threads other than the UI thread.
      postInvalidate();
   }
}

/*
 * Builds a photo editing screen with an image view taking most of the height and, below it, a
 * control frame. The frame stacks two layers: a tool panel (a shape toolbar plus a row of buttons)
 * and a filter overlay, and setFilterViewVisible shows one while hiding the other. The buttons
 * open popups for alpha and color, open the overlay, toggle flips, or run an outside click
 * listener. Each button's selected state mirrors whether its setting differs from the default.
 * Most getters and setters delegate to the image view or the toolbar, and release clears both
 * along with the overlay.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.TooltipCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.guru.rummy.R;

import java.util.ArrayList;

import app.editor.PhotoEditView;
import app.drawing.BitmapEffect;
import app.drawing.ImageElement;
import app.drawing.PathItem;
import app.drawing.PhotoItem;
import app.drawing.ShapeLayer;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.LRangeButton;
import lib.ui.widget.LSlider;
import lib.ui.widget.OverflowPopup;

import static app.res.LocaleManager.dpToPx;
import static app.res.LocaleManager.getString2;
import static app.res.LocaleManager.getThemeTintedDrawable;
import static lib.ui.widget.ViewUtils.newPlainCompatViewH;

public class FilterEditView extends CoordinatorLayout {
   private PhotoEditView imageView;
   private FilterControlView filterOverlay;
   private ShapeToolbar filterPanel;
   private FrameLayout controlFrame;
   private LinearLayout panelLayout;
   private LinearLayout buttonRow;
   private LinearLayout.LayoutParams rowParams;
   private ImageButton alphaButton;
   private ImageButton colorButton;
   private ImageButton filterButton;
   private ImageButton flipXButton;
   private ImageButton flipYButton;
   private ImageButton optionButton;

   public FilterEditView(Context context, String key, String filterKey) {
      super(context);

      LinearLayout layout = new LinearLayout(context);
      layout.setOrientation(LinearLayout.VERTICAL);
      addView(layout);

      imageView = new PhotoEditView(context);
      // The magnifier is attached to this coordinator layout, and its size and whether it is
      // enabled for this key come from AppSettings.
      imageView.getMagnifier().setRootCoordinatorLayout(this);
      imageView.getMagnifier().configure(
            AppSettings.getMagnifierSize(),
            AppSettings.isInMagnifierList(key));

      // Weight 1 lets the image view take whatever height the control frame leaves in the vertical
      // layout.
      LinearLayout.LayoutParams pImageView = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1f);
      layout.addView(imageView, pImageView);

      controlFrame = new FrameLayout(context);
      layout.addView(controlFrame, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

      // The same params are used for the panel layout and the filter overlay, so both fill the
      // control frame and lie on top of each other.
      FrameLayout.LayoutParams pControlFrame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Zero width with weight 1 gives each of the six buttons an equal share of the row width.
      LinearLayout.LayoutParams pButton = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      int vm_2 = dpToPx(context, 2);

      // These params are shared by the toolbar, the button row and any view added through
      // addControl, so all rows get the same 2dp top and bottom margins.
      rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      rowParams.topMargin = vm_2;
      rowParams.bottomMargin = vm_2;

      panelLayout = new LinearLayout(context);
      panelLayout.setOrientation(LinearLayout.VERTICAL);
      controlFrame.addView(panelLayout, pControlFrame);

      // The toolbar is given the image view, and the image view sends its events back to the
      // toolbar further down.
      filterPanel = new ShapeToolbar(context, imageView, filterKey);
      panelLayout.addView(filterPanel, rowParams);

      buttonRow = new LinearLayout(context);
      buttonRow.setOrientation(LinearLayout.HORIZONTAL);
      buttonRow.setGravity(Gravity.CENTER_VERTICAL);
      panelLayout.addView(buttonRow, rowParams);

      alphaButton = newPlainCompatViewH(context);
      alphaButton.setImageDrawable(getThemeTintedDrawable(context, R.drawable.ic_opacity));
      TooltipCompat.setTooltipText(alphaButton, getString2(context, 97));
      alphaButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showAlphaPopup();
         }
      });
      buttonRow.addView(alphaButton, pButton);

      colorButton = newPlainCompatViewH(context);
      colorButton.setImageDrawable(getThemeTintedDrawable(context, R.drawable.ic_color));
      TooltipCompat.setTooltipText(colorButton, getString2(context, 135));
      colorButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showColorPopup();
         }
      });
      buttonRow.addView(colorButton, pButton);

      filterButton = newPlainCompatViewH(context);
      filterButton.setImageDrawable(getThemeTintedDrawable(context, R.drawable.ic_photo_filter));
      TooltipCompat.setTooltipText(filterButton, getString2(context, 596));
      filterButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Opening the filter overlay hides the whole tool panel, including this button row.
            setFilterViewVisible(true);
         }
      });
      buttonRow.addView(filterButton, pButton);

      flipXButton = newPlainCompatViewH(context);
      flipXButton.setImageDrawable(getThemeTintedDrawable(context, R.drawable.ic_fliph));
      flipXButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Each click inverts the image's current flip, and the button's selected state follows
            // it, so a selected button means a flipped image.
            boolean flipX = !imageView.getFlipX();
            v.setSelected(flipX);
            imageView.setFlipX(flipX);
            imageView.postInvalidate();
         }
      });
      buttonRow.addView(flipXButton, pButton);

      flipYButton = newPlainCompatViewH(context);
      flipYButton.setImageDrawable(getThemeTintedDrawable(context, R.drawable.ic_flipv));
      flipYButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            boolean flipY = !imageView.getFlipY();
            v.setSelected(flipY);
            imageView.setFlipY(flipY);
            imageView.postInvalidate();
         }
      });
      buttonRow.addView(flipYButton, pButton);

      // No click listener is set here; clicks do nothing until setOptionButtonClickListener
      // supplies one.
      optionButton = newPlainCompatViewH(context);
      optionButton.setImageDrawable(getThemeTintedDrawable(context, R.drawable.ic_option));
      buttonRow.addView(optionButton, pButton);

      imageView.setEventListener(filterPanel);

      filterOverlay = new FilterControlView(context);
      filterOverlay.setDimBehind(false);
      filterOverlay.setCloseButtonEnabled(true);
      // The overlay starts INVISIBLE rather than GONE, so it stays in the layout, and swapping it
      // with the panel flips visibility without removing either view.
      filterOverlay.setVisibility(View.INVISIBLE);
      filterOverlay.setOnEventListener(new FilterControlView.FilterListener() {
         @Override
         public void onClose() {
            setFilterViewVisible(false);
         }

         @Override
         public void onBitmapChanged(Bitmap bitmap) {
            // Each bitmap the overlay produces replaces the shown bitmap, followed by a redraw.
            imageView.replaceBitmap(bitmap, false);
            imageView.scheduleRedraw();
         }

         @Override
         public void onFilterSelected(boolean filtered) {
            // The filter button is shown as selected while the overlay reports that a filter is
            // applied.
            filterButton.setSelected(filtered);
         }
      });

      controlFrame.addView(filterOverlay, pControlFrame);

      onInit();
   }

   /**
    * Added controls go into the panel layout below the button row, so they are hidden along with
    * the panel while the filter overlay is open.
    */
   public void addControl(View view) {
      panelLayout.addView(view, rowParams);
   }

   // Called at the end of the constructor; does nothing by default.
   public void onInit() {

   }

   /**
    * Shows a popup below the button row that is at least as wide as this view, holding a labelled
    * slider over 0 to 255 that starts at the image's current alpha. While the slider is dragged,
    * the image view runs its redraw loop, and each change sets the alpha and schedules a redraw.
    */
   private void showAlphaPopup() {
      Context context = getContext();
      OverflowPopup popupWindow = new OverflowPopup(context);

      int p_6 = dpToPx(context, 6);

      LinearLayout layout = new LinearLayout(context);
      layout.setPadding(p_6, p_6, p_6, p_6);
      layout.setGravity(Gravity.CENTER_VERTICAL);
      layout.setOrientation(LinearLayout.HORIZONTAL);
      layout.setMinimumWidth(getWidth());

      LSlider alphaSlider = new LSlider(context);
      alphaSlider.setRange(0, 255);
      alphaSlider.setProgress(imageView.getBitmapAlpha());
      alphaSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
         @Override
         public void onStartTrackingTouch(LSlider slider) {
            imageView.startRedrawLoop();
         }

         @Override
         public void onStopTrackingTouch(LSlider slider) {
            imageView.stopRedrawLoop();
         }

         @Override
         public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
            imageView.setBitmapAlpha(progress);
            imageView.scheduleRedraw();
            // The button is selected unless the alpha is fully opaque. For example, 255 leaves it
            // unselected and 128 selects it.
            alphaButton.setSelected(progress != 255);
         }

         @Override
         public String formatValue(int progress) {
            return null;
         }
      });

      LRangeButton rangeButton = new LRangeButton(alphaSlider, context);
      rangeButton.setText(getString2(context, 97));
      rangeButton.setMaxWidth(dpToPx(context, 120));

      layout.addView(rangeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // The range button is capped at 120dp wide, and the slider's weight of 1 gives it the rest
      // of the row.
      layout.addView(alphaSlider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      popupWindow.setContentView(layout);
      popupWindow.showBelow(buttonRow);
   }

   public int getBitmapAlpha() {
      return imageView.getBitmapAlpha();
   }

   public ShapeLayer getShape(boolean shallow) {
      return filterPanel.getCurrentShape(shallow);
   }

   public boolean getFlipX() {
      return imageView.getFlipX();
   }

   public boolean getFlipY() {
      return imageView.getFlipY();
   }

   public boolean getInverted() {
      return filterPanel.getInverted();
   }

   public int getMode() {
      return filterPanel.getMode();
   }

   public ArrayList<PathItem> getPathItemList() {
      return filterPanel.getPathItemList();
   }

   public Rect getRect() {
      return filterPanel.getRect();
   }

   /**
    * The bitmap goes to the toolbar. The color and filter buttons are enabled only for a bitmap
    * that is non-null and not recycled, and the overlay then reloads its state from its filter
    * object.
    */
   public void setBitmap(Bitmap bitmap) {
      filterPanel.setBitmap(bitmap);
      boolean enable = (bitmap != null && !bitmap.isRecycled());
      colorButton.setEnabled(enable);
      filterButton.setEnabled(enable);
      filterOverlay.loadFromObject();
   }

   public void setBitmapAlpha(int alpha) {
      imageView.setBitmapAlpha(alpha);
      imageView.postInvalidate();
      // This uses the same rule as the alpha slider, so setting the alpha from code and dragging
      // the slider leave the button in the same state.
      alphaButton.setSelected((alpha != 255));
   }

   /**
    * GONE removes the control frame from the layout, so the weighted image view expands to fill
    * the freed height.
    */
   public void setControlViewEnabled(boolean isEnabled) {
      controlFrame.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
   }

   public void setDrawingLockObject(Object obj) {
      imageView.setDrawingLockObject(obj);
   }

   public void setFilterObject(ImageElement imageElement) {
      filterOverlay.setFilterObject(imageElement);
      // The color button is selected only when an element is present and its color filter is not
      // the default; null leaves it unselected.
      colorButton.setSelected(imageElement != null && !imageElement.getColorFilter().isDefault());
   }

   /**
    * Exactly one of the tool panel and the overlay is visible afterwards. Both stay INVISIBLE
    * rather than GONE, so the frame keeps its size.
    */
   public void setFilterViewVisible(boolean visible) {
      if(visible) {
         panelLayout.setVisibility(View.INVISIBLE);
         filterOverlay.setVisibility(View.VISIBLE);
      } else {
         panelLayout.setVisibility(View.VISIBLE);
         filterOverlay.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Back in the image object dialog (ObjectEditorPanel): leaves the filter overlay, if it is
    * open, for the tool panel.
    */
   public void cancelEdit() {
      setFilterViewVisible(false);
   }

   public void setFlipX(boolean flipX) {
      imageView.setFlipX(flipX);
      imageView.postInvalidate();
      flipXButton.setSelected(flipX);
   }

   public void setFlipY(boolean flipY) {
      imageView.setFlipY(flipY);
      imageView.postInvalidate();
      flipYButton.setSelected(flipY);
   }

   public void setGraphicBitmapFilter(BitmapEffect filter) {
      filterOverlay.setGraphicBitmapFilter(filter);
   }

   public void setInverted(boolean inverted) {
      filterPanel.setInverted(inverted);
   }

   public void setMode(int mode) {
      filterPanel.setMode(mode);
   }

   public void setOnDrawEnabled(boolean enable) {
      imageView.setOnDrawEnabled(enable);
   }

   public void setOptionButtonClickListener(View.OnClickListener clickListener) {
      optionButton.setOnClickListener(clickListener);
   }

   public void setPathItemList(ArrayList<PathItem> pdf) {
      filterPanel.setPathItemList(pdf);
   }

   public void setRect(Rect rect) {
      filterPanel.setRect(rect);
   }

   public void setShapeObject(ShapeLayer shapeLayer) {
      filterPanel.setShapeObject(shapeLayer);
   }

   /**
    * Returns without showing anything when the overlay holds no filter object. Otherwise it builds
    * property rows for that element in a popup below the button row. Every edit pushes the
    * element's current bitmap into the image view and refreshes the color button's selected state.
    * The image view's redraw loop runs from show until dismiss.
    */
   private void showColorPopup() {
      ImageElement filter = filterOverlay.getFilterObject();
      if(filter == null) {
         return;
      }

      OverflowPopup popupWindow = new OverflowPopup(getContext());
      ElementEditor.DialogHolder dialogHolder = new ElementEditor.DialogHolder(popupWindow);

      ElementEditor.buildPropertyRows(getContext(), dialogHolder, getWidth(),
            true, filter, 0f, 8, new ElementEditor.FilterCallback() {

               @Override
               public void onElementEditedAt(PhotoItem element, int op_element_flags) {
                  // Because the edit changes the element's bitmap, the image view has to be handed
                  // that bitmap again to show the result.
                  imageView.replaceBitmap(filter.getBitmap(), false);
                  imageView.scheduleRedraw();
                  colorButton.setSelected(!filter.getColorFilter().isDefault());
               }

               @Override
               public void onElementEdited(PhotoItem element) {
               }

               @Override
               public void onPickerClosed() {
               }

               @Override
               public void onPickerOpened(ColorPicker2 colorPicker) {
               }
            }, false);

      popupWindow.setShowListener(new OverflowPopup.ShowListener() {
         @Override
         public void onShow(OverflowPopup popupWindow) {
            imageView.startRedrawLoop();
         }
      });
      popupWindow.setDismissListener(new OverflowPopup.DismissListener() {
         @Override
         public void onDismiss(OverflowPopup popupWindow) {
            imageView.stopRedrawLoop();
         }
      });

      popupWindow.showBelow(buttonRow);
   }

   /**
    * Clears the overlay and the image view's bitmap, and detaches the toolbar's shape listeners.
    */
   public void release() {
      filterOverlay.clear();
      imageView.clearBitmap();
      filterPanel.clearShapeListeners();
   }
}

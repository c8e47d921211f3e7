/*
 * Builds a three-row red/green/blue colour editor, each row pairing a step button with a 0..255
 * slider. User drags or button steps end in updateColor, which packs the three sliders into an
 * opaque ARGB int and reports it through notifyChanged. setColor stores an opaque colour, and
 * refresh unpacks its channel bytes back into the sliders. The color field is the state shared
 * between the two directions.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import app.res.LocaleManager;

class RgbPicker extends PickerBase {
    private LSlider redSlider, greenSlider, blueSlider;
    /**
     * Last colour built or set, always with alpha 0xFF. refresh reads its channels.
     */
    private int color;

    public RgbPicker(Context context) {
        super(context);
        setOrientation(VERTICAL);

        // lp0 gives each row full width with an 8dp gap below. lp1 sizes the buttons to their
        // text. lp2 has weight 1, so each slider fills the rest of its row.
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
                lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT),
                lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp0.bottomMargin = LocaleManager.dpToPx(context, 8);
        lp2.weight = 1;

        LinearLayout lly0 = new LinearLayout(context);
        lly0.setOrientation(LinearLayout.HORIZONTAL);
        addView(lly0, lp0);
        LRangeButton btn = new LRangeButton(context);
        btn.setText("R");
        lly0.addView(btn, lp1);
        btn.setOnEventListener(new LRangeButton.OnEventListener() {
            @Override
            public void onPressChanged(boolean longClick) {
                // While the button reports a press the slider tracks, and it stops when the press
                // ends.
                if (longClick) redSlider.startTracking();
                else redSlider.stopTracking();
            }

            @Override
            public void onStep(int offset) {
                // The step moves the slider, then the whole colour is rebuilt from all three
                // sliders.
                redSlider.setProgress(redSlider.getProgress() + offset);
                updateColor();
            }
        });
        redSlider = new LSlider(getContext());
        // One byte per channel, so the value shifts into place in updateColor without scaling.
        redSlider.setRange(0, 255);
        redSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LSlider s, int v, boolean user) {
                // Only callbacks flagged as user changes rebuild the colour.
                if (user) updateColor();
            }

            @Override
            public String formatValue(int v) {
                return v + "";
            }

            @Override
            public void onStartTrackingTouch(LSlider s) {

            }

            @Override
            public void onStopTrackingTouch(LSlider s) {

            }
        });
        lly0.addView(redSlider, lp2);

        LinearLayout lly1 = new LinearLayout(context);
        lly1.setOrientation(LinearLayout.HORIZONTAL);
        addView(lly1, lp0);
        LRangeButton btn1 = new LRangeButton(context);
        btn1.setText("G");
        lly1.addView(btn1, lp1);
        btn1.setOnEventListener(new LRangeButton.OnEventListener() {
            @Override
            public void onPressChanged(boolean longClick) {
                // Same press-to-track handling as the red row, for green.
                if (longClick) greenSlider.startTracking();
                else greenSlider.stopTracking();
            }

            @Override
            public void onStep(int offset) {
                greenSlider.setProgress(greenSlider.getProgress() + offset);
                updateColor();
            }
        });
        greenSlider = new LSlider(getContext());
        greenSlider.setRange(0, 255);
        greenSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LSlider s, int v, boolean user) {
                if (user) updateColor();
            }

            @Override
            public String formatValue(int v) {
                return v + "";
            }

            @Override
            public void onStartTrackingTouch(LSlider s) {

            }

            @Override
            public void onStopTrackingTouch(LSlider s) {

            }
        });
        lly1.addView(greenSlider, lp2);

        LinearLayout lly2 = new LinearLayout(context);
        lly2.setOrientation(LinearLayout.HORIZONTAL);
        addView(lly2, lp0);
        LRangeButton btn2 = new LRangeButton(context);
        btn2.setText("B");
        lly2.addView(btn2, lp1);
        btn2.setOnEventListener(new LRangeButton.OnEventListener() {
            @Override
            public void onPressChanged(boolean longClick) {
                if (longClick) blueSlider.startTracking();
                else blueSlider.stopTracking();
            }

            @Override
            public void onStep(int offset) {
                // After the blue slider steps, the packed colour is recomputed and reported.
                blueSlider.setProgress(blueSlider.getProgress() + offset);
                updateColor();
            }
        });
        blueSlider = new LSlider(getContext());
        blueSlider.setRange(0, 255);
        blueSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged(LSlider s, int v, boolean user) {
                if (user) updateColor();
            }

            @Override
            public String formatValue(int v) {
                return v + "";
            }

            @Override
            public void onStartTrackingTouch(LSlider s) {

            }

            @Override
            public void onStopTrackingTouch(LSlider s) {

            }
        });
        lly2.addView(blueSlider, lp2);

        refresh();
    }

    /**
     * Example: R 255, G 128, B 0 packs to 0xFF000000 | 0xFF0000 | 0x8000 | 0x00 = 0xFFFF8000. The
     * channels are assumed to stay within 0..255 so they don't overlap.
     */
    private void updateColor() {
        color = 0xff_000000 | (redSlider.getProgress() << 16)
                | (greenSlider.getProgress() << 8)
                | blueSlider.getProgress();
        notifyChanged(color);
    }

    @Override
    public void setColor(int color) {
        // Alpha is forced to 0xFF, so transparency in the argument is dropped before the sliders
        // are set.
        this.color = color | 0xff_000000;
        refresh();
    }

    @Override
    public void refresh() {
        // Example: 0xFFFF8000 gives red (color >> 16) & 0xff = 255, green 128 and blue 0. Masking
        // drops the alpha byte and the sign bits from the shift.
        redSlider.setProgress((color >> 16) & 0xff);
        greenSlider.setProgress((color >> 8) & 0xff);
        blueSlider.setProgress(color & 0xff);
    }

    @Override
    public String getName() {
        return "RGB";
    }

    @Override
    public String getTitle() {
        return "RGB";
    }

    @Override
    public Drawable getIcon() {
        return null;
    }
}

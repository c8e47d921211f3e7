/*
 * Builds a three-row hue/saturation/value colour editor, each row holding a step button and a
 * slider. User drags, or steps from a button, end in updateColor, which reads all three controls,
 * converts them to an ARGB colour and reports it through notifyChanged. setColor goes the other
 * way: it stores an opaque colour and refresh splits it back into the three controls. The hsv
 * array is scratch space shared by both directions.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

import app.res.LocaleManager;

class HsvPicker extends PickerBase {
    private HueSlider hueBar;
    private LSlider saturationSlider, valueSlider;
    /**
     * Last colour built or set, kept opaque. It is the source refresh reads from.
     */
    private int color;
    /**
     * Reused by updateColor and refresh so neither allocates. Slot 0 is hue in degrees; slots 1
     * and 2 are fractions from 0 to 1.
     */
    private float[] hsv = new float[3];

    public HsvPicker(Context context) {
        super(context);
        setOrientation(VERTICAL);

        // lp0 gives each row full width with an 8dp gap below. lp1 sizes the buttons to their
        // text. lp2 and lp3 carry weight 1, so the slider takes the rest of the row. Only the hue
        // row (lp2) also gets a 4dp start margin.
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
                lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT),
                lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
                lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp0.bottomMargin = LocaleManager.dpToPx(context,8);
        lp2.weight = 1;
        lp2.setMarginStart(LocaleManager.dpToPx(context,4));
        lp3.weight = 1;

        LinearLayout lly0 = new LinearLayout(context);
        lly0.setOrientation(LinearLayout.HORIZONTAL);
        addView(lly0, lp0);
        LRangeButton btn = new LRangeButton(context);
        btn.setText("H");
        lly0.addView(btn, lp1);
        btn.setOnEventListener(new LRangeButton.OnEventListener() {
            @Override
            public void onPressChanged(boolean h) {

            }

            @Override
            public void onStep(int offset) {
                // setHue clamps to 0..359 and notifies with the user flag false, so the hue
                // listener below ignores it. The colour is therefore rebuilt explicitly here.
                hueBar.setHue(hueBar.getHue() + offset);
                updateColor();
            }
        });
        hueBar = new HueSlider(getContext());
        hueBar.setOnSliderChangeListener(new HueSlider.OnHueChangeListener() {
            @Override
            public void onHueChanged(HueSlider s, int h, boolean user) {
                // Reacts only to touches. Programmatic setHue calls, such as those from refresh,
                // pass false and do not rebuild or re-notify the colour.
                if (user) updateColor();
            }
        });
        lly0.addView(hueBar, lp2);

        LinearLayout lly1 = new LinearLayout(context);
        lly1.setOrientation(LinearLayout.HORIZONTAL);
        addView(lly1, lp0);
        LRangeButton btn1 = new LRangeButton(context);
        btn1.setText("S");
        lly1.addView(btn1, lp1);
        btn1.setOnEventListener(new LRangeButton.OnEventListener() {
            @Override
            public void onPressChanged(boolean h) {
                // While the button reports a press the slider is put into tracking mode, and it
                // leaves that mode when the press ends.
                if (h) saturationSlider.startTracking();
                else saturationSlider.stopTracking();
            }

            @Override
            public void onStep(int offset) {
                saturationSlider.setProgress(saturationSlider.getProgress() + offset);
                updateColor();
            }
        });
        saturationSlider = new LSlider(getContext());
        // Saturation is kept as a percentage. updateColor divides it by 100 and refresh multiplies
        // by 100, so 0..100 maps to 0..1.
        saturationSlider.setRange(0, 100);
        saturationSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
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
        lly1.addView(saturationSlider, lp3);

        LinearLayout lly2 = new LinearLayout(context);
        lly2.setOrientation(LinearLayout.HORIZONTAL);
        addView(lly2, lp0);
        LRangeButton btn2 = new LRangeButton(context);
        btn2.setText("V");
        lly2.addView(btn2, lp1);
        btn2.setOnEventListener(new LRangeButton.OnEventListener() {
            @Override
            public void onPressChanged(boolean h) {
                if (h) valueSlider.startTracking();
                else valueSlider.stopTracking();
            }

            @Override
            public void onStep(int offset) {
                // As with the other rows, the step changes the slider and then the colour is
                // recomputed from all three controls at once.
                valueSlider.setProgress(valueSlider.getProgress() + offset);
                updateColor();
            }
        });
        valueSlider = new LSlider(getContext());
        valueSlider.setRange(0, 100);
        valueSlider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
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
        lly2.addView(valueSlider, lp3);

        //initialize view
        refresh();
    }

    /**
     * Hue is already in degrees. Saturation and value are percentages turned into fractions, for
     * example 50 becomes 0.5.
     */
    private void updateColor() {
        hsv[0] = hueBar.getHue();
        hsv[1] = saturationSlider.getProgress() / 100f;
        hsv[2] = valueSlider.getProgress() / 100f;
        // Example: hue 120, S 100, V 100 gives hsv {120, 1, 1}, which converts to opaque green
        // 0xFF00FF00.
        color = Color.HSVToColor(hsv);
        notifyChanged(color);
    }

    @Override
    public void setColor(int color) {
        // The alpha byte is forced to 0xFF, so any transparency in the argument is dropped.
        this.color = color | 0xff_000000;
        refresh();
    }

    @Override
    public void refresh() {
        // Example: 0xFF808080 gives hue 0 and saturation 0, and sets the value slider to
        // round(0.502*100) = 50. Rounding means the round trip can move the colour slightly.
        Color.colorToHSV(color, hsv);
        hueBar.setHue(Math.round(hsv[0]));
        saturationSlider.setProgress(Math.round(hsv[1] * 100));
        valueSlider.setProgress(Math.round(hsv[2] * 100));
    }

    @Override
    public String getName() {
        return "HSV";
    }

    @Override
    public String getTitle() {
        return "HSV";
    }

    @Override
    public Drawable getIcon() {
        return null;
    }
}

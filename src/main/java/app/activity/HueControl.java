/*
 * Binds a HueSlider to a HueParam. The slider is loaded from the parameter on bind, and each
 * slider change is written back and announced through notifyParametersChanged, but only when the
 * hue actually differs.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.filter.HueParam;
import lib.ui.widget.HueSlider;

class HueControl extends FilterParameterView {

    private HueSlider hueSlider;

    public HueControl(Context context, EffectTabBar layouts) {
        super(context, layouts);

        getButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getFilterParameter() == null) {
                    return;
                }
            }
        });

        hueSlider = new HueSlider(context);
        hueSlider.setTracking(false);
        hueSlider.setOnSliderChangeListener(new HueSlider.OnHueChangeListener() {
            @Override
            public void onHueChanged(HueSlider s, int value, boolean fromUser) {
                applyHue();
            }
        });

        setControlView(hueSlider);
    }

    private void applyHue() {
        HueParam param = (HueParam)getFilterParameter();
        int hue = hueSlider.getHue();

        if(param != null) {
            // Equal values are skipped, so re-setting the slider to the stored hue reports no
            // change.
            if(param.getHue() != hue) {
                param.setHue(hue);

                getParameterView().notifyParametersChanged();
            }
        }
    }

    @Override
    protected void onBind() {
        // Expects a bound HueParam; there is no null check here.
        HueParam param = (HueParam)getFilterParameter();
        hueSlider.setHue(param.getHue());
    }
}

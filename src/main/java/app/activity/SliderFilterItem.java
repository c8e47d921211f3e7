/*
 * Filter-parameter row for a FloatOption that edits the value with an integer LSlider, where
 * progress equals value times the option's scale. For example, scale 100 and value 0.5 give
 * progress 50, and min 0 and max 2 give range 0..200. A value is committed only when a touch ends
 * or a RangeDialog sets one. Both go through applySliderValue, which divides the progress by the
 * scale and notifies only on a change.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.activity.imageoptions.RangeDialog;
import app.filter.FloatOption;
import lib.ui.widget.LSlider;

class SliderFilterItem extends FilterParameterView {
	private final LSlider slider;

	public SliderFilterItem(final Context context, EffectTabBar parameterView) {
		super(context, parameterView);

		getButton().setOnClickListener(new View.OnClickListener() { // show up range-dialog
			@Override
			public void onClick(View v) {
				if (getFilterParameter() == null) return;
				RangeDialog.showRangeDialog(context, getFilterParameter().getTitle(), new RangeDialog.RangeSource() {
					@Override
					public int getDefaultValue() {
						FloatOption param = (FloatOption) getFilterParameter();
						// The default is converted to slider units and rounded: 0.333 at scale 100
						// gives 33.
						return param != null ? Math.round(param.getDefaultValue() * param.getScale()) : 0;
					}

					@Override
					public void setValue(int value) {
						// Progress is set first so that applySliderValue reads the dialog's value.
						slider.setProgress(value);
						applySliderValue();
					}

					@Override
					public int getMax() {
						return slider.getMax();
					}

					@Override
					public int getValue() {
						return slider.getProgress();
					}

					@Override
					public String formatValue(int value) {
						FloatOption param = (FloatOption) getFilterParameter();
						// The slider unit is converted back to the option's value before
						// formatting. With no bound parameter this returns null.
						return param != null ? param.format((float) value / param.getScale()) : null;
					}

					@Override
					public int getMin() {
						return slider.getMin();
					}
				});
			}
		});

		slider = new LSlider(context);
		// The range 0..10000 holds only until onBind applies the parameter's own range.
		slider.setRange(0, 10000);
		slider.setProgress(0);
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public String formatValue(int value) {
				FloatOption param = (FloatOption) getFilterParameter();
				return param != null ? param.format((float) value / param.getScale()) : null;
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) {}

			@Override
			public void onProgressChanged(LSlider slider, int value, boolean fromUser) {
			}

			@Override
			public void onStopTrackingTouch(LSlider slider) {
				applySliderValue();
			}
		});
		setControlView(slider);
	}

	private void applySliderValue() {
		FloatOption param = (FloatOption) getFilterParameter();
		if (param != null) {
			// For example, progress 75 at scale 100 gives 0.75. The exact float comparison below
			// suppresses notification when the value did not change.
			float newVal = (float) slider.getProgress() / param.getScale();
			if (param.getValue() != newVal) {
				param.setValue(newVal);
				getParameterView().notifyParametersChanged();
			}
		}
	}

	@Override
	protected void onBind() {
		FloatOption param = (FloatOption) getFilterParameter();
		// This has no null check: a bound FloatOption is required here.
		int scale = param.getScale();
		slider.setRange(Math.round(param.getMin() * scale), Math.round(param.getMax() * scale));
		slider.setProgress(Math.round(param.getValue() * scale));
	}
}

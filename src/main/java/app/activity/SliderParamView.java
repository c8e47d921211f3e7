/*
 * Edits an integer filter parameter through a slider, and through a range dialog opened by the
 * view's button. onBind loads the parameter's bounds and value into the slider. The slider is the
 * single holder of the edited value: a value is written back to the IntParam, and the parameter
 * view notified, only when a drag ends or the dialog sets a value, and only if it differs from the
 * current value.
 */
package app.activity;

import android.content.Context;
import android.view.View;

import app.activity.imageoptions.RangeDialog;
import app.filter.IntParam;
import lib.ui.widget.LSlider;

class SliderParamView extends FilterParameterView {

	private final LSlider slider;

	public SliderParamView(final Context context, EffectTabBar effectTabBar) {
		super(context, effectTabBar);
		getButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button does nothing while no parameter is bound.
				if (getFilterParameter() == null) {
					return;
				}

				RangeDialog.showRangeDialog(context, getFilterParameter().getTitle(), new RangeDialog.RangeSource() {
					@Override
					public int getDefaultValue() {
						// Each callback re-reads the bound parameter, so the dialog follows
						// whatever is bound at the time; with none, the default is 0.
						IntParam param = (IntParam) getFilterParameter();
						return param != null ? param.getDefaultValue() : 0;
					}

					@Override
					public void setValue(int value) {
						// A value from the dialog goes through the slider first, then is applied
						// the same way as a finished drag.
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
						IntParam param = (IntParam) getFilterParameter();
						return param != null ? param.getValueText(value) : null;
					}

					@Override
					public int getMin() {
						return slider.getMin();
					}
				});
			}
		});

		this.slider = new LSlider(context);
		// Placeholder range and value until onBind supplies the parameter's own.
		slider.setRange(0, 100);
		slider.setProgress(0);
		slider.setOnSliderChangeListener(new LSlider.OnSliderChangeListener() {
			@Override
			public String formatValue(int progress) {
				IntParam param = (IntParam) getFilterParameter();
				return param != null ? param.getValueText(progress) : null;
			}

			@Override
			public void onStartTrackingTouch(LSlider slider) {
			}

			// Progress during a drag is not applied; the value is committed only in
			// onStopTrackingTouch.
			@Override
			public void onProgressChanged(LSlider slider, int progress, boolean bByUser) {
			}

			@Override
			public void onStopTrackingTouch(LSlider slider) {
				applySliderValue();
			}

		});

		setControlView(slider);
	}

	/**
	 * Skips the write and the notification when the slider already matches the parameter, so
	 * repeated commits of the same value cause no redundant change events.
	 */
	private void applySliderValue() {
		IntParam param = (IntParam) getFilterParameter();
		int progress = slider.getProgress();
		if (param != null && param.getValue() != progress) {
			param.setValue(progress);
			getParameterView().notifyParametersChanged();
		}
	}

	@Override
	protected void onBind() {
		IntParam param = (IntParam) getFilterParameter();
		if (param.hasCenter()) {
			slider.setRangeWithDefault(param.getMin(), param.getCenter(), param.getMax());
		} else {
			slider.setRange(param.getMin(), param.getMax());
		}
		slider.setProgress(param.getValue());
	}

}

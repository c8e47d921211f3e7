/*
 * Filter-parameter row for a ColorParam that shows a color swatch and opens color editing from
 * either the row button or the swatch. The mode is cached in onBind from the bound parameter. In
 * inline mode, a click asks the parameter view for in-frame controls, and onValueSelected writes
 * the color straight into the parameter. Otherwise a click builds a ColorPicker3 dialog whose
 * setColor updates the parameter, and onValueSelected only forwards colors to that open dialog.
 * onUnbind closes any open dialog and turns the in-frame state off.
 */
package app.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.filter.ColorParam;
import lib.ui.widget.ColorPicker2;
import lib.ui.widget.ColorPicker3;
import lib.ui.widget.LColorCodeView;

class ColorFilterItem extends FilterParameterView {
	private LColorCodeView colorCodeView;
	/**
	 * Copied from the bound parameter in onBind. Both the click listener and onValueSelected
	 * branch on it.
	 */
	private boolean inlineEditing;
	private boolean showAlpha;
	/**
	 * Non-null only while the picker dialog is showing. It is set in onShow and cleared on dismiss
	 * or unbind.
	 */
	private ColorPicker2 colorPickerDialog;

	public ColorFilterItem(final Context context, EffectTabBar parameterView) {
		super(context, parameterView);

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inlineEditing) {
					getParameterView().notifyStateChanged(true, showAlpha);
				} else {
					ColorPicker3 dialogBuilder = new ColorPicker3() {
						@Override
						public int getColor() {
							return ((ColorParam) getFilterParameter()).getColor();
						}

						@Override
						public void onShow() {
							super.onShow();
							// use in-frame controls
							getParameterView().notifyStateChanged(true, showAlpha);
							colorPickerDialog = this;
						}

						@Override
						public void onDismiss() {
							colorPickerDialog = null;
							super.onDismiss();
						}

						@Override
						public void setColor(int value) {
							ColorParam param = (ColorParam) getFilterParameter();
							if (param != null) {
								// Equal colors are skipped, so the swatch and listeners are
								// touched only on a real change.
								if (value != param.getColor()) {
									param.setColor(value);
									colorCodeView.setColor(value);
									getParameterView().notifyParametersChanged();							
								}
							}
						}
					};

					ColorParam param = (ColorParam) getFilterParameter();
					// With no bound parameter the click does nothing, and the already built dialog
					// is never shown.
					if (param == null)
						return;
					dialogBuilder.setTitle(param.getTitle());
					dialogBuilder.setDropperEnabled(getColorPickerEnabled() && param.isDropperEnabled());
					dialogBuilder.setAlphaEnabled(param.isAlphaEnabled());
					dialogBuilder.createView(context);
				}
			}
		};

		getButton().setOnClickListener(clickListener);

		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		colorCodeView = new LColorCodeView(context);
		colorCodeView.setOnClickListener(clickListener);
		// -2 and -1 are WRAP_CONTENT width and MATCH_PARENT height.
		layout.addView(colorCodeView, new LinearLayout.LayoutParams(-2, -1));
		setControlView(layout);
	}

	@Override
	protected void onBind() {
		// Unlike the click path, this has no null check: a bound ColorParam is required here.
		ColorParam filterParameter = (ColorParam) getFilterParameter();
		colorCodeView.setColor(filterParameter.getColor());
		inlineEditing = filterParameter.isInlineEditing();
		showAlpha = filterParameter.isInlineAlphaEnabled();
	}

	@Override
	protected void onUnbind() {
		if (colorPickerDialog != null) {
			colorPickerDialog.dismiss();
			colorPickerDialog = null;
		}
		// Always switches the in-frame state off, even if inline editing was never active.
		getParameterView().notifyStateChanged(false, false);
	}

	@Override
	public void onValueSelected(int color) {
		if (inlineEditing) {
			ColorParam param = (ColorParam) getFilterParameter();
			if (param != null) {
				param.setColor(color);
				colorCodeView.setColor(color);
				getParameterView().notifyParametersChanged();
			}
		} else {
			if (colorPickerDialog != null)
				colorPickerDialog.setPickerColor(color);
		}
	}
}

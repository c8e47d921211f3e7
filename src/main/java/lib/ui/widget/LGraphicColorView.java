/*
 * Holds a private ColorValue, draws it in a ColorCodeBar, and opens at most one picker at a time,
 * which it tracks in openPicker. Edits from a picker are written into the value, then changed()
 * redraws the bar and sends the listener a fresh copy. openEditor always dismisses the previous
 * picker before it creates a new one.
 */
package lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import app.drawing.ColorValue;
import app.res.LocaleManager;

/**
 * Button showing a colour or a gradient (ColorValue) with a label. A click edits the value: a
 * solid colour in ColorPicker3, a gradient in GradientPicker; a long click switches between the
 * two. While the open picker steps aside for the host's eyedropper the listener gets
 * onPickerOpened, and the host passes picked colours back through setPickerColor; onPickerClosed
 * follows when the picker returns.
 */
public class LGraphicColorView extends LinearLayout implements ColorPicker2 {

	public interface OnEventListener {
		void onPickerOpened(LGraphicColorView view);

		void onPickerClosed(LGraphicColorView view);

		void onColorChanged(LGraphicColorView view, ColorValue color);
	}

	private final ColorCodeBar colorBar;
	private final TextView textView;
	/**
	 * Owned by this view. setColor copies into it and getColor copies out of it, so callers never
	 * hold this instance.
	 */
	private final ColorValue value = new ColorValue();
	private boolean pickerEnabled = false;
	private OnEventListener listener;
	/**
	 * The picker that is open now, or null. dismiss clears it, and so does the solid picker's
	 * onDismiss when it is still the current one.
	 */
	private ColorPicker2 openPicker;

	public LGraphicColorView(Context context) {
		this(context, null);
	}

	public LGraphicColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		setFocusable(true);
		setBackgroundResource(R.drawable.widget_button_bg_borderless);
		int pad = LocaleManager.dpToPx(context, 4);
		setPadding(pad, pad, pad, pad);

		textView = ViewUtils.newStartAlignedTextView(context);
		textView.setSingleLine(true);
		textView.setDuplicateParentStateEnabled(true);
		textView.setPaddingRelative(0, 0, pad, 0);
		textView.setVisibility(GONE);
		addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		colorBar = new ColorCodeBar(context);
		colorBar.setDuplicateParentStateEnabled(true);
		addView(colorBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		updateBar();

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A solid value opens the colour picker and a gradient opens the gradient picker.
				// The long click below does the opposite.
				openEditor(!value.isSolid());
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				openEditor(value.isSolid());
				return true;
			}
		});
	}

	/**
	 * Shows a copy of the value.
	 */
	public void setColor(ColorValue color) {
		// A null argument leaves the value as it is, but the bar is still redrawn.
		if (color != null) {
			value.copyFrom(color);
		}
		updateBar();
	}

	/**
	 * A copy of the current value.
	 */
	public ColorValue getColor() {
		ColorValue copy = new ColorValue();
		copy.copyFrom(value);
		return copy;
	}

	public void setText(CharSequence text) {
		textView.setText(text);
		textView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
	}

	/**
	 * Enables the eyedropper of the pickers this view opens.
	 */
	public void setPickerEnabled(boolean enabled) {
		this.pickerEnabled = enabled;
	}

	public void setOnEventListener(OnEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		colorBar.setAlpha(enabled ? 1f : 0.4f);
		textView.setEnabled(enabled);
	}

	private void updateBar() {
		// The gradient is passed only when the value is not solid. The main colour is passed
		// either way.
		colorBar.setColorAndGradient(value.getColor(), value.isSolid() ? null : value);
	}

	private void changed() {
		updateBar();
		if (listener != null) {
			// A throwing listener is caught, so the caller still finishes. For example,
			// ColorPicker3's OK handler dismisses its dialog after setColor returns.
			try {
				listener.onColorChanged(this, getColor());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void pickerOpened() {
		if (listener != null) {
			listener.onPickerOpened(this);
		}
	}

	private void pickerClosed() {
		if (listener != null) {
			listener.onPickerClosed(this);
		}
	}

	private void openEditor(boolean gradient) {
		// Closes any earlier picker first, so only one picker is open at a time.
		dismiss();
		final Context context = getContext();
		if (!gradient) {
			ColorPicker3 picker = new ColorPicker3() {
				@Override
				public int getColor() {
					return value.getColor();
				}

				@Override
				public void setColor(int color) {
					// The stored angle is read before setColor and written back after it, so the
					// angle stays the same across the change.
					int angle = value.getAngle();
					value.setColor(color);
					value.setAngle(angle);
					changed();
				}

				@Override
				public void hideDialog() {
					// Order matters: the dialog hides first, then the listener hears
					// onPickerOpened. showDialog below reports onPickerClosed before the dialog
					// shows again.
					super.hideDialog();
					pickerOpened();
				}

				@Override
				public void showDialog() {
					pickerClosed();
					super.showDialog();
				}

				@Override
				public void onDismiss() {
					// The field is cleared only if it still points here. A later openEditor may
					// already have stored a newer picker, and this dismiss callback must not clear
					// it.
					if (openPicker == this) {
						openPicker = null;
					}
					super.onDismiss();
				}
			};
			CharSequence label = textView.getText();
			// An empty label gives a null title.
			picker.setTitle(label != null && label.length() > 0 ? label.toString() : null);
			picker.setAlphaEnabled(true);
			picker.setDropperEnabled(pickerEnabled);
			// Stored before createView, which shows the dialog, so eyedropper colours sent through
			// setPickerColor reach this picker.
			openPicker = picker;
			picker.createView(context);
		} else {
			GradientPicker picker = new GradientPicker(context) {
				@Override
				public void replaceStops(int[] colors, float[] positions) {
					int angle = value.getAngle();
					value.setStops(colors, positions);
					value.setAngle(angle);
					changed();
				}

				@Override
				public void hideDialog() {
					super.hideDialog();
					pickerOpened();
				}

				@Override
				public void showDialog() {
					pickerClosed();
					super.showDialog();
				}
			};
			picker.setUseAlpha(pickerEnabled);
			picker.setCloseOnPick(true);
			int[] colors = value.getColors();
			float[] positions = value.getPositions();
			// A solid colour c turns into the stops [c, 0xffffffff] at the positions [0, 1].
			if (value.isSolid()) {
				// Start a new gradient from the solid colour to white.
				colors = new int[]{value.getColor(), 0xffffffff};
				positions = new float[]{0f, 1f};
			}
			picker.setStops(colors, positions);
			openPicker = picker;
			picker.buildContent(context);
		}
	}

	/**
	 * A colour from the host's eyedropper, passed on to the open picker.
	 */
	@Override
	public void setPickerColor(int color) {
		// When no picker is open, the colour is dropped.
		if (openPicker != null) {
			openPicker.setPickerColor(color);
		}
	}

	@Override
	public void dismiss() {
		// The field is cleared before the picker's dismiss runs. Callbacks during that dismiss
		// then see null, and a second call does nothing.
		ColorPicker2 picker = openPicker;
		openPicker = null;
		if (picker != null) {
			picker.dismiss();
		}
	}
}

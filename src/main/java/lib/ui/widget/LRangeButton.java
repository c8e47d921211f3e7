package lib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.guru.rummy.R;

import app.activity.imageoptions.RangeDialog;
import app.res.LocaleManager;

/**
 * Label button of a slider, with − / + zones at its two ends. Holding a zone steps the bound
 * slider (as a user change between startTracking and stopTracking) and repeats while held; an
 * unbound button only reports the steps to its listener. A click on the label opens the
 * exact-value RangeDialog for the bound slider.
 */
public class LRangeButton extends AppCompatButton {

	public interface OnEventListener {
		/**
		 * A − / + zone was pressed (true) or released (false).
		 */
		void onPressChanged(boolean held);

		/**
		 * One step: -1 or +1 times the slider's step.
		 */
		void onStep(int offset);
	}

	private static final int REPEAT_DELAY = 500;
	private static final int REPEAT_INTERVAL = 100;

	private LSlider slider;
	private OnEventListener eventListener;
	private boolean incDecAlwaysVisible = false;
	private boolean incDecShown = false;
	private int heldDirection = 0;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Drawable minusDrawable;
	private final Drawable plusDrawable;

	private final Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			if (heldDirection != 0) {
				step(heldDirection);
				handler.postDelayed(this, REPEAT_INTERVAL);
			}
		}
	};

	public LRangeButton(Context context) {
		this(context, (AttributeSet) null);
	}

	public LRangeButton(LSlider slider, Context context) {
		this(context, (AttributeSet) null);
		setSlider(slider);
	}

	public LRangeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		minusDrawable = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_minus);
		plusDrawable = LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_plus);
		setBackgroundResource(R.drawable.widget_button_bg_borderless);
		setAllCaps(false);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openRangeDialog();
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press on the label reveals the − / + zones of a bound slider.
				setIncDecShown(!incDecShown);
				return true;
			}
		});
		updateIncDec();
	}

	public void setSlider(LSlider slider) {
		this.slider = slider;
		updateIncDec();
	}

	public LSlider getSlider() {
		return slider;
	}

	public void setOnEventListener(OnEventListener listener) {
		this.eventListener = listener;
	}

	/**
	 * Keeps the − / + zones shown at all times instead of only after a long press.
	 */
	public void setIncDecAlwaysVisible(boolean visible) {
		this.incDecAlwaysVisible = visible;
		updateIncDec();
	}

	private void setIncDecShown(boolean shown) {
		incDecShown = shown;
		updateIncDec();
	}

	/**
	 * A button without a slider has nothing to open, so its zones are always active.
	 */
	private boolean isIncDecActive() {
		return incDecAlwaysVisible || incDecShown || slider == null;
	}

	private void updateIncDec() {
		if (isIncDecActive()) {
			setCompoundDrawablesRelativeWithIntrinsicBounds(minusDrawable, null, plusDrawable, null);
		} else {
			setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
		}
	}

	/**
	 * Which zone x falls in: -1 for −, +1 for +, 0 for the label. Each zone is the end third of
	 * the button, mirrored in right-to-left layouts.
	 */
	private int zoneAt(float x) {
		if (!isIncDecActive()) {
			return 0;
		}
		int w = getWidth();
		int zone = 0;
		if (x < w / 3f) {
			zone = -1;
		} else if (x > w * 2f / 3f) {
			zone = 1;
		}
		if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
			zone = -zone;
		}
		return zone;
	}

	/**
	 * One step of the given direction: moves the bound slider by its step (a user change) and
	 * reports the offset to the listener.
	 */
	public void step(int direction) {
		int offset = direction;
		if (slider != null) {
			offset = direction * slider.getStep();
			slider.setProgressFromUser(slider.getProgress() + offset);
		}
		if (eventListener != null) {
			try {
				eventListener.onStep(offset);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setHeld(int direction) {
		if (direction != 0 && heldDirection == 0) {
			heldDirection = direction;
			setPressed(true);
			if (slider != null) {
				slider.startTracking();
			}
			if (eventListener != null) {
				eventListener.onPressChanged(true);
			}
			step(direction);
			handler.postDelayed(repeatRunnable, REPEAT_DELAY);
		} else if (direction == 0 && heldDirection != 0) {
			heldDirection = 0;
			handler.removeCallbacks(repeatRunnable);
			setPressed(false);
			if (eventListener != null) {
				eventListener.onPressChanged(false);
			}
			if (slider != null) {
				slider.stopTracking();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				int zone = zoneAt(event.getX());
				if (zone != 0) {
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					setHeld(zone);
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
				if (heldDirection != 0) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (heldDirection != 0) {
					setHeld(0);
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}
					return true;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDetachedFromWindow() {
		setHeld(0);
		super.onDetachedFromWindow();
	}

	/**
	 * Opens the exact-value dialog for the bound slider; its value comes back as a user change.
	 */
	private void openRangeDialog() {
		final LSlider s = slider;
		if (s == null) {
			return;
		}
		CharSequence label = getText();
		RangeDialog.showRangeDialog(getContext(), label != null ? label.toString() : null, new RangeDialog.RangeSource() {
			@Override
			public int getMin() {
				return s.getMin();
			}

			@Override
			public int getMax() {
				return s.getMax();
			}

			@Override
			public int getDefaultValue() {
				return s.getDefaultValue();
			}

			@Override
			public void setValue(int val) {
				s.startTracking();
				s.setProgressFromUser(val);
				s.stopTracking();
			}

			@Override
			public int getValue() {
				return s.getProgress();
			}

			@Override
			public String formatValue(int val) {
				return s.formatValue(val);
			}
		});
	}
}

/*
 * Maps an integer in [min, max] onto a horizontal track and back. Touches turn an x position into
 * a step-snapped value through xToValue and report it through updateProgress. onDraw paints the
 * track, a filled segment from the default value to the progress, the thumb, and a value label
 * while tracking. The tracking flag is shared by touch handling, the public
 * startTracking/stopTracking pair (for held ± buttons) and drawing. Range changes clamp the
 * current progress and the default value into the new bounds.
 */
package lib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.guru.rummy.R;

import app.res.LocaleManager;

/**
 * Horizontal integer slider over [min, max] with an optional value label. User drags and ± steps
 * report fromUser=true; setProgress reports fromUser=false.
 */
public class LSlider extends View {

	/**
	 * Callbacks for the slider; onProgressChanged also runs for programmatic changes, with
	 * fromUser false.
	 */
	public interface OnSliderChangeListener {
		void onStartTrackingTouch(LSlider slider);

		void onStopTrackingTouch(LSlider slider);

		void onProgressChanged(LSlider slider, int progress, boolean fromUser);

		/**
		 * Label for a value; null shows the plain number.
		 */
		String formatValue(int value);
	}

	private int min = 0;
	private int max = 100;
	/**
	 * Anchor of the filled segment; onDraw fills between this value and the progress.
	 */
	private int defaultValue = 0;
	/**
	 * Every setter passes through clamp, so this stays within [min, max].
	 */
	private int progress = 0;
	/**
	 * 0 means a step of 1, as getStep resolves it.
	 */
	private int stepBase = 0;
	private boolean labelEnabled = true;
	private int labelGravity = Gravity.TOP;
	/**
	 * True between startTracking and stopTracking; while set, the thumb is enlarged and the label
	 * is drawn.
	 */
	private boolean tracking = false;
	private OnSliderChangeListener listener;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixel sizes are converted from dp and sp once, in the constructor.
	 */
	private final int thumbRadius;
	private final int trackHeight;
	private final int defaultHeight;

	public LSlider(Context context) {
		this(context, null);
	}

	public LSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The theme accent colors the active segment, thumb and label, while the track is a
		// translucent gray.
		int accent = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent);
		activePaint.setColor(accent);
		thumbPaint.setColor(accent);
		trackPaint.setColor(0x60808080);
		textPaint.setColor(accent);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(LocaleManager.spToPx(context, 12));
		thumbRadius = LocaleManager.dpToPx(context, 8);
		trackHeight = LocaleManager.dpToPx(context, 3);
		defaultHeight = LocaleManager.dpToPx(context, 48);
		setFocusable(true);
	}

	public void setOnSliderChangeListener(OnSliderChangeListener listener) {
		this.listener = listener;
		// Redraws because the label text comes from the listener's formatValue.
		invalidate();
	}

	/**
	 * Sets the range; the default value is the minimum (or 0 when inside the range). The current
	 * progress is clamped into the new range.
	 */
	public void setRange(int min, int max) {
		// Examples: setRange(-10, 10) gives default 0, setRange(5, 20) gives default 5, and
		// setRange(-20, -5) gives default -20.
		setRangeWithDefault(min, (min <= 0 && 0 <= max) ? 0 : min, max);
	}

	public void setRangeWithDefault(int min, int defaultValue, int max) {
		// Reversed bounds are swapped, so setRangeWithDefault(10, 3, 0) yields min 0, default 3,
		// max 10.
		if (max < min) {
			int t = max;
			max = min;
			min = t;
		}
		this.min = min;
		this.max = max;
		// The new min and max must be stored first, because clamp reads those fields.
		this.defaultValue = clamp(defaultValue);
		this.progress = clamp(progress);
		invalidate();
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public int getDefaultValue() {
		return defaultValue;
	}

	/**
	 * The step of user moves and ± buttons; 0 means 1.
	 */
	public void setStepBase(int stepBase) {
		// Negative steps are treated as 0, which means a step of 1.
		this.stepBase = Math.max(0, stepBase);
	}

	public int getStep() {
		return stepBase > 0 ? stepBase : 1;
	}

	public void setLabelEnabled(boolean enabled) {
		this.labelEnabled = enabled;
		invalidate();
	}

	/**
	 * Where the value label is drawn: Gravity.TOP over the thumb, with CENTER_HORIZONTAL at the
	 * middle of the track; BOTTOM puts it under the track.
	 */
	public void setLabelGravity(int gravity) {
		this.labelGravity = gravity;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Sets the value (clamped) and reports it to the listener with fromUser false.
	 */
	public void setProgress(int value) {
		updateProgress(value, false);
	}

	/**
	 * Applies a value as a user change (drag, ± step, exact-value dialog).
	 */
	void setProgressFromUser(int value) {
		updateProgress(value, true);
	}

	/**
	 * Clamps, redraws, then notifies. A listener exception is printed rather than thrown, so the
	 * new progress stands either way. This notifies even when the value is unchanged; only moveTo
	 * filters repeats.
	 */
	private void updateProgress(int value, boolean fromUser) {
		progress = clamp(value);
		invalidate();
		if (listener != null) {
			try {
				listener.onProgressChanged(this, progress, fromUser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Begins a user interaction (e.g. a held ± button): the listener's start callback runs once.
	 */
	public void startTracking() {
		// The guard makes repeated calls fire onStartTrackingTouch only once; stopTracking mirrors
		// it.
		if (tracking) {
			return;
		}
		tracking = true;
		invalidate();
		if (listener != null) {
			listener.onStartTrackingTouch(this);
		}
	}

	public void stopTracking() {
		if (!tracking) {
			return;
		}
		tracking = false;
		invalidate();
		if (listener != null) {
			listener.onStopTrackingTouch(this);
		}
	}

	public boolean isTracking() {
		return tracking;
	}

	/**
	 * The label text of a value: the listener's formatValue, or the number when it gives null.
	 */
	public String formatValue(int value) {
		String text = null;
		if (listener != null) {
			try {
				text = listener.formatValue(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Falls back to the plain number when there is no listener, when it returns null, or when
		// it throws.
		return text != null ? text : ("" + value);
	}

	private int clamp(int value) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The track is inset by the thumb radius so the thumb at either end stays inside the padding.
	 */
	private int trackLeft() {
		return getPaddingLeft() + thumbRadius;
	}

	private int trackRight() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	/**
	 * Example: min 0, max 100, left 16, right 216 and value 25 give f 0.25 and x 66; in RTL, f
	 * becomes 0.75 and x 166. When max equals min, f is 0, which puts the thumb at the left end
	 * (the right end in RTL).
	 */
	private float valueToX(int value) {
		int left = trackLeft();
		int right = trackRight();
		float f = (max > min) ? (value - min) / (float) (max - min) : 0f;
		if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
			f = 1f - f;
		}
		return left + f * (right - left);
	}

	/**
	 * Inverse of valueToX. The fraction is clamped, so touches past either end map to min or max.
	 */
	private int xToValue(float x) {
		int left = trackLeft();
		int right = trackRight();
		float f = (right > left) ? (x - left) / (right - left) : 0f;
		f = Math.max(0f, Math.min(1f, f));
		if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
			f = 1f - f;
		}
		int value = min + Math.round(f * (max - min));
		int step = getStep();
		// Inner values snap to the nearest multiple of step, while min and max stay reachable.
		// Example: min 0, max 100, step 10, f 0.34 gives 34, then 30.
		if (step > 1 && value != min && value != max) {
			value = Math.round(value / (float) step) * step;
		}
		return clamp(value);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Defaults to 160dp wide and at least 48dp tall, resolved against the measure specs.
		int w = ViewUtils.resolveMeasuredSize(LocaleManager.dpToPx(getContext(), 160), widthMeasureSpec);
		int h = ViewUtils.resolveMeasuredSize(Math.max(defaultHeight, getSuggestedMinimumHeight()), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The vertical center of the padded content area.
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float half = trackHeight / 2f;
		float left = trackLeft();
		float right = trackRight();
		canvas.drawRect(left, cy - half, right, cy + half, trackPaint);

		float from = valueToX(clamp(defaultValue));
		float to = valueToX(progress);
		// Filling between the default and the progress works on either side of the anchor and in
		// RTL. Example: range -10..10 with default 0 fills outward from the middle. A disabled
		// slider is painted in the track color.
		canvas.drawRect(Math.min(from, to), cy - half, Math.max(from, to), cy + half, isEnabled() ? activePaint : trackPaint);
		// The thumb grows by 25% while tracking.
		canvas.drawCircle(to, cy, tracking ? thumbRadius * 1.25f : thumbRadius, isEnabled() ? thumbPaint : trackPaint);

		if (labelEnabled && tracking) {
			// CENTER_HORIZONTAL places the label at the track's middle, otherwise it sits over the
			// thumb. For BOTTOM, subtracting the negative ascent moves the baseline down by the
			// text height below the thumb.
			float lx = ((labelGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) ? (left + right) / 2f : to;
			float ly = ((labelGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
					? cy + thumbRadius * 1.5f - textPaint.ascent()
					: cy - thumbRadius * 1.5f;
			canvas.drawText(formatValue(progress), lx, ly, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled slider does not consume touches.
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keeps scrolling parents from intercepting the horizontal drag.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				setPressed(true);
				startTracking();
				moveTo(event.getX());
				return true;
			case MotionEvent.ACTION_MOVE:
				if (tracking) {
					moveTo(event.getX());
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// UP applies the final position; CANCEL keeps the last value reached.
				if (tracking && event.getActionMasked() == MotionEvent.ACTION_UP) {
					moveTo(event.getX());
				}
				setPressed(false);
				stopTracking();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
				return true;
		}
		return false;
	}

	/**
	 * Reports only when the snapped value actually changes.
	 */
	private void moveTo(float x) {
		int value = xToValue(x);
		if (value != progress) {
			setProgressFromUser(value);
		}
	}
}

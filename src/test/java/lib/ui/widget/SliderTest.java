/*
 * Tests LSlider and LRangeButton using laid-out views and synthetic touches. Log turns each
 * listener call into a string, so a whole call sequence can be checked with one string compare.
 * layout fixes a view at the given width and 100 px high, and touch sends a single event at
 * mid-height, so only x chooses the spot.
 */
package lib.ui.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {

	/** Records the listener calls as text. */
	private static class Log implements LSlider.OnSliderChangeListener {
		final List<String> events = new ArrayList<>();

		@Override
		public void onStartTrackingTouch(LSlider slider) {
			events.add("start");
		}

		@Override
		public void onStopTrackingTouch(LSlider slider) {
			events.add("stop");
		}

		@Override
		public void onProgressChanged(LSlider slider, int progress, boolean fromUser) {
			// A "u" suffix marks a change with fromUser set, so "55u" is a user change to 55.
			events.add(progress + (fromUser ? "u" : ""));
		}

		@Override
		public String formatValue(int value) {
			// With null returned here, slider.formatValue(-10) still gives "-10".
			return null;
		}
	}

	private static void layout(View v, int width) {
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, width, 100);
	}

	private static void touch(View v, int action, float x) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, 50, 0);
		v.dispatchTouchEvent(e);
		// Each event obtained is recycled after it is dispatched.
		e.recycle();
	}

	/** Values clamp to the range; setProgress reports a program change, a drag reports user changes between start and stop. */
	@Test
	public void sliderClampsAndReportsProgramAndUserChanges() {
		Context context = RuntimeEnvironment.getApplication();
		LSlider slider = new LSlider(context);
		Log log = new Log();
		slider.setOnSliderChangeListener(log);
		slider.setRange(-10, 10);
		// 25 is above the max of 10, so the progress clamps to 10 and the listener logs "10" with
		// no "u", as a program change.
		slider.setProgress(25);
		assertEquals(10, slider.getProgress());
		assertEquals(-10, slider.getMin());
		assertEquals(10, slider.getMax());

		layout(slider, 400);
		// x = 0 is the left end of the 400-wide slider, which maps to the minimum of -10; the down
		// starts tracking and the up stops it.
		touch(slider, MotionEvent.ACTION_DOWN, 0);
		touch(slider, MotionEvent.ACTION_UP, 0);
		assertEquals(-10, slider.getProgress());
		assertEquals("[10, start, -10u, stop]", log.events.toString());
		assertEquals("-10", slider.formatValue(-10));
	}

	/** A held + zone steps the bound slider by its step as a user change, once at once and again while held. */
	@Test
	public void rangeButtonStepsItsSlider() {
		Context context = RuntimeEnvironment.getApplication();
		LSlider slider = new LSlider(context);
		slider.setRangeWithDefault(0, 50, 100);
		slider.setProgress(50);
		slider.setStepBase(5);
		Log log = new Log();
		// Set after setProgress(50), so that change does not appear in the log.
		slider.setOnSliderChangeListener(log);
		LRangeButton button = new LRangeButton(slider, context);
		button.setIncDecAlwaysVisible(true);
		layout(button, 300);

		// x = 290 of 300 is in the + zone at the right end: one step of 5 happens at once, from 50
		// to 55.
		touch(button, MotionEvent.ACTION_DOWN, 290);
		assertEquals(55, slider.getProgress());
		// Holding for 600 ms on the main looper lets the repeat fire twice more, giving 60 and
		// then 65.
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(button, MotionEvent.ACTION_UP, 290);
		int held = slider.getProgress();
		assertEquals(65, held);
		assertEquals("[start, 55u, 60u, 65u, stop]", log.events.toString());

		// x = 10 is in the - zone on the left; a quick press steps once, from 65 to 60.
		touch(button, MotionEvent.ACTION_DOWN, 10);
		touch(button, MotionEvent.ACTION_UP, 10);
		assertEquals(60, slider.getProgress());
	}

	/** Without a slider the button only reports its steps and presses. */
	@Test
	public void unboundRangeButtonReportsSteps() {
		final List<String> events = new ArrayList<>();
		LRangeButton button = new LRangeButton(RuntimeEnvironment.getApplication());
		button.setOnEventListener(new LRangeButton.OnEventListener() {
			@Override
			public void onPressChanged(boolean held) {
				events.add(held ? "down" : "up");
			}

			@Override
			public void onStep(int offset) {
				events.add("" + offset);
			}
		});
		layout(button, 300);
		// With no bound slider, the left zone reports offset -1 between the down and up press
		// events.
		touch(button, MotionEvent.ACTION_DOWN, 10);
		touch(button, MotionEvent.ACTION_UP, 10);
		assertEquals("[down, -1, up]", events.toString());
	}
}

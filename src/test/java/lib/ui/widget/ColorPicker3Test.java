/*
 * Tests ColorPicker3's dialog inside an activity. picker() builds a picker with a fixed start
 * colour that records the colour set on OK and whether it was closed. One test hides the dialog,
 * brings it back by setting a colour through ColorPicker2's setPickerColor, and presses OK; the
 * other taps the rim of the hue wheel and presses OK. ShadowLooper.idleMainLooper runs pending
 * main-thread work after each click, before the results are read.
 */
package lib.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.guru.rummy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColorPicker3Test {

	/** The eyedropper round trip (hide, host colour, back) ends with OK returning that colour, opaque when alpha is off. */
	@Test
	public void pickerReturnsTheChosenColourOnOk() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] result = {0};
		final boolean[] closed = {false};
		ColorPicker3 picker = picker(result, closed);
		picker.setDropperEnabled(true);
		picker.createView(activity);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The picker starts at the colour getColor returns.
		assertEquals(0xff112233, picker.getPickerColor());

		picker.hideDialog();
		assertFalse(shown.isShowing());
		ColorPicker2 host = picker;
		// Called through the ColorPicker2 type, and this reopens the hidden dialog; the 0x80 alpha
		// is dropped on OK because alpha is not enabled, giving 0xff00ff00.
		host.setPickerColor(0x8000ff00);
		assertTrue(shown.isShowing());

		shown.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0xff00ff00, result[0]);
		assertTrue(closed[0]);
	}

	/** A touch on the wheel's rim (where the indicator stops) picks the fully saturated hue. */
	@Test
	public void wheelRimGivesTheFullySaturatedColour() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final int[] result = {0};
		ColorPicker3 picker = picker(result, new boolean[1]);
		picker.createView(activity);
		Dialog shown = ShadowDialog.getLatestDialog();
		// Runs pending main-thread work before the wheel's size is read.
		ShadowLooper.idleMainLooper();
		View wheel = find(shown.getWindow().getDecorView(), "HueWheel");
		// The wheel is drawn once into a throwaway bitmap before it is touched.
		wheel.draw(new Canvas(Bitmap.createBitmap(wheel.getWidth(), wheel.getHeight(), Bitmap.Config.ARGB_8888)));
		int padding = Math.round(10 * activity.getResources().getDisplayMetrics().density);
		// The radius from the centre to the rim: half the smaller side, less 10 dp of padding.
		float rim = Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - padding;
		// Touches straight to the right of the centre at the rim, angle 0, where the hue is 0.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f + rim, wheel.getHeight() / 2f, 0);
		wheel.dispatchTouchEvent(touch);
		shown.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0xff330000, result[0]); // hue 0 at saturation 1, the value (0x33) kept
	}

	/** A picker starting at 0xff112233 that puts the colour chosen on OK in result[0] and sets closed[0] once it is closed. */
	private static ColorPicker3 picker(final int[] result, final boolean[] closed) {
		return new ColorPicker3() {
			@Override
			public int getColor() {
				return 0xff112233;
			}

			@Override
			public void setColor(int color) {
				result[0] = color;
			}

			@Override
			public void onDismiss() {
				closed[0] = true;
			}
		};
	}

	/**
	 * Searches the view tree depth-first for the first view whose simple class name matches;
	 * returns null when none does.
	 */
	private static View find(View v, String className) {
		if (v.getClass().getSimpleName().equals(className)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), className);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

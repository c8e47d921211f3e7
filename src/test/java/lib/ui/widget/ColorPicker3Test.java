package lib.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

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
		ColorPicker3 picker = new ColorPicker3() {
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
		picker.setDropperEnabled(true);
		picker.createView(activity);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		assertEquals(0xff112233, picker.getPickerColor());

		picker.hideDialog();
		assertFalse(shown.isShowing());
		ColorPicker2 host = picker;
		host.setPickerColor(0x8000ff00);
		assertTrue(shown.isShowing());

		shown.findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(0xff00ff00, result[0]);
		assertTrue(closed[0]);
	}
}

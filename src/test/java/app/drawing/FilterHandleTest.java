package app.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Filters' on-photo handles: dragging them changes the values the filters read back. */
@RunWith(RobolectricTestRunner.class)
public class FilterHandleTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static void drag(PhotoItem item, float x0, float y0, float x1, float y1) {
		assertTrue(item.handleDown(1f, x0, y0, x0, y0));
		assertTrue(item.handleTouch(1f, x1, y1));
		item.handleUp(1f, x1, y1);
	}

	@Test
	public void radialCentreAndRingFollowTheFinger() {
		RadialItem item = new RadialItem(context);
		item.setLimits(0.05f, 0.5f);
		item.setCenter(0.5f, 0.5f);
		item.setRadius(0.2f);
		item.setAnchor(200, 100);

		// centre knob at (100, 50): the centre moves with the finger, as image fractions
		drag(item, 100, 50, 150, 75);
		assertEquals(0.75f, item.getCenterX(), 1e-4f);
		assertEquals(0.75f, item.getCenterY(), 1e-4f);

		// ring at 20 px right of the centre (150, 75): the radius follows, up to the limit
		drag(item, 170, 75, 180, 75);
		assertEquals(0.3f, item.getRadius(), 1e-4f);
		drag(item, 180, 75, 199, 75);
		assertEquals(0.49f, item.getRadius(), 1e-4f);
	}

	@Test
	public void stretchCornerMovesAloneAndStaysOnTheImage() {
		StretchOverlay overlay = new StretchOverlay(context, 1);
		overlay.onLayout(0, 0, 400, 200);
		PointF[] corners = overlay.getCorners();
		assertEquals(100f, corners[0].x, 0f);
		assertEquals(50f, corners[0].y, 0f);

		drag(overlay, 300, 150, 390, 260);
		assertEquals(390f, corners[2].x, 0f);
		assertEquals(200f, corners[2].y, 0f);
		assertEquals(300f, corners[1].x, 0f);
		assertEquals(50f, corners[1].y, 0f);
	}
}

/*
 * Draws shapes into 100×100 ARGB bitmaps under native Robolectric graphics and checks single
 * pixels, then round-trips a shape's settings through a query string, PrefStore and ShapeFactory,
 * and checks undo from cached state. The draw helper wraps drawContent in save and restore, so
 * each shape renders alone on a fresh transparent bitmap. Pixel asserts expect exact colours where
 * a shape paints and zero alpha where it does not.
 */
package app.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Shapes drawn into bitmaps, and a shape's state through PrefStore and ShapeFactory. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeDrawingTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static Bitmap draw(PhotoItem item) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.save();
		item.drawContent(canvas, false, false);
		canvas.restore();
		return bitmap;
	}

	private CircleShape redCircle() {
		CircleShape circle = new CircleShape(context);
		// Bounds 10..90 give a disc centred at (50,50) with radius 40. So (50,12) is 38 from the
		// centre and inside it, while (14,14) is about 50.9 away and outside, though still within
		// the bounds.
		circle.setBounds(10, 10, 90, 90);
		circle.setStrokeThickness(0);
		circle.setFillColors(new ColorValue(Color.RED, Color.RED));
		return circle;
	}

	@Test
	public void circleFillsItsDiscOnly() {
		Bitmap bitmap = draw(redCircle());
		assertEquals(Color.RED, bitmap.getPixel(50, 50));
		assertEquals(Color.RED, bitmap.getPixel(50, 12));
		// inside the bounds but outside the disc, and outside the bounds
		assertEquals(0, Color.alpha(bitmap.getPixel(14, 14)));
		assertEquals(0, Color.alpha(bitmap.getPixel(5, 50)));
	}

	@Test
	public void halfSweepFillsTheLowerHalf() {
		CircleShape circle = redCircle();
		// With y growing downwards on the canvas, a sweep of 180 degrees from 0 covers the lower
		// half, which the asserts at (50,75) and (50,25) check.
		circle.setStartAngle(0);
		circle.setStepAngle(180);
		Bitmap bitmap = draw(circle);
		assertEquals(Color.RED, bitmap.getPixel(50, 75));
		assertEquals(0, Color.alpha(bitmap.getPixel(50, 25)));
	}

	@Test
	public void rotationAndStrokeFollowTheBounds() {
		PathShape2 rect = new PathShape2(context);
		// The centre is (50,50), and a quarter turn makes the 40×80 box span 10..90 by 30..70. So
		// (10,50) and (50,30) lie on the outline, (50,50) stays empty with fill off, and (50,12),
		// inside the unturned box, is now outside.
		rect.setBounds(30, 10, 70, 90);
		rect.setAngle(90);
		rect.setFillEnabled(false);
		rect.setStrokeThickness(6);
		rect.setStrokeColors(new ColorValue(Color.BLUE, Color.BLUE));
		Bitmap bitmap = draw(rect);
		// turned a quarter about its centre: now 80 wide and 40 high, outline only
		assertEquals(Color.BLUE, bitmap.getPixel(10, 50));
		assertEquals(Color.BLUE, bitmap.getPixel(50, 30));
		assertEquals(0, Color.alpha(bitmap.getPixel(50, 50)));
		assertEquals(0, Color.alpha(bitmap.getPixel(50, 12)));
	}

	@Test
	public void stateRoundTripsThroughQueryStringAndFactory() {
		PolygonShape shape = new PolygonShape(context);
		shape.setBounds(5, 6, 105, 86);
		shape.setAngle(30);
		shape.setNumberOfSides(7);
		shape.setRound(40);
		ColorValue gradient = new ColorValue(0xff102030, 0x80a0b0c0);
		gradient.setAngle(45);
		shape.setFillColors(gradient);
		shape.setStrokePattern("1:2");
		shape.setShadowDistance(12);

		String saved = shape.saveState().toQueryString();
		PrefStore store = new PrefStore();
		store.parseQueryString(saved);
		// The name saved under shapeType picks the class and applyState restores the rest. Saving
		// again must give the same string, while an unknown name yields null.
		ShapeLayer loaded = ShapeFactory.getInstance(context).createShape(context, store.getString("shapeType", ""), null, true);
		loaded.applyState(store);

		assertTrue(loaded instanceof PolygonShape);
		assertEquals(7, ((PolygonShape) loaded).getNumberOfSides());
		assertEquals(gradient.serialize(), loaded.getFillColors().serialize());
		assertEquals(saved, loaded.saveState().toQueryString());
		assertEquals(null, ShapeFactory.getInstance(context).createShape(context, "NoSuchShape", null, true));
	}

	@Test
	public void cachedStateDetectsAndUndoesChanges() {
		StarShape star = new StarShape(context);
		star.setBounds(0, 0, 50, 50);
		star.setRoundness(20);
		// Takes a snapshot for handle 3. isHandleActive then reports whether the shape differs
		// from it, and restoreState puts the cached roundness back.
		star.cacheState(3);
		assertFalse(star.isHandleActive(3));
		star.setRoundness(70);
		star.setStrokeThickness(9);
		assertTrue(star.isHandleActive(3));
		star.restoreState(3);
		assertEquals(20, star.getRoundness());
		assertFalse(star.isHandleActive(3));
	}
}

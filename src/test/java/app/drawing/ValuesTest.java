/*
 * Checks that ColorValue text reads back unchanged, how older colour settings convert, and where
 * AnchorPosition places a box inside an area, all without drawing.
 */
package app.drawing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ColorValue and AnchorPosition: serialization and placement rules. */
@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

	@Test
	public void gradientSerializesAndParsesBack() {
		ColorValue value = new ColorValue();
		value.setStops(new int[] {0xff112233, 0x80445566, 0xffffffff}, new float[] {0f, 0.3f, 1f});
		// A negative angle comes back normalised: -90 + 360 = 270.
		value.setAngle(-90);
		String text = value.serialize();

		ColorValue read = new ColorValue(Color.BLACK, Color.BLACK);
		assertTrue(read.parse(text));
		assertEquals(text, read.serialize());
		assertArrayEquals(new int[] {0xff112233, 0x80445566, 0xffffffff}, read.getColors());
		assertEquals(270, read.getAngle());

		// unreadable text leaves the value as it was
		assertFalse(read.parse("1;2;x"));
		// The failed parse returned false and left stops and angle untouched.
		assertEquals(text, read.serialize());
	}

	@Test
	public void olderSettingsGiveSolidOrVerticalGradient() {
		ColorValue fill = new ColorValue();
		// With only the middle colour given, both stops take blue. Two stroke colours give a
		// vertical gradient at 90 degrees.
		fill.fromSettings("", "" + Color.BLUE, "", Color.WHITE);
		assertArrayEquals(new int[] {Color.BLUE, Color.BLUE}, fill.getColors());

		ColorValue stroke = new ColorValue();
		stroke.fromStrokeSettings("", "" + Color.RED, "" + Color.GREEN, Color.BLACK, Color.BLACK);
		assertArrayEquals(new int[] {Color.RED, Color.GREEN}, stroke.getColors());
		assertEquals(90, stroke.getAngle());

		ColorValue none = new ColorValue();
		none.fromSettings(null, null, null, 0x00ffffff);
		assertTrue(none.isEmpty());
	}

	@Test
	public void anchorResolvesInsideTheArea() {
		AnchorPosition position = new AnchorPosition(false);
		position.setPosition(1, 1);
		// Position (1,1) puts the 100×50 box in the far corner: x = 1000 - 100 = 900, y = 800 - 50
		// = 750.
		PointF p = position.resolve(1000, 800, 5, 5, 100, 50);
		assertEquals(900f, p.x, 0f);
		assertEquals(750f, p.y, 0f);

		position.parse("-1,0");
		// (-1,0) puts the box at the left edge, centred vertically: y = (800 - 50) / 2 = 375.
		p = position.resolve(1000, 800, 5, 5, 100, 50);
		assertEquals(0f, p.x, 0f);
		assertEquals(375f, p.y, 0f);
		assertEquals(3, position.getCode());

		AnchorPosition unset = new AnchorPosition(true);
		// An unset position returns the fallback point (5,7) and serializes to an empty string
		// until a code is set.
		p = unset.resolve(1000, 800, 5, 7, 100, 50);
		assertEquals(5f, p.x, 0f);
		assertEquals(7f, p.y, 0f);
		assertEquals("", unset.serialize());
		unset.setCode(8);
		assertEquals("1,1", unset.serialize());
	}
}

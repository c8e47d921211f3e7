/*
 * Drives the Drawing tool panel of a Robolectric-built PhotoViewActivity through its own controls
 * and touch strokes on a generated black 200x200 image, then checks pixels of the result. setUp
 * finds the PhotoEditLayout in the decor tree, opens the image through a create Uri, and takes the
 * Drawing panel from the host's private panels map by reflection. The helpers open, press and mode
 * click a control, then idle the main looper so that posted work runs before the assertions.
 * applied() reloads the view with null and reads its bitmap, and each test reads its drawn pixels
 * from that bitmap.
 */
package app.activity;

import static app.activity.EditorUi.stroke;
import static app.activity.EditorUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.guru.rummy.R;

import app.res.LocaleManager;
import core.editor.PhotoView;

/**
 * The Drawing page pressed through its own buttons on a black 200x200 image: eraser, colour
 * control (with its eyedropper), undo/redo buttons, and a shape stamped and applied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingPageTest {

	private Activity activity;
	/**
	 * The editor layout found in the activity's view tree; it hands out the photo view, the action
	 * bar view and, through reflection, the map of tool panels.
	 */
	private PhotoEditLayout host;
	private PhotoView view;
	private DrawingToolPanel page;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
		host = find(activity.getWindow().getDecorView(), PhotoEditLayout.class);
		view = host.getPhotoView();
		view.open(Uri.parse("create://test/t?w=200&h=200&color=" + Color.BLACK));
		// The panels map is read as a raw Map keyed by panel name, so the cast fails during setup
		// if the Drawing entry is missing or is not a DrawingToolPanel.
		page = (DrawingToolPanel) ((Map<?, ?>) field(host, "panels")).get("Drawing");
	}

	/**
	 * Depth-first search that checks a node before its children and returns the first view of the
	 * class it finds, or null when none matches.
	 */
	private static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null) return t;
			}
		}
		return null;
	}

	/**
	 * getDeclaredField looks only at the runtime class's own fields, not inherited ones, and
	 * throws NoSuchFieldException for a wrong name, which fails the test.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Polls up to 300 times. Each round advances the main looper by 50 ms, then sleeps 10 ms of
	 * real time so that work off the main thread can finish. On success it idles the looper once
	 * more so that callbacks posted by that work run.
	 */
	private static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (c.getAsBoolean()) {
				ShadowLooper.idleMainLooper();
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private void open() {
		// Idling after the switch lets the panel finish showing before any stroke reaches the
		// view.
		host.switchPanel("Drawing");
		ShadowLooper.idleMainLooper();
	}

	private View button(String name) throws Exception {
		return (View) field(page, name);
	}

	private void press(String name) throws Exception {
		// performClick returns false when no click listener is attached, so a control that does
		// nothing fails here, with its field name as the message.
		assertTrue(name, button(name).performClick());
		ShadowLooper.idleMainLooper();
	}

	/** Mode buttons are move, brush, lasso, eraser. */
	private void mode(int index) throws Exception {
		((ImageButton[]) field(page, "modeButtons"))[index].performClick();
		ShadowLooper.idleMainLooper();
	}

	private Bitmap applied() throws Exception {
		// Passing null rather than a new source is the step these tests use to fold the drawn
		// strokes into the bitmap that is read back.
		view.loadImage(null);
		return view.getBitmap();
	}

	@Test
	public void eraserClearsWhatTheBrushDrewAndMoveModeDrawsNothing() throws Exception {
		open();
		// The first stroke uses the panel's starting mode and colour; the last assert expects it
		// white along row 100.
		stroke(view, 20, 100, 180, 100);
		mode(3);
		assertEquals(3, view.getDrawingMode());
		stroke(view, 100, 20, 100, 180);
		// The undo count after the eraser stroke; the move-mode stroke below must leave it
		// unchanged.
		int strokes = view.getDrawingUndoCount();
		mode(0);
		stroke(view, 100, 20, 100, 180);
		assertEquals("move mode painted", strokes, view.getDrawingUndoCount());
		Bitmap out = applied();
		// (100, 100) lies on both strokes, and the eraser restored black there; (40, 100) lies
		// only on the brush stroke.
		assertEquals(Color.BLACK, out.getPixel(100, 100));
		assertEquals(Color.WHITE, out.getPixel(40, 100));
	}

	@Test
	public void lassoFillsTheOutlineItTraces() throws Exception {
		open();
		mode(2);
		// The lasso traces the square 60..140 on both axes, so (100, 100) falls inside the fill
		// and (30, 100) falls outside it.
		touch(view, MotionEvent.ACTION_DOWN, 60, 60);
		touch(view, MotionEvent.ACTION_MOVE, 140, 60);
		touch(view, MotionEvent.ACTION_MOVE, 140, 140);
		touch(view, MotionEvent.ACTION_MOVE, 60, 140);
		touch(view, MotionEvent.ACTION_UP, 60, 140);
		Bitmap out = applied();
		assertEquals(Color.WHITE, out.getPixel(100, 100));
		assertEquals(Color.BLACK, out.getPixel(30, 100));
	}

	@Test
	public void colourPickedWithTheColourControlIsTheColourDrawn() throws Exception {
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		// Blue is painted straight into the bitmap over 10..50 by 80..120 before the panel opens,
		// so the eyedropper has a known colour to pick at (30, 100).
		new Canvas(view.getBitmap()).drawRect(10, 80, 50, 120, p);
		open();
		press("colorSwatch");
		Dialog picker = ShadowDialog.getLatestDialog();
		// the eyedropper: the picker steps aside and a tap on the photo picks its colour
		dropper(picker.getWindow().getDecorView()).performClick();
		ShadowLooper.idleMainLooper();
		touch(view, MotionEvent.ACTION_DOWN, 30, 100);
		touch(view, MotionEvent.ACTION_UP, 30, 100);
		ShadowLooper.idleMainLooper();
		// After the tap the picker must be back on screen for its confirm button to be pressed.
		assertTrue(picker.isShowing());
		assertTrue(picker.findViewById(R.id.button1).performClick());
		ShadowLooper.idleMainLooper();
		assertEquals(Color.BLUE, view.getDrawingColor());
		// The stroke at x 150 lies outside the blue rectangle, so blue there can come only from
		// the brush colour.
		stroke(view, 150, 20, 150, 180);
		assertEquals(Color.BLUE, applied().getPixel(150, 100));
	}

	@Test
	public void undoAndRedoButtonsStepTheStrokesAndFollowTheCounts() throws Exception {
		open();
		// No stroke exists yet. Each later step checks that both buttons follow the undo and redo
		// counts.
		assertFalse(button("undoButton").isEnabled());
		stroke(view, 20, 100, 180, 100);
		assertTrue(button("undoButton").isEnabled());
		assertFalse(button("redoButton").isEnabled());
		press("undoButton");
		// Undo is awaited through the count rather than a single idle, because it may finish off
		// the main thread.
		waitFor(() -> view.getDrawingUndoCount() == 0);
		assertFalse(button("undoButton").isEnabled());
		assertTrue(button("redoButton").isEnabled());
		press("redoButton");
		waitFor(() -> view.getDrawingRedoCount() == 0);
		assertTrue(button("undoButton").isEnabled());
		assertFalse(button("redoButton").isEnabled());
		// Redo restored the stroke, so its centre is white again after applying.
		assertEquals(Color.WHITE, applied().getPixel(100, 100));
	}

	@Test
	public void stampedShapeIsCommittedOnApply() throws Exception {
		open();
		press("shapeButton");
		Dialog editor = ShadowDialog.getLatestDialog();
		// Confirming the shape editor leaves an overlay object still being placed; the overlay bar
		// must be visible while it is.
		assertTrue(editor.findViewById(R.id.button1).performClick());
		ShadowLooper.idleMainLooper();
		assertNotNull("no overlay", view.getOverlayObject());
		assertEquals(View.VISIBLE, button("overlayBar").getVisibility());
		// the action bar's apply commits the shape still being placed, then applies
		String label = LocaleManager.getString2(activity, 49);
		View apply = findApply(host.getActionView(), label);
		assertNotNull("apply button", apply);
		assertTrue("apply enabled", apply.isEnabled());
		apply.performClick();
		// The page key returns to Home once apply finishes. A non-black centre then shows that the
		// pending shape was drawn into the bitmap.
		waitFor(() -> "Home".equals(view.getPageKey()));
		assertNotEquals(Color.BLACK, view.getBitmap().getPixel(100, 100));
	}

	@Test
	public void brushDialogShowsTheSizeRowOnASmallScreen() throws Exception {
		open(); // the default screen, 320x470 dp
		press("brushButton");
		View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		View row = decor.findViewById(R.id.size_row);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		// The size row needs a height and must end within the dialog's decor. The message gives
		// its top, its height and the decor height.
		assertTrue(at[1] + "+" + row.getHeight() + " in " + decor.getHeight(), row.getHeight() > 0 && at[1] + row.getHeight() <= decor.getHeight());
	}

	/** Picks handle n (1 top-left .. 9 bottom-right, row by row) in the brush dialog, then strokes 10 px across (x, y). */
	private void strokeWithHandle(int n, float x, float y) throws Exception {
		press("brushButton");
		Dialog d = ShadowDialog.getLatestDialog();
		// The handle buttons carry Integer tags 1..9. findViewWithTag compares with equals, so the
		// boxed n matches.
		d.findViewById(R.id.brush_handle).findViewWithTag(n).performClick();
		assertTrue(d.findViewById(R.id.button1).performClick());
		ShadowLooper.idleMainLooper();
		// A stroke 10 image pixels long, centred on (x, y).
		stroke(view, x - 5, y, x + 5, y);
	}

	@Test
	public void brushHandlesDrawUnderAboveLeftAndBelowRightOfTheFinger() throws Exception {
		open();
		float d = 32 / view.getScale(); // the handle's offset in image pixels
		strokeWithHandle(5, 100, 40);
		strokeWithHandle(1, 150, 100);
		strokeWithHandle(9, 50, 100);
		Bitmap out = applied();
		// Handle 5 draws under the finger; handles 1 and 9 shift by d on both axes. At a scale of
		// 2, d is 16, so handle 1 stroking at (150, 100) must whiten (134, 84).
		assertEquals(Color.WHITE, out.getPixel(100, 40));
		assertEquals(Color.WHITE, out.getPixel((int) (150 - d), (int) (100 - d)));
		assertEquals(Color.WHITE, out.getPixel((int) (50 + d), (int) (100 + d)));
	}

	/** The picker's eyedropper sits beside its colour preview. */
	private static View dropper(View v) {
		// The first ImageButton, depth-first, whose parent subtree holds a ColorFillView.
		if (v instanceof ImageButton && find((View) v.getParent(), lib.ui.widget.ColorFillView.class) != null) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = dropper(((ViewGroup) v).getChildAt(i));
				if (t != null) return t;
			}
		}
		return null;
	}

	private static View findApply(View v, String label) {
		// isShown requires every ancestor to be visible. An ImageButton matches by its exact
		// tooltip; a Button matches by its text, ignoring case.
		if (v.isShown() && (v instanceof ImageButton ? label.equals(String.valueOf(v.getTooltipText()))
				: v instanceof Button && label.equalsIgnoreCase(((Button) v).getText().toString()))) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = findApply(((ViewGroup) v).getChildAt(i), label);
				if (t != null) return t;
			}
		}
		return null;
	}
}

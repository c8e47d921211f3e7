package app.activity;

import static app.activity.EditorUi.stroke;
import static app.activity.EditorUi.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.drawing.CardListAdapter;
import app.drawing.ColorValue;
import app.drawing.LayerEditor;
import app.drawing.PhotoItem;
import app.drawing.TextElement;
import app.res.LocaleManager;
import core.editor.EditorSession;
import core.editor.PhotoView;

/**
 * The drawing, object, clone and cutout pages of the editor, opened through the editor's own
 * panel switch on a 200x200 image, and what each leaves in the photo after apply.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingObjectPagesTest {

	private Activity activity;
	private PhotoEditLayout host;
	private PhotoView view;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
		host = find(activity.getWindow().getDecorView(), PhotoEditLayout.class);
		view = host.getPhotoView();
		view.open(Uri.parse("create://test/t?w=200&h=200&color=" + Color.BLACK));
	}

	/**
	 * Depth-first search that returns the first view of the given class, the root included, or
	 * null.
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
	 * switchPanel posts part of the page setup, so the looper is idled before a test touches the
	 * page.
	 */
	private void open(String page) {
		host.switchPanel(page);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * White text at size 80 on the black image, so the text's pixels differ from the background
	 * once merged.
	 */
	private TextElement addText(String text) {
		TextElement t = new TextElement(activity);
		t.setText(text, null, -1, false);
		t.setTextColor(new ColorValue(Color.WHITE, Color.WHITE));
		t.setTextSize(80);
		view.addObject(t);
		return t;
	}

	@Test
	public void brushStrokeChangesThePixelsItCrosses() throws Exception {
		open("Drawing");
		// the page's defaults: brush mode, white
		assertEquals(1, view.getDrawingMode());
		// A horizontal stroke along y 100 from x 20 to 180: (100,100) lies on it and turns white,
		// while (100,20) stays black.
		stroke(view, 20, 100, 180, 100);
		assertTrue(view.getDrawingUndoCount() > 0);
		view.loadImage(null);
		Bitmap out = view.getBitmap();
		assertEquals(Color.WHITE, out.getPixel(100, 100));
		assertEquals(Color.BLACK, out.getPixel(100, 20));
	}

	@Test
	public void textObjectIsAddedThenMergedIntoThePhoto() throws Exception {
		open("Object");
		TextElement t = addText("HH");
		LayerEditor layers = view.getObjectManager();
		assertEquals(1, layers.getLayerCount());
		view.mergeObject(t);
		// After merging, the object leaves the layer list. Every second pixel is sampled, 10000
		// points in all, and more than 20 must be non-black.
		assertEquals(0, layers.getLayerCount());
		int lit = 0;
		Bitmap out = view.getBitmap();
		for (int y = 0; y < 200; y += 2) {
			for (int x = 0; x < 200; x += 2) {
				if (out.getPixel(x, y) != Color.BLACK) lit++;
			}
		}
		assertTrue("merged text drew nothing", lit > 20);
	}

	@Test
	public void layersListReordersTwoObjects() {
		open("Object");
		TextElement a = addText("A");
		TextElement b = addText("B");
		LayerEditor layers = view.getObjectManager();
		CardListAdapter cards = layers.getAdapter();
		PhotoItem top = cards.getCardAt(0);
		PhotoItem below = cards.getCardAt(1);
		boolean aBelowB = layers.getLayers().indexOf(a) < layers.getLayers().indexOf(b);
		// Dragging card 0 down to position 1 swaps the two cards. Their underlying layers must
		// swap relative order too, whichever order they started in.
		cards.onItemTouched(0);
		cards.onItemMove(0, 1);
		cards.onItemDrop(1);
		assertSame(top, cards.getCardAt(1));
		assertSame(below, cards.getCardAt(0));
		assertNotEquals(aBelowB, layers.getLayers().indexOf(a) < layers.getLayers().indexOf(b));
	}

	@Test
	public void objectFileIsSavedAndOpenedAgain() throws Exception {
		open("Object");
		addText("Saved");
		EditorSession session = new EditorSession(view.getObjectManager(), view.getAutoFileSaver());
		File file = new File(activity.getCacheDir(), "objects.ppl");
		// writeTo must report a positive result. Deleting the only layer and then reading the file
		// back with finish() must restore one text object reading "Saved".
		assertTrue(session.writeTo(activity, false, new FileOutputStream(file), 0, new ArrayList<String>()) > 0);
		LayerEditor layers = view.getObjectManager();
		view.selectObject(layers.getLayers().get(0));
		view.deleteSelected();
		assertEquals(0, layers.getLayerCount());
		session.readFrom(activity, Uri.fromFile(file));
		session.finish();
		assertEquals(1, layers.getLayerCount());
		assertEquals("Saved", ((TextElement) layers.getLayers().get(0)).getText());
	}

	@Test
	public void cloneCopiesPixelsFromTheSource() throws Exception {
		// a white square at the left to copy from
		Bitmap bmp = view.getBitmap();
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		// The white square spans x 10..50 and y 80..120.
		new Canvas(bmp).drawRect(10, 80, 50, 120, p);
		open("Clone");
		view.setCloneMode(3);
		// The tap at (30,100) under mode 3 lies inside the square. The later stroke under mode 1
		// starts 100 px to the right, so (135,100) lines up with (35,100), inside the square, and
		// must come out white.
		touch(view, MotionEvent.ACTION_DOWN, 30, 100);
		touch(view, MotionEvent.ACTION_UP, 30, 100);
		view.setCloneMode(1);
		stroke(view, 130, 100, 140, 100);
		view.loadImage(null);
		Bitmap out = view.getBitmap();
		assertEquals(Color.WHITE, out.getPixel(135, 100));
		assertEquals(Color.BLACK, out.getPixel(135, 20));
	}

	@Test
	public void cutoutClearsTheBackground() throws Exception {
		openCutoutOnSquare(Color.WHITE);
		view.setCutoutTrim(false, false);
		view.processCutout();
		assertTrue(view.canApplyCutout());
		view.loadImage(null);
		Bitmap out = view.getBitmap();
		// The corner (5,5) of the white background must become fully transparent, while the blue
		// square's centre keeps its colour.
		assertEquals(0, Color.alpha(out.getPixel(5, 5)));
		assertEquals(Color.BLUE, out.getPixel(100, 100));
	}

	/** Magic eraser keeps the square; a minus stroke across it clears, a plus stroke across that brings it back. */
	@Test
	public void cutoutBrushesRemoveAndAdd() throws Exception {
		openCutoutOnSquare(Color.GRAY);
		view.setCutoutTrim(false, false);
		Object page = ((java.util.Map<?, ?>) field(host, "panels")).get("Cutout");
		ImageButton[] modes = (ImageButton[]) field(page, "modeButtons");
		modes[1].performClick();
		EditorUi.waitFor(() -> view.canApplyCutout());
		modes[2].performClick();
		((View) field(page, "minusButton")).performClick();
		// The minus stroke crosses the square at y 100, x 70..130. The plus stroke runs down x
		// 115, y 90..110. So (85,100) ends clear, (115,100) is restored, and (100,70), on neither
		// stroke, stays blue.
		stroke(view, 70, 100, 130, 100);
		((View) field(page, "plusButton")).performClick();
		stroke(view, 115, 90, 115, 110);
		view.loadImage(null);
		Bitmap out = view.getBitmap();
		assertEquals(0, Color.alpha(out.getPixel(85, 100)));
		assertEquals(Color.BLUE, out.getPixel(115, 100));
		assertEquals(Color.BLUE, out.getPixel(100, 70));
	}

	/** The photo becomes a blue square (60..140) on the background given; then the Cutout page. */
	private void openCutoutOnSquare(int background) {
		Bitmap bmp = view.getBitmap();
		bmp.eraseColor(background);
		Paint p = new Paint();
		p.setColor(Color.BLUE);
		new Canvas(bmp).drawRect(60, 60, 140, 140, p);
		open("Cutout");
	}

	/**
	 * getDeclaredField looks only at the runtime class itself, not its superclasses, so the field
	 * must be declared there.
	 */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Cuts a blue square out of white, brushes across its edge, applies: the partly clear pixels. */
	private int partlyClearAfterCut(boolean pressAntialias) throws Exception {
		// Reopens a fresh white image on each call, so the two calls in the antialias test start
		// from the same photo.
		open("Home");
		view.open(Uri.parse("create://test/t?w=200&h=200&color=" + Color.WHITE));
		openCutoutOnSquare(Color.WHITE);
		if (pressAntialias) {
			EditorUi.find(host, CheckBox.class, LocaleManager.getString2(activity, 138)).performClick();
		}
		view.processCutout();
		view.setCutoutMode(2);
		stroke(view, 20, 100, 180, 100);
		view.loadImage(null);
		Bitmap out = view.getBitmap();
		int n = 0;
		for (int y = 0; y < out.getHeight(); y++) {
			for (int x = 0; x < out.getWidth(); x++) {
				int a = Color.alpha(out.getPixel(x, y));
				// Counts only partly clear pixels, alpha strictly between 0 and 255; fully kept or
				// fully cleared pixels do not count.
				if (a > 0 && a < 255) n++;
			}
		}
		return n;
	}

	@Test
	public void cutoutAntialiasBoxSoftensTheCutEdge() throws Exception {
		// on by default; pressing the box turns it off
		assertTrue(partlyClearAfterCut(false) > 0);
		assertEquals(0, partlyClearAfterCut(true));
	}
}

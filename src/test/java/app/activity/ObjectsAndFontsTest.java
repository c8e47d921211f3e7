package app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowLooper;

import app.drawing.ArrowShape;
import app.drawing.BasicItem;
import app.drawing.ColorValue;
import app.drawing.EmojiLayer;
import app.drawing.ImageElement;
import app.drawing.LayerEditor;
import app.drawing.PhotoItem;
import app.drawing.ShapeLayer;
import app.drawing.TextElement;
import app.editor.PhotoEditView;
import app.res.LocaleManager;
import core.editor.PhotoView;
import lib.ui.widget.ColorCodeBar;
import lib.ui.widget.ColorFillView;
import lib.ui.widget.ColorSelectorView;
import lib.ui.widget.LGraphicColorView;
import lib.ui.widget.LSlider;
import lib.ui.widget.LTabBar;

/**
 * The objects page's add buttons (shape, arrow, emoji, image, mask), its canvas size, the pixel
 * page, and the font picker's import, favourite, pick and delete, all pressed through the
 * editor's own views on a black 200x200 image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectsAndFontsTest {

	private Activity activity;
	private PhotoEditLayout host;
	private PhotoView view;
	private LayerEditor layers;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
		host = find(activity.getWindow().getDecorView(), PhotoEditLayout.class, 0);
		view = host.getPhotoView();
		view.open(Uri.parse("create://test/t?w=200&h=200&color=" + Color.BLACK));
		layers = view.getObjectManager();
	}

	private static <T> List<T> all(View v, Class<T> cls, List<T> out) {
		if (cls.isInstance(v)) out.add(cls.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), cls, out);
		}
		return out;
	}

	private static <T> T find(View v, Class<T> cls, int index) {
		return all(v, cls, new ArrayList<T>()).get(index);
	}

	private static View root(Dialog d) {
		return d.getWindow().getDecorView();
	}

	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (c.getAsBoolean()) {
				ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static Dialog latest() {
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	/** Button 0 of a MessageDialog (its OK/apply button). */
	private static void ok(Dialog d) {
		assertTrue(d.findViewById(R.id.button1).performClick());
		ShadowLooper.idleMainLooper();
	}

	private static void click(RecyclerView list, int position) {
		list.getLayoutManager().scrollToPosition(position);
		ShadowLooper.idleMainLooper();
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		ShadowLooper.idleMainLooper();
	}

	private ObjectEditorPanel objectPage() throws Exception {
		host.switchPanel("Object");
		ShadowLooper.idleMainLooper();
		return (ObjectEditorPanel) ((java.util.Map<?, ?>) field(host, "panels")).get("Object");
	}

	/** Presses the Object page's add button for a type: 0 text, 1 image, 2 shape, 3 emoji. */
	private void addType(int type) throws Exception {
		((View[]) field(objectPage(), "typeButtons"))[type].performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The text editor opens once the fonts are loaded. */
	private Dialog textEditor() throws Exception {
		addType(0);
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The layer draws once its bitmap has loaded and its bounds are laid out. */
	private boolean drawsSomething(PhotoItem item) {
		Bitmap probe = Bitmap.createBitmap(view.getBitmap().getWidth(), view.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		item.drawContent(new Canvas(probe), false, false);
		for (int y = 0; y < probe.getHeight(); y += 4) {
			for (int x = 0; x < probe.getWidth(); x += 4) {
				if (Color.alpha(probe.getPixel(x, y)) != 0) return true;
			}
		}
		return false;
	}

	private int mergeAllAndCountLit() throws Exception {
		return mergeAndCountLit(new ArrayList<>(layers.getLayers()));
	}

	private int mergeAndCountLit(List<PhotoItem> items) throws Exception {
		for (PhotoItem item : items) view.mergeObject(item);
		Bitmap out = view.getBitmap();
		int lit = 0;
		for (int y = 0; y < 200; y += 2) {
			for (int x = 0; x < 200; x += 2) {
				if (out.getPixel(x, y) != Color.BLACK) lit++;
			}
		}
		return lit;
	}

	/** Adds shape number index of the shape popup's grid and presses its menu knob: its options. */
	private PhotoItem shapeWithOptions(int index) throws Exception {
		addType(2);
		Dialog d = latest();
		click(find(root(d), RecyclerView.class, 0), index);
		ok(d);
		PhotoItem shape = layers.getLayers().get(0);
		pressKnob(shape);
		return shape;
	}

	private void pressKnob(PhotoItem shape) {
		RectF b = shape.getBoundsCopy(new RectF());
		float y = b.top + shape.scaleKnobRadius(view.getScale());
		EditorUi.touch(view, MotionEvent.ACTION_DOWN, b.centerX(), y);
		EditorUi.touch(view, MotionEvent.ACTION_UP, b.centerX(), y);
		ShadowLooper.idleMainLooper();
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** A tap at a fraction of the slider's width: 1 is its right end, its maximum. */
	private static void tapSlider(LSlider slider, float fraction) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long t = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(t, t, action, (slider.getWidth() - 1) * fraction, slider.getHeight() / 2f, 0);
			slider.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The item drawn alone on a clear 200x200 bitmap. */
	private static int[] drawn(PhotoItem item) {
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		item.drawContent(new Canvas(b), false, false);
		int[] px = new int[200 * 200];
		b.getPixels(px, 0, 200, 0, 0, 200, 200);
		return px;
	}

	@Test
	public void gearRoundButtonsDrawFourDifferentGears() throws Exception {
		PhotoItem gear = shapeWithOptions(9);
		java.util.Set<Integer> gears = new java.util.HashSet<>();
		for (int code : new int[] {0, 3, 4, 2}) { // none, in, out, all
			EditorUi.find(popup(), v -> v instanceof ImageButton && Integer.valueOf(code).equals(v.getTag())).performClick();
			gears.add(java.util.Arrays.hashCode(drawn(gear)));
		}
		assertEquals(4, gears.size());
	}

	@Test
	public void rectangleBottomLeftBoxRoundsTheBottomLeftCorner() throws Exception {
		PhotoItem rect = shapeWithOptions(0);
		tapSlider(find(popup(), LSlider.class, 0), 1); // roundness 100
		for (CheckBox box : all(popup(), CheckBox.class, new ArrayList<CheckBox>())) {
			if (box.isChecked() != box.getTag().equals(4)) box.performClick(); // Bottom - Left alone
		}
		RectF b = rect.getBoundsCopy(new RectF());
		view.loadImage(null);
		Bitmap out = view.getBitmap();
		assertEquals(Color.BLACK, out.getPixel((int) b.left + 3, (int) b.bottom - 3));
		assertNotEquals(Color.BLACK, out.getPixel((int) b.right - 3, (int) b.bottom - 3));
	}

	@Test
	public void filledZigzagClosesAlongItsBottomEdge() throws Exception {
		PhotoItem zigzag = shapeWithOptions(7);
		find(popup(), CheckBox.class, 0).performClick(); // its fill box
		RectF b = zigzag.getBoundsCopy(new RectF());
		// the last tooth, beside the bottom-right corner, lies under a diagonal close
		int[] px = drawn(zigzag);
		assertNotEquals(0, Color.alpha(px[((int) b.bottom - 5) * 200 + (int) b.right - 3]));
	}

	/** Rows of the drawn item with any ink. */
	private static int inkRows(PhotoItem item) {
		int[] px = drawn(item);
		int rows = 0;
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				if (Color.alpha(px[y * 200 + x]) != 0) {
					rows++;
					break;
				}
			}
		}
		return rows;
	}

	/** The label's text dialog (opened by its knob once the fonts are loaded) and its scale slider. */
	private LSlider labelScaleSlider(PhotoItem label) throws Exception {
		pressKnob(label);
		String scale = LocaleManager.getString2(activity, 602);
		waitFor(() -> EditorUi.find(root(ShadowDialog.getLatestDialog()), Button.class, scale) != null);
		EditorUi.find(root(ShadowDialog.getLatestDialog()), Button.class, scale).performClick();
		ShadowLooper.idleMainLooper();
		return find(popup(), LSlider.class, 0);
	}

	@Test
	public void labelScaleSliderAt150DrawsTallerAndReopensAt150() throws Exception {
		PhotoItem label = shapeWithOptions(11);
		int before = inkRows(label);
		tapSlider(labelScaleSlider(label), 1);
		ok(ShadowDialog.getLatestDialog());
		assertTrue(inkRows(label) + " rows, " + before + " at 100 %", inkRows(label) > before);
		assertEquals(150, labelScaleSlider(label).getProgress());
	}

	@Test
	public void labelOpacityFromTheObjectMenuFadesItAndKeepsItsSize() throws Exception {
		PhotoItem label = shapeWithOptions(11);
		ok(ShadowDialog.getLatestDialog()); // the text dialog its knob opened
		int rows = inkRows(label);
		menu(7);
		tapSlider(find(root(latest()), LSlider.class, 0), 0.4f); // left of the middle
		int opaque = 0;
		for (int p : drawn(label)) opaque = Math.max(opaque, Color.alpha(p));
		assertEquals(rows, inkRows(label));
		assertTrue("alpha " + opaque, opaque < 200);
	}

	/** Ink of the drawn item: its left and right margins in box b, its top and bottom rows. */
	private static int[] inkMargins(PhotoItem item, RectF b) {
		int[] px = drawn(item), ink = {200, 200, 200, -1};
		for (int i = 0; i < px.length; i++) {
			if (Color.alpha(px[i]) == 0) continue;
			ink[0] = Math.min(ink[0], i % 200 - (int) b.left);
			ink[1] = Math.min(ink[1], (int) b.right - i % 200);
			ink[2] = Math.min(ink[2], i / 200);
			ink[3] = i / 200;
		}
		return ink;
	}

	@Test
	public void labelLeftAndRightPutTheTextAtTheBoxSidesAtOneHeight() throws Exception {
		PhotoItem label = shapeWithOptions(11);
		RectF b = label.getBoundsCopy(new RectF());
		int[] choices = {104, 103, 105}; // Centre (the start), Left, Right
		int[][] ink = new int[3][];
		for (int i = 1; i < 3; i++) {
			if (i > 1) pressKnob(label);
			String from = LocaleManager.getString2(activity, choices[i - 1]);
			waitFor(() -> EditorUi.find(root(ShadowDialog.getLatestDialog()), Button.class, from) != null);
			Dialog d = ShadowDialog.getLatestDialog();
			EditorUi.find(root(d), Button.class, from).performClick();
			ShadowLooper.idleMainLooper();
			EditorUi.find(popup(), Button.class, LocaleManager.getString2(activity, choices[i])).performClick();
			ok(d);
			ink[i] = inkMargins(label, b);
		}
		int w = (int) b.width();
		assertTrue("Left margins " + ink[1][0] + "/" + ink[1][1], ink[1][0] < w / 20 && ink[1][1] > w / 5);
		assertTrue("Right margins " + ink[2][0] + "/" + ink[2][1], ink[2][1] < w / 20 && ink[2][0] > w / 5);
		assertEquals(ink[1][2], ink[2][2]);
		assertEquals(ink[1][3], ink[2][3]);
	}

	@Test
	public void labelKeepRatioBoxLocksItsRatioAndDrawsNoBolder() throws Exception {
		PhotoItem label = shapeWithOptions(11);
		String keep = LocaleManager.getString2(activity, 164);
		waitFor(() -> EditorUi.find(root(ShadowDialog.getLatestDialog()), CheckBox.class, keep) != null);
		int[] plain = drawn(label);
		Dialog d = ShadowDialog.getLatestDialog();
		EditorUi.find(root(d), CheckBox.class, keep).performClick();
		ok(d);
		assertTrue(label.hasLockedRatio());
		assertTrue(java.util.Arrays.equals(plain, drawn(label)));
	}

	/** Picks entry itemId of the selected object's menu (ObjectEditorPanel.buildMenuItems). */
	private void menu(int itemId) throws Exception {
		((View) field(objectPage(), "menuButton")).performClick();
		ShadowLooper.idleMainLooper();
		popup().findViewWithTag(itemId).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The shadow entry's distance at 50, then at 100: each changes the drawing. */
	private void assertShadowDraws(PhotoItem item) throws Exception {
		int[] none = drawn(item);
		menu(18);
		LSlider distance = find(root(latest()), LSlider.class, 0);
		tapSlider(distance, 0.5f);
		int[] half = drawn(item);
		tapSlider(distance, 1);
		assertFalse("distance 50 drew no shadow", java.util.Arrays.equals(none, half));
		assertFalse("distance 100 drew as 50", java.util.Arrays.equals(half, drawn(item)));
	}

	@Test
	public void arrowFlipsTakesItsColourAndDrawsItsShadowFromTheObjectMenu() throws Exception {
		addType(2);
		Dialog d = latest();
		click(find(root(d), RecyclerView.class, 0), 6); // the arrow
		ok(d);
		PhotoItem arrow = layers.getLayers().get(0);
		menu(20);
		int cx = (int) arrow.getBoundsCopy(new RectF()).centerX(), left = 0, right = 0;
		int[] px = drawn(arrow);
		for (int i = 0; i < px.length; i++) {
			if (Color.alpha(px[i]) == 0) continue;
			if (i % 200 < cx) left++; else right++;
		}
		assertTrue("head not at the left: " + left + " / " + right, left > right);
		menu(8);
		find(root(latest()), Button.class, 0).performClick(); // its colour row
		Dialog picker = latest();
		List<ImageButton> buttons = all(root(picker), ImageButton.class, new ArrayList<ImageButton>());
		buttons.get(buttons.size() - 1).performClick(); // the eyedropper, which hands it a colour
		((lib.ui.widget.ColorPicker2) field(objectPage(), "activePopup")).setPickerColor(Color.RED);
		ok(picker);
		int red = 0;
		for (int p : drawn(arrow)) if (p == Color.RED) red++;
		assertTrue("red " + red, red > 20);
		assertShadowDraws(arrow);
	}

	/** The selected item's flip entry draws it as the mirror image of its unflipped drawing. */
	private void assertFlipMirrors(PhotoItem item) throws Exception {
		RectF b = item.getBoundsCopy(new RectF());
		int[] before = drawn(item);
		menu(20);
		int[] after = drawn(item);
		int differ = 0, inked = 0;
		for (int y = 0; y < 200; y++) {
			for (int x = (int) b.left; x < b.right; x++) {
				int p = before[y * 200 + x], q = after[y * 200 + (int) (b.left + b.right) - 1 - x];
				if (Color.alpha(p) != 0) inked++;
				for (int shift = 0; shift < 32; shift += 8) {
					if (Math.abs((p >>> shift & 255) - (q >>> shift & 255)) > 16) {
						differ++;
						break;
					}
				}
			}
		}
		// edge sampling (of the glyph bitmap, of antialiased paths) leaves pixels off by a shade
		assertTrue(differ + " of " + inked + " differ from the mirror image", differ < inked / 50);
	}

	@Test
	public void flippedEmojiIsTheMirrorImage() throws Exception {
		addEmoji(2);
		assertFlipMirrors(layers.getLayers().get(0));
	}

	@Test
	public void groupFromTheLayerListFlipsToItsMirrorImageAndFadesAtOpacity60() throws Exception {
		for (int shape : new int[] {5, 6}) { // a star, then an arrow, which stays selected
			addType(2);
			Dialog d = latest();
			click(find(root(d), RecyclerView.class, 0), shape);
			ok(d);
		}
		ObjectEditorPanel page = objectPage();
		((View) field(page, "layersButton")).performClick();
		View list = (View) field(page, "layerPanel");
		((View) field(list, "multiSelectButton")).performClick();
		ShadowLooper.idleMainLooper();
		View star = find(list, RecyclerView.class, 0).findViewHolderForAdapterPosition(1).itemView;
		EditorUi.find(star, v -> v.getClass().getSimpleName().equals("CardPreview")).performClick();
		((View) field(list, "moreButton")).performClick();
		click(find(root(latest()), RecyclerView.class, 0), 0); // group
		PhotoItem group = layers.getLayers().get(0);
		assertEquals(1, layers.getLayerCount());
		assertFlipMirrors(group);
		menu(7);
		tapSlider(find(root(latest()), LSlider.class, 0), 0.265f); // about 60 of 255
		int opaque = 0;
		for (int p : drawn(group)) opaque = Math.max(opaque, Color.alpha(p));
		assertTrue("alpha " + opaque + " at opacity " + group.getAlpha(), opaque < 200);
	}

	/** Presses the open gradient sheet's add button (after its favourite button): whether the new stop's picker has a dropper, an alpha row. */
	private boolean[] addStopPicker() {
		all(root(latest()), ImageButton.class, new ArrayList<ImageButton>()).get(1).performClick();
		View picker = root(latest());
		return new boolean[] {((ViewGroup) find(picker, ColorFillView.class, 0).getParent()).getChildCount() > 1,
				EditorUi.find(picker, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith("A ")) != null};
	}

	@Test
	public void newImageStopPickerHasAnAlphaRowAndNoDropperAndShapeDialogStopPickerKeepsItsDropper() throws Exception {
		// the home bar's open menu, New image: its colour row's gradient toggle, then its gradient
		((ViewGroup) find(host.getPhotoBottomLayout(), ImageButton.class, 0).getParent()).getChildAt(0).performClick();
		EditorUi.find(popup(), TextView.class, LocaleManager.getString2(activity, 208)).performClick();
		ok(latest()); // discard the made image
		ColorSelectorView colour = find(root(latest()), ColorSelectorView.class, 0);
		colour.getChildAt(0).performClick();
		((ViewGroup) colour.getChildAt(1)).getChildAt(1).performClick();
		assertArrayEquals(new boolean[] {false, true}, addStopPicker());
		addType(2); // the Objects page's shape dialog: a long press on its fill colour edits a gradient
		latest().findViewById(R.id.fill_color).performLongClick();
		assertArrayEquals(new boolean[] {true, true}, addStopPicker());
	}

	@Test
	public void maskColourAndGradientRowsOpenAndItsShadowDraws() throws Exception {
		addType(2);
		ok(latest()); // a rectangle
		menu(3); // its mask
		ok(latest());
		PhotoItem mask = layers.getLayers().get(1);
		for (int entry : new int[] {8, 10}) {
			Dialog before = latest();
			menu(entry);
			assertNotEquals("entry " + entry + " opened nothing", before, latest());
		}
		assertShadowDraws(mask);
	}

	/** The selected text's warp dialog (menu item 17), at its page for the tab labelled tab. */
	private Dialog warpPage(int tab) throws Exception {
		menu(17);
		Dialog d = latest();
		EditorUi.find(root(d), Button.class, LocaleManager.getString2(activity, tab)).performClick();
		ShadowLooper.idleMainLooper();
		return d;
	}

	/** Preset 0 at an amount, on the presets page, OK: the rows the text then takes. */
	private int presetRows(TextElement t, float amount) throws Exception {
		Dialog d = warpPage(570);
		View presets = find(root(d), lib.ui.widget.LPageLayout.class, 0).getChildAt(1);
		find(presets, ImageButton.class, 0).performClick();
		EditorUi.find(presets, Button.class, LocaleManager.getString2(activity, 161)).performClick();
		ShadowLooper.idleMainLooper();
		tapSlider(find(popup(), LSlider.class, 0), amount);
		ok(d);
		return inkRows(t);
	}

	/** A white text object of the given size added to the Objects page and selected. */
	private TextElement addWhiteText(String text, int size) {
		TextElement t = new TextElement(activity);
		t.setText(text, null, -1, false);
		t.setTextColor(new ColorValue(Color.WHITE, Color.WHITE));
		t.setTextSize(size);
		view.addObject(t);
		view.selectObject(t);
		return t;
	}

	@Test
	public void warpPresetBendsMoreAt90AndADraggedKnobBends() throws Exception {
		objectPage();
		TextElement t = addWhiteText("WARPED", 30);
		int flat = inkRows(t), at25 = presetRows(t, 0.25f), at90 = presetRows(t, 0.9f);
		assertTrue(at25 + " rows at 25, " + at90 + " at 90", at90 > at25);
		// the points page, five points: the middle knob sits in the preview's centre
		Dialog d = warpPage(591);
		EditorUi.find(root(d), Button.class, "5").performClick();
		app.drawing.TextEditorView preview = find(root(d), app.drawing.TextEditorView.class, 0);
		// the preview places its knobs as it draws
		preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)));
		float x = preview.getWidth() / 2f, y = preview.getHeight() / 2f;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(0, 0, action, x, action == MotionEvent.ACTION_DOWN ? y : y / 2, 0);
			preview.dispatchTouchEvent(e);
			e.recycle();
		}
		ok(d);
		assertTrue(inkRows(t) + " rows, " + flat + " flat", inkRows(t) > flat);
	}

	@Test
	public void shapeAndArrowFromTheShapePopup() throws Exception {
		addType(2);
		ok(latest());
		addType(2);
		Dialog d = latest();
		// the shape grid lists ShapeFactory's types; "Arrow" is the seventh
		click(find(root(d), RecyclerView.class, 0), 6);
		ok(d);
		assertEquals(2, layers.getLayerCount());
		assertTrue(layers.getLayers().get(0) instanceof ShapeLayer);
		assertTrue(layers.getLayers().get(1) instanceof ArrowShape);
		assertTrue("merged shapes drew nothing", mergeAllAndCountLit() > 20);
	}

	/** Adds emoji cell n of the sticker dialog's category 1 (smileys; category 0 holds the recent ones, empty at first). */
	private void addEmoji(int n) throws Exception {
		addType(3);
		Dialog d = latest();
		root(d).findViewWithTag(1).performClick();
		ShadowLooper.idleMainLooper();
		click(find(root(d), RecyclerView.class, 0), n);
		ok(d);
	}

	@Test
	public void stickerDialogPreviewKeepsOneEmojiInsideItsStrip() throws Exception {
		addType(3);
		Dialog d = latest();
		root(d).findViewWithTag(1).performClick();
		ShadowLooper.idleMainLooper();
		click(find(root(d), RecyclerView.class, 0), 0);
		StringListView strip = find(root(d), StringListView.class, 0);
		Bitmap b = Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888);
		strip.onDraw(new Canvas(b)); // without its background
		// the strip keeps 4 dp clear above the row; a row stretched to the full width overflows it
		int[] top = new int[b.getWidth()];
		b.getPixels(top, 0, b.getWidth(), 0, 1, b.getWidth(), 1);
		for (int p : top) assertEquals(0, Color.alpha(p));
		int[] middle = new int[b.getWidth()];
		b.getPixels(middle, 0, b.getWidth(), 0, b.getHeight() / 2, b.getWidth(), 1);
		int ink = 0;
		for (int p : middle) ink += Color.alpha(p) != 0 ? 1 : 0;
		assertTrue("the emoji drew nothing", ink > 0);
	}

	@Test
	public void emojiFromTheStickerDialog() throws Exception {
		addEmoji(0);
		assertEquals(1, layers.getLayerCount());
		assertTrue(layers.getLayers().get(0) instanceof EmojiLayer);
		assertTrue("merged emoji drew nothing", mergeAllAndCountLit() > 20);
	}

	/** The new image layer's dialog with the picture picked through its photo button and loaded. */
	private Dialog imageDialog(Bitmap picture) throws Exception {
		File png = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream os = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		addType(1);
		Dialog editor = latest();
		String pick = LocaleManager.getString2(activity, 204);
		for (Button b : all(root(editor), Button.class, new ArrayList<Button>())) {
			if (pick.contentEquals(b.getText())) b.performClick();
		}
		ok(latest()); // the document picker notice
		ShadowActivity sa = shadowOf(activity);
		Intent request = sa.getNextStartedActivityForResult().intent;
		sa.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// the loading dialog covers the editor until the picked image has loaded
		Dialog loading = latest();
		waitFor(() -> !loading.isShowing());
		return editor;
	}

	@Test
	public void imageLayerFromAPickedImage() throws Exception {
		Bitmap red = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		ok(imageDialog(red));
		assertEquals(1, layers.getLayerCount());
		loadedImage();
		int lit = mergeAllAndCountLit();
		assertTrue(lit > 20);
		assertEquals(Color.RED, view.getBitmap().getPixel(100, 100));
	}

	/** A drag over the image dialog's editor through (x, y, x, y, ...) in pixels of its 80x60 picture. */
	private static void drag(PhotoEditView edit, float... xy) {
		float s = edit.getScale(), left = (edit.getWidth() - 80 * s) / 2f, top = (edit.getHeight() - 60 * s) / 2f;
		for (int i = 0; i <= xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int j = Math.min(i, xy.length - 2);
			MotionEvent e = MotionEvent.obtain(0, 0, action, left + xy[j] * s, top + xy[j + 1] * s, 0);
			edit.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The image dialog's mask row (mode 3, two presses of its mode button) with brush button i: 0 move, 1 brush, 2 lasso, 3 eraser. */
	private static void brush(ShapeToolbar bar, int i) throws Exception {
		((View) field(bar, "modeButton")).performClick();
		((View) field(bar, "modeButton")).performClick();
		((View[]) field(bar, "brushButtons"))[i].performClick();
	}

	/** The new image layer once its picture has loaded (on the cache's loader thread). */
	private ImageElement loadedImage() throws Exception {
		ImageElement image = (ImageElement) layers.getLayers().get(0);
		waitFor(() -> image.isCommitted() && drawsSomething(image));
		return image;
	}

	@Test
	public void imageLayerCropFrameCornersAndEdgesNarrowTheArea() throws Exception {
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Canvas c = new Canvas(picture);
		c.clipRect(20, 15, 60, 45);
		c.drawColor(Color.GREEN);
		Dialog d = imageDialog(picture);
		PhotoEditView edit = find(root(d), PhotoEditView.class, 0);
		drag(edit, 80, 60, 40, 30); // the bottom-right corner; fit puts the area back round the whole picture
		((View) field(find(root(d), ShapeToolbar.class, 0), "fitButton")).performClick();
		assertEquals(new android.graphics.Rect(0, 0, 80, 60), edit.getRect());
		drag(edit, 0, 0, 20, 15); // the top-left corner, the right edge, the bottom edge
		drag(edit, 80, 30, 60, 30);
		drag(edit, 40, 60, 40, 45);
		assertEquals(new android.graphics.Rect(20, 15, 60, 45), edit.getRect());
		ok(d);
		int red = 0, green = 0;
		for (int p : drawn(loadedImage())) {
			if (p == Color.RED) red++;
			if (p == Color.GREEN) green++;
		}
		assertEquals(0, red);
		assertTrue(green + " green", green > 400);
	}

	@Test
	public void imageLayerMoveModeDragAddsNoStroke() throws Exception {
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		Dialog d = imageDialog(picture);
		ShapeToolbar bar = find(root(d), ShapeToolbar.class, 0);
		brush(bar, 0);
		drag(find(root(d), PhotoEditView.class, 0), 10, 30, 70, 30);
		assertFalse(((View) field(bar, "undoButton")).isEnabled());
	}

	@Test
	public void imageLayerLassoKeepsTheAreaItEncloses() throws Exception {
		Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Dialog d = imageDialog(picture);
		brush(find(root(d), ShapeToolbar.class, 0), 2);
		drag(find(root(d), PhotoEditView.class, 0), 8, 8, 72, 8, 72, 52, 8, 52, 8, 8);
		ok(d);
		ImageElement image = loadedImage();
		RectF b = image.getBoundsCopy(new RectF());
		int[] px = drawn(image);
		int inside = 0, kept = 0, outside = 0;
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				float ix = (x + 0.5f - b.left) * 80 / b.width(), iy = (y + 0.5f - b.top) * 60 / b.height();
				if (ix > 10 && ix < 70 && iy > 10 && iy < 50) {
					inside++;
					if (px[y * 200 + x] == Color.RED) kept++;
				} else if (b.contains(x + 0.5f, y + 0.5f) && (ix < 6 || ix > 74 || iy < 6 || iy > 54) && Color.alpha(px[y * 200 + x]) != 0) {
					outside++;
				}
			}
		}
		assertTrue(kept + " of " + inside, kept > inside * 0.9);
		assertEquals(0, outside);
	}

	@Test
	public void newTextIsPlacedInThePhotoAndAppliedWithoutHandles() throws Exception {
		Dialog text = textEditor();
		((EditText) text.findViewById(R.id.text)).setText("HMW");
		LGraphicColorView fill = text.findViewById(R.id.text_color);
		fill.performClick();
		fill.setPickerColor(Color.RED); // the eyedropper hands a colour to the open picker
		View swatch = find(fill, ColorCodeBar.class, 0).getChildAt(0);
		shadowOf(swatch).clearWasInvalidated();
		ok(latest());
		assertTrue("the on-screen swatch keeps its old colour", shadowOf(swatch).wasInvalidated());
		ok(text);
		TextElement t = (TextElement) layers.getLayers().get(0);
		RectF box = t.getBoundsCopy(new RectF());
		assertTrue(t.getTextSize() > 0);
		assertTrue(box.toString(), box.left > 0 && box.top > 0 && box.right < 200 && box.bottom < 200);
		view.loadImage(null); // apply, the text still selected
		Bitmap out = view.getBitmap();
		int red = 0;
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				int c = out.getPixel(x, y);
				if (c == Color.RED && box.contains(x, y)) red++;
				assertTrue(x + "," + y, c != 0xff33b5e5 && c != 0xff2d2d2d && c != 0xff808080);
			}
		}
		assertTrue("no red text", red > 20);
	}

	@Test
	public void maskObjectFromATextOutline() throws Exception {
		ObjectEditorPanel panel = objectPage();
		TextElement t = addWhiteText("HH", 80);
		((View) field(panel, "menuButton")).performClick();
		ShadowLooper.idleMainLooper();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewWithTag(3).performClick();
		ok(latest());
		assertEquals(2, layers.getLayerCount());
		PhotoItem mask = layers.getLayers().get(1);
		assertTrue(mask instanceof BasicItem);
		assertTrue("merged mask drew nothing", mergeAndCountLit(java.util.Collections.singletonList(mask)) > 20);
	}

	@Test
	public void objectCanvasSizeFromTheLayersMenu() throws Exception {
		ObjectEditorPanel panel = objectPage();
		((View) field(field(panel, "layerPanel"), "moreButton")).performClick();
		click(find(root(latest()), RecyclerView.class, 0), 6);
		Dialog d = latest();
		List<EditText> inputs = all(root(d), EditText.class, new ArrayList<EditText>());
		inputs.get(0).setText("300");
		inputs.get(1).setText("120");
		ok(d);
		assertEquals(300, view.getObjectCanvasWidth());
		assertEquals(120, view.getObjectCanvasHeight());
		// applying the page gives a picture of the canvas size, the photo in its middle
		TextElement t = new TextElement(activity);
		t.setText("A", null, -1, false);
		view.addObject(t);
		view.loadImage(null);
		assertEquals(300, view.getBitmap().getWidth());
		assertEquals(120, view.getBitmap().getHeight());
		assertEquals(0, Color.alpha(view.getBitmap().getPixel(10, 60)));
		assertEquals(Color.BLACK, view.getBitmap().getPixel(150, 60));
	}

	/** Knob-coloured screen pixels where the rotate knob of an object at 50..100 sits. */
	private int rotateKnobPixels() {
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		float s = view.getScale(), r = LocaleManager.dpToPx(activity, 12);
		int kx = (int) ((view.getWidth() - 200 * s) / 2f + 100 * s + 2 * r + LocaleManager.dpToPx(activity, 4));
		int ky = (int) ((view.getHeight() - 200 * s) / 2f + 75 * s);
		int knob = LocaleManager.getColorCompat(activity, R.color.knob_in), n = 0;
		for (int y = ky - (int) r; y <= ky + r; y++) {
			for (int x = kx - (int) r; x <= kx + r; x++) {
				if (screen.getPixel(x, y) == knob) n++;
			}
		}
		return n;
	}

	@Test
	public void hideRotateOptionTakesTheRotateKnobAway() throws Exception {
		ObjectEditorPanel page = objectPage();
		TextElement t = new TextElement(activity);
		t.setText("H", null, -1, false);
		view.addObject(t);
		t.setBounds(50, 50, 100, 100);
		assertTrue(rotateKnobPixels() > 20);
		((View) field(page, "optionButton")).performClick();
		Dialog d = latest();
		// the first box of the options dialog is "rotate"
		find(root(d), CheckBox.class, 0).performClick();
		ok(d);
		assertEquals(0, rotateKnobPixels());
	}

	/** A tap at view point (vx, vy). */
	private void tap(float vx, float vy) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long now = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(now, now, action, vx, vy, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pixelToolMagnifiesThePickedCentreAndPaintsSinglePixels() throws Exception {
		host.switchPanel("Pixel");
		ShadowLooper.idleMainLooper();
		assertEquals(4, view.getPixelMode());
		float s = view.getScale(); // image pixel (100, 100) in the fitted view picks the centre
		tap(100.5f * s + (view.getWidth() - 200 * s) / 2f, 100.5f * s + (view.getHeight() - 200 * s) / 2f);
		assertEquals(1, view.getPixelMode());
		// the pen one cell (an image pixel at the pixel scale) right of the view's centre
		tap(view.getWidth() / 2f + view.getPixelScale(), view.getHeight() / 2f);
		view.loadImage(null);
		Bitmap out = view.getBitmap();
		int painted = 0;
		for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) if (out.getPixel(x, y) != Color.BLACK) painted++;
		assertEquals(Color.WHITE, out.getPixel(101, 100));
		assertEquals(1, painted);
	}

	/** The host's Os.rename moves nothing, and FileUtils.delete2 renames a file before deleting it. */
	@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
	public static class RenamingLinux extends ShadowLinux {
		@Implementation
		protected void rename(String from, String to) {
			new File(from).renameTo(new File(to));
		}
	}

	@Test
	@Config(shadows = RenamingLinux.class)
	public void fontIsImportedFavouredPickedForTextAndDeleted() throws Exception {
		// a font file from the test class path (Robolectric's native runtime ships its fonts)
		File ttf = new File(activity.getCacheDir(), "Arvo-Regular.ttf");
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Regular.ttf")) {
			Files.copy(in, ttf.toPath());
		}
		Dialog text = textEditor();
		((EditText) text.findViewById(R.id.text)).setText("Font");
		text.findViewById(R.id.font).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != text
				&& !all(root(ShadowDialog.getLatestDialog()), LTabBar.class, new ArrayList<LTabBar>()).isEmpty());
		Dialog picker = ShadowDialog.getLatestDialog();
		// path bar: up, new folder, import, delete
		List<ImageButton> buttons = all(root(picker), ImageButton.class, new ArrayList<ImageButton>());
		buttons.get(2).performClick();
		ok(latest()); // the document picker notice
		ShadowActivity sa = shadowOf(activity);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ttf)));
		ShadowLooper.idleMainLooper();
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> progress.findViewById(R.id.button1).isEnabled());
		ok(progress);
		RecyclerView custom = find(root(picker), RecyclerView.class, 1);
		waitFor(() -> custom.getAdapter().getItemCount() == 2); // the font and the footer row
		find(root(picker), LTabBar.class, 0).setSelectedItem(1);
		ShadowLooper.idleMainLooper();
		View row = custom.findViewHolderForAdapterPosition(0).itemView;
		// the star adds it to the favourites tab
		find(row, android.widget.ImageView.class, 1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, find(root(picker), RecyclerView.class, 2).getAdapter().getItemCount());
		row.performClick();
		ShadowLooper.idleMainLooper();
		ok(text);
		TextElement t = (TextElement) layers.getLayers().get(0);
		assertEquals("Arvo-Regular", t.getFont().getFontName());
		assertNotNull(t.getFont().getTypeface());
		// delete it again: select all in the delete dialog, confirm, close the log
		Dialog text2 = textEditor();
		text2.findViewById(R.id.font).performClick();
		ShadowLooper.idleMainLooper();
		Dialog picker2 = ShadowDialog.getLatestDialog();
		all(root(picker2), ImageButton.class, new ArrayList<ImageButton>()).get(3).performClick();
		Dialog delete = latest();
		find(root(delete), ImageButton.class, 0).performClick();
		ok(delete);
		Dialog log = ShadowDialog.getLatestDialog();
		waitFor(() -> log.findViewById(R.id.button1).isEnabled());
		ok(log);
		assertFalse(new File(activity.getExternalFilesDir(null), "font/Arvo-Regular.ttf").exists());
		RecyclerView custom2 = find(root(picker2), RecyclerView.class, 1);
		waitFor(() -> custom2.getAdapter().getItemCount() == 1);
	}
}

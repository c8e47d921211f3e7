/*
 * Opens PhotoViewActivity on a 64x48 PNG written to the cache directory. Each test presses a tool
 * page's button in the Home row, changes one setting by touch or by a direct call, presses the
 * action bar's apply button and reads pixels from the photo view's bitmap. openTool finds the
 * button by its localized label and checks the view's page key; apply clicks the enabled apply
 * control and waits for the key to return to Home. settle and waitFor advance Robolectric's main
 * looper while sleeping real time, so callbacks from work done off the main thread get to run.
 * Tests that need a fresh page, or that check stored state, call openEditor again with the same
 * intent.
 */
package app.activity;

import static app.activity.EditorUi.find;
import static app.activity.EditorUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.res.LocaleManager;
import core.editor.PhotoView;
import lib.ui.widget.LSlider;

/**
 * The colour, curve, level, filter, correction, denoise and free-crop pages, each opened from
 * the editor's tool row on a viewed 64x48 PNG (left half orange, right half blue), given one
 * setting, applied with the page's apply button, and checked in the editor's bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorFilterPagesTest {
    /**
     * Colour of columns 0..31; the channel sum is 350.
     */
    private static final int LEFT = Color.rgb(200, 100, 50);
    /**
     * Colour of columns 32..63.
     */
    private static final int RIGHT = Color.rgb(40, 80, 160);

    private PhotoViewActivity activity;
    private PhotoEditLayout host;
    private PhotoView view;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted before any activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(LEFT);
        // Repaints x 32..63 in every row, so the split falls exactly between columns 31 and 32.
        for (int y = 0; y < 48; y++) for (int x = 32; x < 64; x++) bmp.setPixel(x, y, RIGHT);
        File file = new File(context.getCacheDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and the quality argument is ignored for it, so the pixels read back
            // exactly as set.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Kept in a field so that openEditor can build a fresh activity on the same file.
        intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setClass(context, PhotoViewActivity.class);
        openEditor();
    }

    private Intent intent;

    private void openEditor() throws InterruptedException {
        activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        // The host is looked up again on every poll because the layout may not exist yet on the
        // first pass; the loop stops once its photo view reports loaded.
        waitFor(() -> {
            host = find(activity.getWindow().getDecorView(), PhotoEditLayout.class, null);
            return host != null && host.getPhotoView().isLoaded();
        });
        view = host.getPhotoView();
    }

    /**
     * Waits about 300 ms without a condition: 15 rounds of 20 ms of looper time plus 20 ms of
     * sleep. It is used after clicks that have no specific state to wait for.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static View findAny(View v, String text) {
        // Exact text match on the first TextView found depth-first; Buttons are TextViews and
        // match too.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findAny(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private String str(int id) {
        return LocaleManager.getString2(activity, id);
    }

    /** Presses the page's button in the Home tool row. */
    private void openTool(String key, int labelId) throws InterruptedException {
        // The button is found by the page's localized label, and the assert names the page key so
        // that a missing label is reported by key.
        Button b = find(host, Button.class, str(labelId));
        assertNotNull("tool button " + key, b);
        b.performClick();
        settle();
        // The page key confirms that the click opened the expected page and not some other one.
        assertEquals(key, view.getPageKey());
    }

    /** Presses the enabled apply button of the action bar and waits for the page to close. */
    private void apply() throws InterruptedException {
        String label = str(49);
        // Same rule as the other helpers: exact tooltip for an ImageButton, case-insensitive text
        // for a Button.
        View button = find(host.getActionView(), v -> v instanceof ImageButton ? label.equals(String.valueOf(v.getTooltipText()))
                : v instanceof Button && label.equalsIgnoreCase(((Button) v).getText().toString()));
        assertNotNull("apply button", button);
        assertTrue("apply enabled", button.isEnabled());
        button.performClick();
        waitFor(() -> "Home".equals(view.getPageKey()));
    }

    private void touch(View target, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event whose down time equals its event time; it is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags the shown parameter slider to its maximum, as a user would. */
    private void slideToMax(View in) throws InterruptedException {
        LSlider slider = find(in, LSlider.class, null);
        assertNotNull("slider", slider);
        // The rightmost pixel still inside the slider. Down and up land at the same spot, with no
        // move between them.
        float x = slider.getWidth() - 1;
        touch(slider, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f);
        settle();
    }

    /** Clicks the filter thumbnail labelled with the title. */
    private void pickFilter(String title) throws InterruptedException {
        // labels are set when the thumbnails are rendered; the strip may be folded
        waitFor(() -> findAny(host, title) != null);
        // The label's parent is the thumbnail item, and its first child is the clickable
        // thumbnail.
        TextView label = (TextView) findAny(host, title);
        ViewGroup item = (ViewGroup) label.getParent();
        item.getChildAt(0).performClick();
        settle();
    }

    /** A touch at image pixel (x, y), mapped as the photo view maps it (fit scale, centred). */
    private void touchImage(int action, float x, float y) {
        float s = view.getScale();
        // Maps image pixels to view pixels. With a 400x300 view at scale 5, the 64x48 image fills
        // 320x240 offset by (40, 30), so image (50, 24) becomes (290, 150).
        touch(view, action, x * s + (view.getWidth() - 64 * s) / 2f, y * s + (view.getHeight() - 48 * s) / 2f);
    }

    private static int luma(int c) {
        // A plain sum from 0 to 765, unweighted, used only to compare brightness.
        return Color.red(c) + Color.green(c) + Color.blue(c);
    }

    @Test
    public void colorPageRaisesExposure() throws Exception {
        openTool("Color", 433);
        LSlider exposure = find(host, LSlider.class, null);
        // Sets the first slider found directly, rather than by touch.
        exposure.setProgress(100);
        settle();
        apply();
        assertTrue(luma(view.getBitmap().getPixel(10, 10)) > luma(LEFT) + 60);
        assertTrue(view.isModified());
    }

    /** On a newly opened editor, the Colour page's next-page arrow pressed pages times, its shown slider at index set and applied. */
    private int colourApplied(int pages, int index, int value) throws InterruptedException {
        openEditor();
        openTool("Color", 433);
        // The page indicator whose text starts with " 1/"; the arrow is the sibling just after it.
        View label = find(host, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(" 1/"));
        ViewGroup top = (ViewGroup) label.getParent();
        for (int i = 0; i < pages; i++) top.getChildAt(top.indexOfChild(label) + 1).performClick();
        java.util.List<LSlider> sliders = new java.util.ArrayList<>();
        // The predicate adds each slider and then returns false, so the search never stops early
        // and fills the list in depth-first order.
        find(host, v -> v instanceof LSlider && sliders.add((LSlider) v) && false);
        sliders.get(index).setProgress(value);
        settle();
        apply();
        // (40, 10) lies in the blue half.
        return view.getBitmap().getPixel(40, 10);
    }

    @Test
    public void colorPageSlidersActUpToTheirEnds() throws Exception {
        // The second slider on the first page, at 100 and then at 127, must raise the sum by more
        // than 30.
        int b100 = colourApplied(0, 1, 100), b127 = colourApplied(0, 1, 127);
        assertTrue(luma(b100) + " " + luma(b127), luma(b127) > luma(b100) + 30);
        // After two arrow presses, the first slider at 17000 must push red above blue by over 30
        // more than at 12000.
        int k12000 = colourApplied(2, 0, 12000), k17000 = colourApplied(2, 0, 17000);
        assertTrue(Color.red(k17000) - Color.blue(k17000) > Color.red(k12000) - Color.blue(k12000) + 30);
    }

    /** Drags the curve's top end down: every level maps to about half. */
    private void lowerCurveEnd() throws InterruptedException {
        dragCurve(1, 1, 1, 0.5f);
    }

    /** Drags in the curve box from (x0, y0) to (x1, y1), given as 0..1 of its input and output. */
    private void dragCurve(float x0, float y0, float x1, float y1) throws InterruptedException {
        // the curve box is placed by the overlay's draw
        view.draw(new android.graphics.Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // The box side is 60% of the shorter view side, inset 16 px from the right and top, with a
        // usable span of size - 2. For a 400x300 view, size is 180, left is 205 and bottom is 195,
        // so (1, 1) maps to (383, 17).
        float size = Math.min(view.getWidth(), view.getHeight()) * 0.6f;
        float left = view.getWidth() - 16 - size + 1, bottom = 16 + size - 1;
        touch(view, MotionEvent.ACTION_DOWN, left + x0 * (size - 2), bottom - y0 * (size - 2));
        touch(view, MotionEvent.ACTION_MOVE, left + x1 * (size - 2), bottom - y1 * (size - 2));
        touch(view, MotionEvent.ACTION_UP, left + x1 * (size - 2), bottom - y1 * (size - 2));
        settle();
    }

    @Test
    public void curvePageAppliesTheDraggedCurve() throws Exception {
        openTool("Filter.Color.Curve", 441);
        lowerCurveEnd();
        apply();
        int c = view.getBitmap().getPixel(10, 10);
        // With every level halved, LEFT's red 200 becomes about 100 and its green 100 about 50.
        assertEquals(100, Color.red(c), 6);
        assertEquals(50, Color.green(c), 6);
    }

    @Test
    public void curvePageImportsAPhotoshopCurve() throws Exception {
        openTool("Filter.Color.Curve", 441);
        // .acv: version 1, one (composite) curve of 2 points given as (output, input)
        File acv = new File(activity.getCacheDir(), "half.acv");
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(new FileOutputStream(acv))) {
            // Shorts: version 1, one curve, two points, then (0, 0) and (output 128, input 255).
            // This halves each level: red 200 becomes 100 on the left, and blue 160 becomes 80 at
            // (50, 10) on the right.
            for (int v : new int[]{1, 1, 2, 0, 0, 128, 255}) out.writeShort(v);
        }
        // what the page's import menu calls with the picked file
        assertTrue(new app.editor.CurveController(view).loadCurves(activity, Uri.fromFile(acv)));
        settle();
        apply();
        assertEquals(100, Color.red(view.getBitmap().getPixel(10, 10)), 2);
        assertEquals(80, Color.blue(view.getBitmap().getPixel(50, 10)), 2);
    }

    @Test
    public void levelPageAppliesTheDraggedLevels() throws Exception {
        openTool("Filter.Color.Level", 442);
        lowerCurveEnd();
        apply();
        // The same drag as on the curve page halves LEFT's red from 200 to 100.
        assertEquals(100, Color.red(view.getBitmap().getPixel(10, 10)), 6);
    }

    @Test
    public void levelPageBlackPointDragDarkensTheShadows() throws Exception {
        openTool("Filter.Color.Level", 442);
        dragCurve(0, 0, 0.25f, 0); // black point to input 64
        apply();
        int c = view.getBitmap().getPixel(50, 10);
        assertEquals(0, Color.red(c), 4); // 40 -> 0
        assertEquals(21, Color.green(c), 4); // 80 -> (80 - 64) * 255 / 191
    }

    @Test
    public void effectPageBrightensWithTheSlider() throws Exception {
        openTool("Filter.Effect", 454);
        // pickFilter waits until the thumbnail labels are rendered before clicking.
        pickFilter(str(438));
        slideToMax(find(host, EffectTabBar.class, null));
        apply();
        assertTrue(luma(view.getBitmap().getPixel(10, 10)) > luma(LEFT) + 60);
    }

    @Test
    public void effectBrushAreaLimitsTheFilterToTheStroke() throws Exception {
        openTool("Filter.Effect", 454);
        pickFilter(str(517)); // invert
        // the mode button steps whole image -> shape -> brush
        FilterToolbar toolbar = find(host, FilterToolbar.class, null);
        // Clicks the mode label at most twice, stopping as soon as the filter mode reaches 3.
        for (int i = 0; i < 2 && view.getFilterMode() != 3; i++) {
            find(toolbar, ModeLabelView.class, null).performClick();
            settle();
        }
        assertEquals(3, view.getFilterMode());
        // A large brush, then a stroke down column 8 from y 4 to 44, within the orange half.
        view.setFilterBrushSize(200);
        touchImage(MotionEvent.ACTION_DOWN, 4, 24);
        for (int y = 4; y <= 44; y += 4) touchImage(MotionEvent.ACTION_MOVE, 8, y);
        touchImage(MotionEvent.ACTION_UP, 8, 44);
        settle();
        apply();
        Bitmap out = view.getBitmap();
        // Near the stroke, red is inverted from 200 to 55. (56, 24) is far away in the blue half
        // and stays exactly RIGHT.
        assertEquals(255 - Color.red(LEFT), Color.red(out.getPixel(6, 24)), 3);
        assertEquals(RIGHT, out.getPixel(56, 24));
    }

    /** Opens the Effect page with the invert filter in shape mode. */
    private void invertInShapeMode() throws InterruptedException {
        openTool("Filter.Effect", 454);
        pickFilter(str(517)); // invert
        // One click from the whole image steps to shape mode, which the view reports as 2.
        find(find(host, FilterToolbar.class, null), ModeLabelView.class, null).performClick();
        settle();
        assertEquals(2, view.getFilterMode());
    }

    @Test
    public void effectShapeShowsThePreviewInsideItsOutline() throws Exception {
        invertInShapeMode();
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // The view is drawn offscreen so that the unapplied preview can be read from the screen
        // image.
        view.draw(new android.graphics.Canvas(screen));
        // the centre of image pixel (32, 24), the shape's centre, as the view maps it
        float s = view.getScale();
        int c = screen.getPixel((int) (32.5f * s + (view.getWidth() - 64 * s) / 2f), (int) (24.5f * s + (view.getHeight() - 48 * s) / 2f));
        // RIGHT inverted gives red 215 and blue 95.
        assertEquals(255 - Color.red(RIGHT), Color.red(c), 3);
        assertEquals(255 - Color.blue(RIGHT), Color.blue(c), 3);
    }

    /** Inverts inside the page's filter shape of the given hardness; the applied photo's row 24. */
    private int[] invertInShape(int hardness) throws Exception {
        // Each call starts a fresh editor, so both runs filter the unmodified photo.
        openEditor();
        invertInShapeMode();
        view.setFilterShapeHardness(hardness);
        settle();
        apply();
        int[] row = new int[64];
        // Reads the 64 pixels of row 24, with a stride of 64.
        view.getBitmap().getPixels(row, 0, 64, 0, 24, 64, 1);
        return row;
    }

    @Test
    public void softFilterShapeBlendsItsEdge() throws Exception {
        // A hardness of 100 and a hardness of 0 must give different rows.
        assertFalse(java.util.Arrays.equals(invertInShape(100), invertInShape(0)));
    }

    /** Clicks the view of the latest dialog showing the text (button labels may be upper-cased). */
    private static View clickText(String text) throws InterruptedException {
        // Targets whichever dialog opened most recently.
        return clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog(), text);
    }

    private static View clickText(android.app.Dialog d, String text) throws InterruptedException {
        View v = find(d.getWindow().getDecorView(),
                x -> x instanceof TextView && text.equalsIgnoreCase(((TextView) x).getText().toString()));
        assertNotNull(text, v);
        v.performClick();
        settle();
        return v;
    }

    @Test
    public void effectPresetLoadsBackTheSavedParameter() throws Exception {
        openTool("Filter.Effect", 454);
        pickFilter(str(438));
        EffectTabBar bar = find(host, EffectTabBar.class, null);
        LSlider slider = find(bar, LSlider.class, null);
        slideToMax(bar);
        // The value that the saved preset must bring back.
        int saved = slider.getProgress();
        // The preset control is the bar's last child.
        View presetButton = bar.getChildAt(bar.getChildCount() - 1);
        presetButton.performClick();
        settle();
        android.app.Dialog presets = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        presets.findViewById(com.guru.rummy.R.id.button_add).performClick();
        settle();
        ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.guru.rummy.R.id.preset_name)).setText("p1");
        // The first click targets the newest dialog, the name prompt; the second targets the
        // preset list itself.
        clickText(str(632));
        clickText(presets, str(48));
        // Moving the slider to its left end makes its progress differ from the saved value before
        // the preset is loaded.
        touch(slider, MotionEvent.ACTION_DOWN, 0, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, 0, slider.getHeight() / 2f);
        settle();
        assertTrue(slider.getProgress() != saved);
        presetButton.performClick();
        settle();
        ((View) clickText("p1").getParent()).performClick();
        // The bar and slider are looked up anew on each poll rather than reusing bar.
        waitFor(() -> find(host, EffectTabBar.class, null) != null
                && find(find(host, EffectTabBar.class, null), LSlider.class, null).getProgress() == saved);
        apply();
        assertTrue(luma(view.getBitmap().getPixel(10, 10)) > luma(LEFT) + 60);
    }

    private static View findAll(View v, EditorUi.Match m) {
        // Depth-first, like findAny, but matching any predicate.
        if (m.ok(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findAll(((ViewGroup) v).getChildAt(i), m);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The thumbnail of strip slot i (the strip may be folded). */
    private View slot(int i) {
        // Slots carry Integer tags. Only attached thumbnails count, and equals also copes with a
        // null tag.
        return findAll(host, v -> v instanceof ThumbnailView && v.isAttachedToWindow() && Integer.valueOf(i).equals(v.getTag()));
    }

    private String slotTitle(int i) {
        // The title is the second child of the slot's parent.
        return ((TextView) ((ViewGroup) slot(i).getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void filterOrderIsKeptForTheNextVisit() throws Exception {
        openTool("Filter.Effect", 454);
        // Titles appear only once the thumbnails are rendered, so the test waits before reading
        // one.
        waitFor(() -> slotTitle(2).length() > 0);
        String third = slotTitle(2);
        // scroll strip -> its frame -> the button column -> sort button
        View scroll = (View) slot(0).getParent().getParent().getParent().getParent();
        ((ViewGroup) ((ViewGroup) scroll.getParent()).getChildAt(1)).getChildAt(0).performClick();
        settle();
        // The sort dialog's list; its adapter reorders items directly.
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) findAll(
                org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof androidx.recyclerview.widget.RecyclerView);
        ((lib.ui.widget.DraggableListAdapter) list.getAdapter()).onItemMove(2, 1);
        // Confirms the sort dialog with the same label string the apply control carries.
        clickText(str(49));
        // Moving item 2 to position 1 puts the old third title in slot 1.
        assertEquals(third, slotTitle(1));
        // a new editor builds the page anew from the stored order
        openEditor();
        openTool("Filter.Effect", 454);
        waitFor(() -> slotTitle(2).length() > 0);
        assertEquals(third, slotTitle(1));
    }

    @Test
    public void transformPageRoundsTheCorners() throws Exception {
        openTool("Filter.Effect2", 455);
        pickFilter(str(519));
        slideToMax(find(host, EffectTabBar.class, null));
        apply();
        Bitmap out = view.getBitmap();
        // The corner pixel (1, 1) must be fully transparent, while (10, 24) on the left edge keeps
        // LEFT.
        assertEquals(0, Color.alpha(out.getPixel(1, 1)));
        assertEquals(LEFT, out.getPixel(10, 24));
    }

    @Test
    public void fishEyeAtItsTopAmountMagnifiesTheCentre() throws Exception {
        // a white 8x8 square around the fish-eye's centre (32, 24)
        for (int y = 20; y < 28; y++) for (int x = 28; x < 36; x++) view.getBitmap().setPixel(x, y, Color.WHITE);
        openTool("Filter.Effect2", 455);
        pickFilter(str(525));
        slideToMax(find(host, EffectTabBar.class, null));
        apply();
        // (38, 24) lies outside the square's columns 28..35, so it turns white only if the centre
        // is magnified.
        assertEquals(Color.WHITE, view.getBitmap().getPixel(38, 24));
    }

    @Test
    public void framePageDrawsAnOutline() throws Exception {
        openTool("Filter.Frame", 456);
        pickFilter(str(529));
        slideToMax(find(host, EffectTabBar.class, null));
        apply();
        Bitmap out = view.getBitmap();
        // Alpha is forced opaque, so only the RGB channels must be white.
        assertEquals(Color.WHITE, out.getPixel(0, 0) | 0xff000000);
        assertEquals(Color.WHITE, out.getPixel(out.getWidth() - 1, out.getHeight() / 2) | 0xff000000);
    }

    @Test
    public void dropShadowAtBlurZeroHasASharpEdge() throws Exception {
        openTool("Filter.Frame", 456);
        pickFilter(str(531));
        EffectTabBar bar = find(host, EffectTabBar.class, null);
        // the more button steps from Margin to Blur, the fourth parameter
        for (int i = 0; i < 3; i++) bar.getChildAt(1).performClick();
        LSlider blur = find(bar, LSlider.class, null);
        // Dragging to the left end sets the blur to 0.
        touch(blur, MotionEvent.ACTION_DOWN, 0, blur.getHeight() / 2f);
        touch(blur, MotionEvent.ACTION_UP, 0, blur.getHeight() / 2f);
        settle();
        assertEquals(0, blur.getProgress());
        apply();
        // along the middle row, right of the photo's blue half: blue, then black shadow, then
        // white background, with at most one pixel between each
        Bitmap out = view.getBitmap();
        int between = 0;
        for (int x = 40; x < out.getWidth(); x++) {
            int c = out.getPixel(x, out.getHeight() / 2);
            // Counts the pixels from x 40 on that are not blue, black or white.
            between += c == RIGHT || c == Color.BLACK || c == Color.WHITE ? 0 : 1;
        }
        assertTrue("pixels between " + between, between <= 2);
    }

    @Test
    public void whiteBalanceTapGreysTheTappedColour() throws Exception {
        openTool("Filter.Correction", 542);
        // Picks the page's tool by its label, then taps (50, 24) in the blue half.
        find(host, Button.class, str(543)).performClick();
        settle();
        touchImage(MotionEvent.ACTION_DOWN, 50, 24);
        touchImage(MotionEvent.ACTION_UP, 50, 24);
        settle();
        apply();
        int c = view.getBitmap().getPixel(50, 24);
        // Channels within 4 of each other mean the tapped colour came out grey.
        assertEquals(Color.red(c), Color.blue(c), 4);
        assertEquals(Color.green(c), Color.blue(c), 4);
    }

    @Test
    public void lensCorrectionAtItsLowestAmountFitsTheFrame() throws Exception {
        openTool("Filter.Correction", 542);
        find(host, Button.class, str(545)).performClick();
        settle();
        LSlider amount = find(find(host, EffectTabBar.class, null), LSlider.class, null);
        touch(amount, MotionEvent.ACTION_DOWN, 0, amount.getHeight() / 2f);
        touch(amount, MotionEvent.ACTION_UP, 0, amount.getHeight() / 2f);
        settle();
        // -200 is the progress at the slider's left end.
        assertEquals(-200, amount.getProgress());
        apply();
        Bitmap out = view.getBitmap();
        int clear = 0;
        // Counts fully transparent pixels, which must stay under half of 3072.
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) clear += Color.alpha(out.getPixel(x, y)) == 0 ? 1 : 0;
        assertTrue(clear < 64 * 48 / 2);
        assertEquals(LEFT, out.getPixel(10, 24));
        assertEquals(RIGHT, out.getPixel(53, 24));
    }

    /** Whether the photo view, drawn, shows a corner knob at image pixel (x, y). */
    private boolean knobAt(float x, float y) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        float s = view.getScale();
        int vx = (int) (x * s + (view.getWidth() - 64 * s) / 2f), vy = (int) (y * s + (view.getHeight() - 48 * s) / 2f);
        // Clamping to width - 2 and height - 2 keeps a knob at the image's far corner, such as
        // (64, 48), readable inside the screen bitmap.
        return shot.getPixel(Math.min(vx, shot.getWidth() - 2), Math.min(vy, shot.getHeight() - 2)) == activity.getColor(com.guru.rummy.R.color.knob_in);
    }

    @Test
    public void perspectiveQuadsStartOnThePhotoAndLeaveItAsItIs() throws Exception {
        // A copy of the photo before the page opens, kept for the pixel comparison below.
        Bitmap before = view.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        openTool("Filter.Correction", 542);
        find(host, Button.class, str(133)).performClick();
        settle();
        // A knob at (48, 36), three quarters along each side, shows where the quads start.
        assertTrue(knobAt(48, 36));
        // the warp button, third of the filter's buttons, with the corners where they start
        ((ViewGroup) find(host, FilterButtonBar.class, null).getChildAt(0)).getChildAt(2).performClick();
        settle();
        apply();
        int changed = 0;
        // Fewer than 5% of the pixels (153) may differ from the copy.
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) changed += view.getBitmap().getPixel(x, y) == before.getPixel(x, y) ? 0 : 1;
        assertTrue("changed " + changed, changed < 64 * 48 / 20);
        openTool("Filter.Correction", 542);
        // The second variant's button carries the same label followed by " II".
        find(host, Button.class, str(133) + " II").performClick();
        settle();
        assertTrue(knobAt(64, 48));
        String label = str(49);
        // With the corners untouched, apply must stay disabled; only the tooltip is matched here.
        assertFalse("no change", find(host.getActionView(), v -> label.equals(String.valueOf(v.getTooltipText()))).isEnabled());
    }

    @Test
    public void denoiseRemovesASpeck() throws Exception {
        // A single white speck inside the orange half must come back exactly LEFT.
        view.getBitmap().setPixel(10, 10, Color.WHITE);
        openTool("Denoise", 552);
        find(host, Button.class, str(553)).performClick();
        settle();
        apply();
        assertEquals(LEFT, view.getBitmap().getPixel(10, 10));
    }

    @Test
    public void freeCropTrimsToTheDraggedShape() throws Exception {
        openTool("Crop.Free", 648);
        // the mask shape starts over the middle 48x36; dragged right by 16 it keeps x 24..64
        touchImage(MotionEvent.ACTION_DOWN, 30, 24);
        for (int x = 34; x <= 46; x += 4) touchImage(MotionEvent.ACTION_MOVE, x, 24);
        touchImage(MotionEvent.ACTION_UP, 46, 24);
        settle();
        apply();
        // trimmed (the page's default) to what the shape covers
        Bitmap out = view.getBitmap();
        // The shape keeps x 24..64, which is 40 wide and 36 tall, within 2 either way.
        assertEquals(40, out.getWidth(), 2);
        assertEquals(36, out.getHeight(), 2);
        // The crop's left edge falls near x 27 of the photo, in orange; its right edge is in blue.
        assertEquals(LEFT, out.getPixel(3, out.getHeight() / 2));
        assertEquals(RIGHT, out.getPixel(out.getWidth() - 3, out.getHeight() / 2));
    }
}

/*
 * Runs each geometry page of the photo editor under Robolectric against one small generated photo
 * and checks the result pixel by pixel. setUp writes the PNG to the cache directory, opens it in
 * PhotoViewActivity through a view intent and polls until the PhotoEditLayout is in the window and
 * its PhotoView reports the photo loaded; every test relies on host and view being set there. Each
 * test then calls openTool, sets the page through click or direct touch events and finishes with
 * apply, which waits for the editor to return to its Home page before assertSize and getPixel read
 * the new bitmap.
 */
package app.activity;

import static app.activity.EditorUi.find;
import static app.activity.EditorUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.activity.imageoptions.CellGrid;
import app.res.LocaleManager;
import core.editor.PhotoView;
import lib.ui.widget.ColorFillView;
import lib.ui.widget.LSlider;

/**
 * The crop, rotation, straighten, resize and fit pages, each opened from the editor's tool row on
 * a viewed 64x48 PNG (left half orange, right half blue, a green 4x4 mark at the top left), set
 * with the page's own controls, applied with its apply button and checked in the editor's bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryPagesTest {
    /**
     * Three distinct opaque colours, so a sampled output pixel shows which region of the source it
     * came from: LEFT fills columns 0 to 31, RIGHT fills columns 32 to 63, and MARK fills the 4x4
     * corner at the top left.
     */
    private static final int LEFT = Color.rgb(200, 100, 50);
    private static final int RIGHT = Color.rgb(40, 80, 160);
    private static final int MARK = Color.rgb(0, 255, 0);

    /**
     * Assigned only in setUp. host is found by type in the activity's decor view, and view is its
     * PhotoView, whose page key, bitmap and scale the tests read.
     */
    private PhotoViewActivity activity;
    private PhotoEditLayout host;
    private PhotoView view;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so the storage state the activity sees while it is
        // created is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Order matters: the whole bitmap is erased to LEFT first, then the right half is
        // overwritten, and the mark comes last, so the mark replaces LEFT pixels inside the left
        // half.
        bmp.eraseColor(LEFT);
        for (int y = 0; y < 48; y++) for (int x = 32; x < 64; x++) bmp.setPixel(x, y, RIGHT);
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) bmp.setPixel(x, y, MARK);
        File file = new File(context.getCacheDir(), "geometry.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded pixels equal these colours exactly and the colour
            // assertions can compare ints.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setClass(context, PhotoViewActivity.class);
        // setup() takes the activity through create, start and resume, but the photo may not be
        // loaded yet, hence the polling below.
        activity = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        waitFor(() -> {
            // host is looked up again on each poll because the edit layout may not be attached yet
            // when polling starts.
            host = find(activity.getWindow().getDecorView(), PhotoEditLayout.class, null);
            return host != null && host.getPhotoView().isLoaded();
        });
        view = host.getPhotoView();
    }

    /**
     * Gives posted work ten rounds of 20 ms on the main looper's clock, 200 ms in all, with a 10
     * ms real-time sleep after each round, about 100 ms of wall time.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private void click(String text) throws InterruptedException {
        // Takes the first Button whose text matches. A missing button fails with its label in the
        // message instead of a NullPointerException at the click.
        Button b = find(host, Button.class, text);
        assertNotNull("button " + text, b);
        b.performClick();
        settle();
    }

    /** Presses the page's button in the Home tool row. */
    private void openTool(String key, int labelId) throws InterruptedException {
        // Resolves the label through LocaleManager so the test follows the app's current language.
        // It then checks the page key, so a wrong label fails here rather than at apply.
        click(LocaleManager.getString2(activity, labelId));
        assertEquals(key, view.getPageKey());
    }

    /** Presses the enabled apply button of the action bar and waits for the page to close. */
    private void apply() throws InterruptedException {
        String label = LocaleManager.getString2(activity, 49);
        // The apply control is matched either as an ImageButton by its tooltip or as a text Button
        // ignoring case, so the lookup works for both forms of the action bar.
        View button = find(host.getActionView(), v -> v instanceof ImageButton ? label.equals(String.valueOf(v.getTooltipText()))
                : v instanceof Button && label.equalsIgnoreCase(((Button) v).getText().toString()));
        assertNotNull("apply button", button);
        // Checked before the click, so a page that never enabled its apply button fails here with
        // a clear message.
        assertTrue("apply enabled", button.isEnabled());
        button.performClick();
        // The page counts as closed once the editor is back on its Home page key.
        waitFor(() -> "Home".equals(view.getPageKey()));
    }

    private void assertSize(int w, int h) {
        // Width and height are joined into one string, so a failure message shows both sizes at
        // once.
        assertEquals(w + "x" + h, view.getBitmapWidth() + "x" + view.getBitmapHeight());
    }

    @Test
    public void cropToSquare() throws Exception {
        openTool("Crop", 643);
        // nothing to apply while the crop covers the whole image
        assertFalse(host.getActionView().isRightButtonEnabled());
        // On a 64x48 photo the 1 : 1 preset gives the largest centred square, 48x48.
        click("1 : 1");
        apply();
        assertSize(48, 48);
        // centred: columns 8..55 of the source
        assertEquals(LEFT, view.getBitmap().getPixel(0, 0));
        assertEquals(RIGHT, view.getBitmap().getPixel(47, 47));
    }

    @Test
    public void rotateQuarterTurnAndFlip() throws Exception {
        openTool("Rotation", 649);
        // The clockwise quarter turn swaps the sides, so the 64x48 photo becomes 48x64.
        click("+90");
        // the flip buttons follow the angle buttons in the page's grid: flip-h is its first icon
        find(find(host, CellGrid.class, null), ImageButton.class, null).performClick();
        // performClick is called directly here rather than through click, so the looper has to be
        // settled by hand.
        settle();
        apply();
        assertSize(48, 64);
        Bitmap out = view.getBitmap();
        // mirrored, then turned clockwise: the top-left mark ends at the bottom right
        assertEquals(MARK, out.getPixel(47, 63));
        assertEquals(RIGHT, out.getPixel(0, 0));
        assertEquals(LEFT, out.getPixel(0, 63));
    }

    @Test
    public void rotationAfterStraightenIsNotLimited() throws Exception {
        openTool("Straighten", 650);
        // Leaves the straighten page by Back without applying anything, before a different page is
        // opened.
        activity.onBackPressed();
        settle();
        assertEquals("Home", view.getPageKey());
        openTool("Rotation", 649);
        click("+90");
        apply();
        // The full quarter turn still swaps the sides after the straighten visit.
        assertSize(48, 64);
    }

    @Test
    public void straightenCropsTheTurnedCorners() throws Exception {
        openTool("Straighten", 650);
        LSlider slider = find(host, LSlider.class, null);
        long t = SystemClock.uptimeMillis();
        // The touch lands one pixel inside the slider's right end, at half its height. DOWN and UP
        // share one timestamp and position, so this is a tap, not a drag.
        float x = slider.getWidth() - 1, y = slider.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            slider.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
        // The tap at the right end is expected to set the angle to 15 degrees.
        assertEquals(15f, view.getRotationAngle(), 0.01f);
        apply();
        // enlarged by cos 15 + 4/3 sin 15 = 1.311 so that no corner shows
        assertSize(49, 37);
        Bitmap out = view.getBitmap();
        // A point one pixel inside each corner must be fully opaque; a transparent pixel there
        // would mean a turned corner is showing.
        for (int[] p : new int[][]{{1, 1}, {47, 1}, {1, 35}, {47, 35}}) {
            assertEquals(255, Color.alpha(out.getPixel(p[0], p[1])));
        }
    }

    @Test
    public void resizeToPresetWidth() throws Exception {
        openTool("Resize", 651);
        // The 32 preset sets the width, and the height keeps the 4:3 ratio: 48 * 32 / 64 = 24.
        click("32");
        apply();
        assertSize(32, 24);
        // Output (30, 12) maps back to about (60, 24) of the source, inside the RIGHT half.
        assertEquals(RIGHT, view.getBitmap().getPixel(30, 12));
    }

    @Test
    public void fitIntoCanvasWithDropperBackground() throws Exception {
        openTool("Fit", 658);
        // the colour button opens the picker; its dropper takes the colour from the photo
        find(host, ColorFillView.class, null).performClick();
        settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The dropper is the first ImageButton in traversal order whose parent has a ColorFillView
        // as its first child.
        View dropper = find(picker.getWindow().getDecorView(), v -> v instanceof ImageButton
                && ((ViewGroup) v.getParent()).getChildAt(0) instanceof ColorFillView);
        dropper.performClick();
        settle();
        float s = view.getScale();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The point is source pixel (2, 2), inside the green mark. It is mapped to view
            // coordinates by taking 2 * s and adding half the free space on each axis, which
            // assumes the photo is drawn at scale s and centred.
            MotionEvent e = MotionEvent.obtain(t, t, action, 2 * s + (view.getWidth() - 64 * s) / 2f, 2 * s + (view.getHeight() - 48 * s) / 2f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        settle();
        // The picker is still open after the dropper pick, so the chosen colour is confirmed with
        // its button1.
        assertTrue(picker.isShowing());
        picker.findViewById(com.guru.rummy.R.id.button1).performClick();
        settle();
        click("160 x 160");
        apply();
        assertSize(160, 160);
        Bitmap out = view.getBitmap();
        // Both corners lie outside the centred photo, so they show the background taken by the
        // dropper.
        assertEquals(MARK, out.getPixel(0, 0));
        assertEquals(MARK, out.getPixel(159, 159));
        // not enlarged (the page's default), centred
        assertEquals(LEFT, out.getPixel(80 - 20, 80));
        assertEquals(RIGHT, out.getPixel(80 + 20, 80));
    }
}

/*
 * Drives PhotoViewActivity under Robolectric with native graphics, feeding it generated PNG or
 * JPEG files and asserting on the PhotoView inside its layout. Each test starts the editor through
 * launch, which builds the activity, finds the PhotoEditLayout and stores activity, host and view
 * in fields that every helper reads, then waits until a bitmap of the expected width is loaded.
 * Helpers find shown views by type and text, open home-bar popups and rotate the image to make an
 * edit. Loading runs off the main thread, so each step that changes the image is followed by
 * loaded(width) before any assertion.
 */
package app.activity;

import static app.activity.EditorUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

import app.activity.imageoptions.AlertDialogs;
import app.activity.imageoptions.AppLinks;
import app.res.LocaleManager;
import core.editor.PhotoView;

/**
 * The editor's own jobs from its screens, on made images: open (other apps, picker, gallery app,
 * camera, new image), prev/next, discard prompt, undo/redo, compare, zoom, info, recent list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorHomeTest {
    /**
     * Opaque green in ARGB: the fill of the generated images, and the exact pixel value greenRow
     * counts when it samples the drawn view.
     */
    private static final int G = 0xff00ff00;
    private Context context;
    /**
     * Set by attach on every launch or recreation; str, bar, popup, rotate and greenRow all read
     * these, so attach must run before any of them.
     */
    private Activity activity;
    private PhotoEditLayout host;
    private PhotoView view;

    @Before
    public void setUp() {
        // Marks external storage as mounted before any activity is built, so code that checks the
        // storage state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Fills a w x h ARGB bitmap with one colour, compresses it at quality 100 and closes the
     * stream itself, so callers can pass a fresh stream, including one opened through the content
     * resolver.
     */
    private void write(OutputStream out, Bitmap.CompressFormat format, int w, int h, int color) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        bmp.compress(format, 100, out);
        out.close();
    }

    /**
     * Writes under the app's files directory, replacing any earlier file of the same name, and
     * returns a file URI to put in intents.
     */
    private Uri png(String name, int w, int h, int color) throws Exception {
        File file = new File(context.getFilesDir(), name);
        write(new FileOutputStream(file), Bitmap.CompressFormat.PNG, w, h, color);
        return Uri.fromFile(file);
    }

    /** Starts the editor, waits for an image of the width. */
    private ActivityController<PhotoViewActivity> launch(Intent intent, int width) throws InterruptedException {
        // setClass lets callers pass action-only intents, or an intent another activity started,
        // and still target the editor; setup runs create, start and resume before attach waits for
        // the load.
        intent.setClass(context, PhotoViewActivity.class);
        ActivityController<PhotoViewActivity> c = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
        attach(c.get(), width);
        return c;
    }

    /** The editor on a viewed 40x20 green PNG. */
    private ActivityController<PhotoViewActivity> viewed() throws Exception {
        return launch(new Intent(Intent.ACTION_VIEW, png("v.png", 40, 20, G)), 40);
    }

    private void attach(Activity a, int width) throws InterruptedException {
        activity = a;
        // The first shown PhotoEditLayout in depth-first order holds the PhotoView that every
        // assertion reads.
        host = find(activity.getWindow().getDecorView(), PhotoEditLayout.class, null);
        view = host.getPhotoView();
        loaded(width);
    }

    /** Waits for the image and the loading dialog (own thread) to close. */
    private void loaded(int width) throws InterruptedException {
        // The width check tells one image from the next when a test opens several in turn. The
        // dialog part passes when there is no dialog, the latest one is hidden, or its class name
        // lacks Translucent.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return view.isLoaded() && view.getBitmapWidth() == width && (d == null || !d.isShowing() || !d.getClass().getName().contains("Translucent"));
        });
    }

    /**
     * Collects every shown instance of cls in pre-order, parent before children, optionally only
     * those whose text equals text; passing text with a cls that is not a TextView throws
     * ClassCastException.
     */
    private static <T> ArrayList<T> all(View v, Class<T> cls, String text) {
        ArrayList<T> out = new ArrayList<>();
        if (cls.isInstance(v) && v.isShown() && (text == null || text.equals(((TextView) v).getText().toString()))) out.add(cls.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), cls, text));
        return out;
    }

    /**
     * Unlike EditorUi.find, which stops at the first match, this builds the whole list and returns
     * its head, or null when nothing matches.
     */
    private static <T> T find(View v, Class<T> cls, String text) {
        ArrayList<T> found = all(v, cls, text);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Resolves a string id through LocaleManager for the current activity; tests compare view text
     * against these values.
     */
    private String str(int id) {
        return LocaleManager.getString2(activity, id);
    }

    /** Home bottom bar: open, info, compare original/previous, undo, redo (space at 2). */
    private View bar(int i) {
        // Indexes the children of the first shown ImageButton's parent, so i counts the spacer
        // too: 0 open, 1 info, 3 compare original, 4 compare previous, 5 undo, 6 redo.
        return ((ViewGroup) find(host.getPhotoBottomLayout(), ImageButton.class, null).getParent()).getChildAt(i);
    }

    private View popup() {
        // Content of the most recent PopupWindow the application showed, so it must be read right
        // after the click that opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void openMenu(int labelId) {
        bar(0).performClick();
        find(popup(), TextView.class, str(labelId)).performClick();
    }

    private void rotate() throws Exception {
        // Enters the Rotation page, sets 90 degrees and applies it through loadImage(null), which
        // must report success; a 40x20 image becomes 20x40, so later loads expect width 20.
        view.setPage("Rotation", 256);
        view.setRotationAngle(90);
        assertTrue(view.loadImage(null));
        view.setPage("Home", 1);
    }

    private static void touch(View v, int action) {
        // One event at view point (1, 1) with zero down and event times; it is recycled after
        // dispatch because obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private int greenRow() {
        // Draws the whole view into a bitmap of its own size and counts pixels exactly equal to G
        // along the middle row, which measures how wide the image appears; 0 when nothing green is
        // drawn there.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) if (b.getPixel(x, b.getHeight() / 2) == G) n++;
        return n;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void toolGridKeepsStoredOrderPanelSideAndOpensPage() throws Exception {
        // The order is stored before launch so the tool grid is built from it, and the first tool
        // button must read string 658.
        AppSettings.setMenuOrder("Fit,Color");
        viewed();
        ArrayList<Button> tools = all(host.getBottomLayout(), Button.class, null);
        assertEquals(str(658), tools.get(0).getText().toString());
        // Side by side: the sort row's panel-side button, then "right".
        all(host.getBottomLayout(), ImageButton.class, null).get(1).performClick();
        all(popup(), ImageButton.class, null).get(1).performClick();
        assertFalse(AppSettings.isPanelOnLeft());
        // Clicking the first tool switches the view to page Fit, the first key of the stored
        // order.
        tools.get(0).performClick();
        assertEquals("Fit", view.getPageKey());
    }

    @Test
    public void sharedImagesPrevNextAndDiscardPromptOnBack() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(png("a.png", 40, 20, G));
        uris.add(png("b.png", 30, 10, 0xffff0000));
        // From other apps, and from the app's own gallery and file browser.
        for (String action : new String[] {Intent.ACTION_SEND_MULTIPLE, "PhotoViewActivity.OPEN_MULTIPLE"}) {
            // Each pass opens both images with the 40x20 one first; the counter buttons step to
            // 2/2, which loads width 30, and back to 1/2, width 40.
            launch(new Intent(action).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris), 40);
            find(host, Button.class, "2/2").performClick();
            loaded(30);
            find(host, Button.class, "1/2").performClick();
            loaded(40);
        }

        // After the loop the fields hold the second launch; the rotation leaves unsaved changes,
        // so back shows a prompt instead of finishing, and its button1 closes the editor.
        rotate();
        activity.onBackPressed();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(com.guru.rummy.R.id.button1).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickerGalleryAppAndCameraResultsOpenInTheEditor() throws Exception {
        viewed();
        // The open-menu entry with string 204 starts an activity for a result; answering it with a
        // 30x10 PNG of colour -1, opaque white, must load that image.
        openMenu(204);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(png("p.png", 30, 10, -1)));
        loaded(30);

        // Another gallery app, from the editor's list.
        ResolveInfo app = new ResolveInfo();
        // A fake resolver entry for GET_CONTENT with an openable image type gives the list dialog
        // from entry 205 exactly one app to offer.
        app.nonLocalizedLabel = "Gallery";
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.gallery";
        app.activityInfo.name = "com.gallery.Pick";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), app);
        openMenu(205);
        // The app list fills asynchronously, so it is polled until a row exists before the first
        // row is clicked.
        RecyclerView apps = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class, null);
        waitFor(() -> apps.getChildCount() > 0);
        apps.getChildAt(0).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.gallery.Pick", gallery.getComponent().getClassName());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(png("g.png", 36, 10, -1)));
        loaded(36);

        // Entry 206 passes an output URI; writing a 24x12 blue PNG there before returning
        // RESULT_OK with no data intent makes the editor read the image from that URI.
        openMenu(206);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(context.getContentResolver().openOutputStream(out), Bitmap.CompressFormat.PNG, 24, 12, 0xff0000ff);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        loaded(24);
        assertEquals(0xff0000ff, view.getBitmap().getPixel(3, 3));
    }

    @Test
    public void newImageFromTheOpenMenu() throws Exception {
        viewed();
        // Entry 208 opens a size dialog whose first two EditTexts take width 32 and height 16.
        openMenu(208);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<EditText> size = all(dialog.getWindow().getDecorView(), EditText.class, null);
        size.get(0).setText("32");
        size.get(1).setText("16");
        dialog.findViewById(com.guru.rummy.R.id.button1).performClick();
        loaded(32);
        assertEquals(16, view.getBitmapHeight());
        // The new image is filled opaque white and is marked modified.
        assertEquals(0xffffffff, view.getBitmap().getPixel(5, 5));
        assertTrue(view.isModified());
    }

    @Test
    public void undoRedoCompareAndZoomFromTheHomeBars() throws Exception {
        viewed();
        rotate();
        // Bar 5 is undo and shows " 1 " for the rotation; undo restores width 40, then redo at bar
        // 6 shows one step and brings back width 20.
        assertEquals(" 1 ", ((TextView) bar(5)).getText().toString());
        bar(5).performClick();
        loaded(40);
        assertEquals(" 1 ", ((TextView) bar(6)).getText().toString());
        bar(6).performClick();
        loaded(20);

        // Bar 3 switches to view mode 2, compare; the last ImageButton in the middle layout is the
        // hold control.
        bar(3).performClick();
        assertEquals(2, view.getViewMode());
        ArrayList<ImageButton> compareRow = all(host.getMiddleLayout(), ImageButton.class, null);
        View hold = compareRow.get(compareRow.size() - 1);
        // Baseline count for the rotated, portrait image, before the original is held.
        int edited = greenRow();
        touch(hold, MotionEvent.ACTION_DOWN);
        // The original is landscape: held, it fills the view's width.
        assertTrue(greenRow() > edited);
        // Releasing restores the edited image, so the count returns exactly to the baseline; back
        // then returns to mode 1.
        touch(hold, MotionEvent.ACTION_UP);
        assertEquals(edited, greenRow());
        activity.onBackPressed();
        assertEquals(1, view.getViewMode());

        // The zoom label shows the current scale as a rounded percent, so a scale of 0.5 reads
        // 50%; its parent is the control that opens the zoom popup.
        TextView zoom = find(host.getActionView(), TextView.class, Math.round(view.getScale() * 100) + "%");
        ((View) zoom.getParent()).performClick();
        find(popup(), Button.class, "100%").performClick();
        assertEquals(1f, view.getScale(), 0.01f);
        ((View) zoom.getParent()).performClick();
        // Popup: edit, fit, +, background modes 0-3.
        all(popup(), ImageButton.class, null).get(5).performClick();
        // Index 5 counts past edit, fit and + (0 to 2) and then modes 0 to 2, so it selects
        // background mode 2.
        assertEquals(2, view.getBackgroundMode());
    }

    @Test
    public void confirmDialogHelpButtonOpensItsFaqPage() throws Exception {
        viewed();
        // Shows a confirm dialog with a help key; the button labelled string 57 must start an
        // activity whose data is the FAQ URL built from that same key.
        AlertDialogs.showConfirmDialog(activity, "m", str(44), null, "blend-modes", null, "Help.Test");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, str(57)).performClick();
        assertEquals(AppLinks.buildFaqUrl("blend-modes"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void infoShowsMapLinkAndSharesTheImageDetails() throws Exception {
        // A plain JPEG is written, then copied losslessly with a GPS EXIF block at longitude 13.4,
        // latitude 52.5, so the info dialog has a location to link.
        File jpeg = new File(context.getFilesDir(), "info.jpg");
        File plain = new File(context.getFilesDir(), "plain.jpg");
        write(new FileOutputStream(plain), Bitmap.CompressFormat.JPEG, 40, 20, G);
        TiffOutputSet exif = new TiffOutputSet();
        exif.setGPSInDegrees(13.4, 52.5);
        try (OutputStream out = new FileOutputStream(jpeg)) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, exif);
        }
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(jpeg)), 40);
        // A file that has only been opened is not modified.
        assertFalse(view.isModified());
        bar(1).performClick();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(info, Button.class, str(351)).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("query=52.5,13.4"));
        // The copy button (string 314) puts the details on the clipboard; the share button (string
        // 73) must send the same text, naming the file, its 40 x 20 size and MIME type.
        find(info, Button.class, str(314)).performClick();
        String copied = context.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        find(info, Button.class, str(73)).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("info.jpg") && text.contains("40 x 20") && text.contains("image/jpeg"));
        assertEquals(text, copied);
    }

    @Test
    public void sharedImageEditedSurvivesRecreation() throws Exception {
        // Opens through SEND with one stream extra, then edits and recreates; attach reads the
        // fields again from the new instance and waits for the rotated width 20.
        ActivityController<PhotoViewActivity> c = launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, png("v.png", 40, 20, G)), 40);
        rotate();
        c.recreate();
        attach(c.get(), 20);
        // Pixels, modified flag and file name must survive recreation, and undo still returns to
        // width 40.
        assertEquals(40, view.getBitmapHeight());
        assertTrue(view.isModified());
        assertEquals("v.png", view.getImageInfo().getName());
        bar(5).performClick();
        loaded(40);
    }

    @Test
    public void recentListReopensTheEditedImage() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, png("r.png", 40, 20, G)), 40);
        rotate();
        Activity recent = Robolectric.buildActivity(RecentPhotosActivity.class).setup().get();
        // A one-slot array lets the lambda store the RecyclerView it finds, since a lambda can
        // only capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> (list[0] = find(recent.getWindow().getDecorView(), RecyclerView.class, null)) != null
                && list[0].getChildCount() > 0);
        android.widget.ImageView thumb = find(list[0].getChildAt(0), android.widget.ImageView.class, null);
        // Waits for the first row's thumbnail to load before clicking that row.
        waitFor(() -> thumb.getDrawable() != null);
        list[0].getChildAt(0).performClick();
        // The intent the recent screen started is passed to launch, which retargets it to the
        // editor; the reopened image is the rotated 20x40 one.
        launch(shadowOf(recent).getNextStartedActivity(), 20);
        assertEquals(40, view.getBitmapHeight());
    }
}

/*
 * Exercises the home gallery, the image browser, the file browser and the batch screen under
 * Robolectric, against a fake MediaStore provider and a small picture tree in the cache directory.
 * setUp grants storage and media-location permissions, writes 8x6 PNGs and points both
 * file-browser last-directory settings at the tree, so each screen starts there. Tests find shown
 * views by type in layout order, poll the main looper until background loading fills a list or
 * grid, then click items. They assert on stored settings, the sort order the provider last
 * received, started intents and activity results.
 */
package app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.provider.FileShareProvider;
import base.settings.SettingsStore;

/**
 * The home gallery page and the in-app image browser (MediaPickerView) over a small MediaStore;
 * the file browser over pictures/{sub/{c.jpg,d.png}, a.jpg, b.png, notes.txt}; the batch screen
 * (a PhotoPickerActivity) filled by SEND_MULTIPLE and by the browser's multiple pick.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickersTest {

    /**
     * Root of the picture tree and its sub folder, both made in setUp; the .jpg files hold PNG
     * data.
     */
    private File root;
    private File sub;

    /** Images 1 and 2 in album Camera, 3 in Screenshots, all one red PNG; keeps the sort order asked. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so tests can read the sort order the app last passed to query; each query
         * overwrites it.
         */
        static String lastSortOrder;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastSortOrder = sortOrder;
            // Every query returns these same three rows whatever the URI, projection or selection;
            // bucket 10 groups ids 1 and 2, bucket 20 holds id 3.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", "title", "bucket_id",
                    "bucket_display_name", "volume_name"});
            cursor.addRow(new Object[] {1, "a.jpg", "a", "10", "Camera", "external_primary"});
            cursor.addRow(new Object[] {2, "b.jpg", "b", "10", "Camera", "external_primary"});
            cursor.addRow(new Object[] {3, "s.png", "s", "20", "Screenshots", "external_primary"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same cached media.png read-only, so every thumbnail decodes one
            // red image; setUp writes that file before registering the provider.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "media.png"),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Uri image(long id) {
        // The content URI the app is expected to return for a row id, such as image(3) for the
        // Screenshots image.
        return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, "" + id);
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "media.png"), Color.RED);
        // Registered under media, the MediaStore authority, so queries on
        // Images.Media.EXTERNAL_CONTENT_URI reach this fake.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        sub = new File(root, "sub");
        // mkdirs creates root as well, and the assertion requires it to report a new folder.
        assertTrue(sub.mkdirs());
        png(new File(root, "a.jpg"), Color.RED);
        png(new File(root, "b.png"), Color.BLUE);
        png(new File(sub, "c.jpg"), Color.GREEN);
        png(new File(sub, "d.png"), Color.YELLOW);
        // A one-byte non-image file; the browser listings asserted below leave it out.
        Files.write(new File(root, "notes.txt").toPath(), new byte[] {1});
        // Started without a config (home cell 3) and with the batch screen's.
        SettingsStore.getInstance().putString("FileBrowser.LastDir", root.getPath());
        SettingsStore.getInstance().putString("FileBrowser.Batch.LastDir", root.getPath());
    }

    /** The shown views of a type, in layout order. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // isShown checks ancestors too, so children of a hidden group are left out even though the
        // walk still visits them.
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    private static void layout(View view) {
        // A fixed 1080x1920 measure and layout makes RecyclerView and GridView bind child views;
        // without it findViewHolderForAdapterPosition and getChildAt have nothing to return.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Waits for the background query; the list fills when its loading dialog closes. */
    private static RecyclerView awaitList(Activity activity, int count) throws Exception {
        RecyclerView list = null;
        // Up to 300 passes of about 10 ms, re-finding the first RecyclerView in the first
        // MediaPickerView each pass; on timeout the assertion after the loop reports the last
        // count.
        for (int i = 0; i < 300 && (list == null || list.getAdapter().getItemCount() != count); i++) {
            ShadowLooper.idleMainLooper();
            list = views(views(activity.getWindow().getDecorView(), MediaPickerView.class).get(0), RecyclerView.class).get(0);
            Thread.sleep(10);
        }
        assertEquals(count, list.getAdapter().getItemCount());
        layout(list);
        return list;
    }

    private static View item(RecyclerView list, int position) {
        // Needs a prior layout; a position that is not bound gives null here and a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void homeGalleryShowsAlbumsSortsAndOpensTheSelectionInTheEditor() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // The tab toggle is the title bar's only button shown on the home grid page.
        assertTrue(views(views(decor, ActionToolbar.class).get(0), ImageButton.class).get(0).performClick());
        // Two albums; switching the tab stores Gallery and queries by date_modified, newest first.
        RecyclerView list = awaitList(activity, 2);
        assertEquals("Gallery", SettingsStore.getInstance().getString("Home.Tab", ""));
        assertEquals("date_modified DESC", FakeMediaStore.lastSortOrder);
        // Album covers get their thumbnails through app.image's loader thread.
        ImageView cover = views(item(list, 0), ImageView.class).get(0);
        // The cover is set from another thread, so the looper is idled until a BitmapDrawable
        // appears, up to 300 tries.
        for (int i = 0; i < 300 && !(cover.getDrawable() instanceof BitmapDrawable); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);

        // Title bar: refresh, plus, toggle. The plus popup's sort (id 8): name descending.
        List<ImageButton> buttons = views(views(decor, ActionToolbar.class).get(0), ImageButton.class);
        assertEquals(3, buttons.size());
        assertTrue(buttons.get(1).performClick());
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Tag 8 opens a dialog of sort choices; row 1 stores name:desc and sends the provider a
        // case-insensitive name order that falls back to title.
        assertTrue(popup.findViewWithTag(8).performClick());
        ShadowLooper.idleMainLooper();
        RecyclerView choices = views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class).get(0);
        layout(choices);
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        list = awaitList(activity, 2);
        assertEquals("name:desc", SettingsStore.getInstance().getString("Home.Gallery.Sort", ""));
        assertEquals("LOWER(IFNULL(_display_name,title)) DESC", FakeMediaStore.lastSortOrder);

        // Camera (albums by name) lists a back entry and its 2 images.
        assertTrue(item(list, 0).performClick());
        // Row 0 is the back entry, so rows 1 and 2 are the two images, which the final intent
        // lists as ids 1 and 2 in that order.
        list = awaitList(activity, 3);
        // A long press starts the selection, a tap adds to it, the action mode's apply opens both.
        assertTrue(item(list, 1).performLongClick());
        assertTrue(item(list, 2).performClick());
        ShadowLooper.idleMainLooper();
        // The action-mode menu item only shows after a layout of the whole decor; its item id must
        // be 1000.
        layout(decor);
        ActionMenuItemView apply = views(decor, ActionMenuItemView.class).get(0);
        assertEquals(1000, apply.getItemData().getItemId());
        assertTrue(apply.performClick());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("PhotoViewActivity.OPEN_MULTIPLE", started.getAction());
        assertEquals(Arrays.asList(image(1), image(2)), started.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void imageBrowserReturnsThePickAndReopensInItsAlbum() throws Exception {
        // The picker menu's image browser entry (id 1), as the filter and object pages offer it.
        BatchActivity caller = Robolectric.buildActivity(BatchActivity.class).setup().get();
        // Request code 2040; the popup's tag 1 starts ImageBrowserActivity for a result with
        // config ImagePicker.
        ImagePickerLauncher.showPickerMenu(caller, 2040, caller.getWindow().getDecorView(), true, false);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(popup.findViewWithTag(1).performClick());
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals("ImagePicker", request.getStringExtra("ImageBrowserActivity.extra.CONFIG"));

        // Built from that request, the browser gets the same config; its first list shows two
        // albums, and row 1 opens the second one.
        ActivityController<ImageBrowserActivity> controller =
                Robolectric.buildActivity(ImageBrowserActivity.class, request).setup();
        ImageBrowserActivity browser = controller.get();
        assertTrue(item(awaitList(browser, 2), 1).performClick());
        // That album holds one image, so its page has two rows: the back entry and image 3.
        RecyclerView list = awaitList(browser, 2);
        // Single selection: a long press selects nothing, a tap returns the image.
        assertFalse(item(list, 1).performLongClick());
        assertTrue(item(list, 1).performClick());
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        Intent result = shadowOf(browser).getResultIntent();
        // Decoding the result through getPickedUri with request code 2040 yields image 3's content
        // URI.
        assertEquals(image(3), ImagePickerLauncher.getPickedUri(2040, 2041, Activity.RESULT_OK, result));

        // Destroying the browser stores the open album as bucket id and name; a new browser from
        // the same request opens straight into it, and a title shows the name with its count.
        controller.pause().stop().destroy();
        assertEquals("20:Screenshots", SettingsStore.getInstance().getString("ImageBrowser.ImagePicker.LastAlbum", ""));
        browser = Robolectric.buildActivity(ImageBrowserActivity.class, request).setup().get();
        awaitList(browser, 2);
        List<String> titles = new ArrayList<>();
        for (TextView text : views(browser.getWindow().getDecorView(), TextView.class)) {
            titles.add(text.getText().toString());
        }
        assertTrue(titles.toString(), titles.contains("Screenshots(1)"));
    }

    private static void png(File file, int color) throws Exception {
        // Always 8x6 PNG bytes, whatever extension the file name has.
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }


    /** Waits for the background folder scan; the list shows the names when its loading dialog closes. */
    private static GridView awaitFiles(Activity activity, String... names) throws Exception {
        // The grid is looked up once, unlike awaitList, so folder changes are expected to refill
        // this same GridView.
        GridView grid = views(activity.getWindow().getDecorView(), GridView.class).get(0);
        List<String> shown = null;
        // Loops until the shown TextView labels equal names in exact order, laying out the grid
        // each pass so its children exist; every TextView in the grid counts, so any extra text
        // breaks the match.
        for (int i = 0; i < 300 && !Arrays.asList(names).equals(shown); i++) {
            ShadowLooper.idleMainLooper();
            layout(grid);
            shown = new ArrayList<>();
            for (TextView label : views(grid, TextView.class)) {
                shown.add(label.getText().toString());
            }
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(names), shown);
        return grid;
    }

    private static void click(GridView grid, int position) {
        // Clicks the child at that position with id equal to the position, then idles the looper
        // so a folder change or started activity takes effect before the next step.
        grid.performItemClick(grid.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The header's buttons: refresh, view switch, sort, multiple selection, up. */
    private static List<ImageButton> buttons(GridView grid) {
        // The shown ImageButtons under the grid's parent, in layout order.
        return views((View) grid.getParent(), ImageButton.class);
    }

    private static FileBrowserActivity launch(Intent intent) {
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Intent fromHome() {
        // Home cell 3's intent; in extended mode (API 29+) the cell is not built.
        return new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class);
    }

    @Test
    public void browsesSortsAndOpensAnImageInTheEditor() throws Exception {
        FileBrowserActivity activity = launch(fromHome());
        GridView grid = awaitFiles(activity, "sub", "a.jpg", "b.png");
        // Button 2 opens the sort dialog; checking radio 101 and pressing button1 applies the
        // order asserted below.
        assertTrue(buttons(grid).get(2).performClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        views(dialog.getWindow().getDecorView(), RadioGroup.class).get(0).check(101);
        dialog.findViewById(R.id.button1).performClick();
        // Name descending, folders still first; kept for the sub-folder.
        grid = awaitFiles(activity, "sub", "b.png", "a.jpg");
        assertEquals("name:desc", SettingsStore.getInstance().getString("FileBrowser.Sort", ""));
        // Position 0 is the sub folder; inside it d.png comes first, and tapping it opens the
        // editor with a file URI while the browser stays open.
        click(grid, 0);
        grid = awaitFiles(activity, "d.png", "c.jpg");
        click(grid, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(new File(sub, "d.png")), started.getData());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void namesEndingInANumberSortByIt() throws Exception {
        // Only these two folders exist in a sibling of the pictures tree, and the browser must
        // list day1b before day2.
        File days = new File(root.getParentFile(), "days");
        assertTrue(new File(days, "day2").mkdirs());
        assertTrue(new File(days, "day1b").mkdirs());
        SettingsStore.getInstance().putString("FileBrowser.LastDir", days.getPath());
        awaitFiles(launch(fromHome()), "day1b", "day2");
    }

    @Test
    public void sharesTheSelectedImagesThroughTheShareProvider() throws Exception {
        // Registers FileShareProvider under the package name plus .files, so the content URIs it
        // builds for sharing can be opened through the resolver below.
        Robolectric.setupContentProvider(FileShareProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".files");
        FileBrowserActivity activity = launch(fromHome());
        GridView grid = awaitFiles(activity, "sub", "a.jpg", "b.png");
        // Button 3 turns on multiple selection; taps at positions 1 and 2 select a.jpg and b.png.
        assertTrue(buttons(grid).get(3).performClick());
        click(grid, 1);
        click(grid, 2);
        // A long press offers delete (0) and share (1) for the selection.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(popup.findViewWithTag(1).performClick());

        // The share intent must carry two content URIs whose streams read back byte for byte as
        // the files, in selection order.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        String[] names = {"a.jpg", "b.png"};
        for (int i = 0; i < 2; i++) {
            assertEquals("content", uris.get(i).getScheme());
            try (InputStream in = activity.getContentResolver().openInputStream(uris.get(i))) {
                assertArrayEquals(Files.readAllBytes(new File(root, names[i]).toPath()), in.readAllBytes());
            }
        }
    }

    @Test
    public void batchTakesSharedImagesAndTheBrowsersMultiplePick() throws Exception {
        // A SEND_MULTIPLE intent with two file URIs fills the batch screen with two items.
        Intent send = new Intent(RuntimeEnvironment.getApplication(), BatchActivity.class);
        send.setAction(Intent.ACTION_SEND_MULTIPLE);
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                Uri.fromFile(new File(root, "a.jpg")), Uri.fromFile(new File(root, "b.png")))));
        BatchActivity batch = Robolectric.buildActivity(BatchActivity.class, send).setup().get();
        assertEquals(2, batch.getItemCount());

        // The browser's multiple pick (the batch screen's file browser button below API 29).
        ImagePickerLauncher.startFileBrowser2(batch, 90, "ABS_GET_PHOTOS", batch.getKeyPrefix());
        Intent request = shadowOf(batch).getNextStartedActivityForResult().intent;
        FileBrowserActivity browser = launch(request);
        GridView grid = awaitFiles(browser, "sub", "a.jpg", "b.png");
        // Opens sub and selects both images, listed here as c.jpg then d.png.
        click(grid, 0);
        grid = awaitFiles(browser, "c.jpg", "d.png");
        click(grid, 0);
        click(grid, 1);
        Button done = null;
        // Keeps the last shown Button whose text is #78; it must exist, be enabled and accept the
        // click.
        for (Button b : views((View) grid.getParent(), Button.class)) {
            done = "#78".equals(b.getText().toString()) ? b : done;
        }
        assertTrue(done.isEnabled() && done.performClick());
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        // The browser's result is handed back to the batch screen by hand, which adds the two
        // picked images to its two shared ones.
        shadowOf(batch).receiveResult(request, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        assertEquals(4, batch.getItemCount());
    }
}

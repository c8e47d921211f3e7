package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.os.ParcelFileDescriptor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import base.settings.SettingsStore;

/**
 * The home screen's gallery page and the in-app image browser, both MediaPickerView over a
 * MediaStore that holds three images in two albums.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickersTest {

    /** MediaStore's images: Camera holds ids 1 and 2, Screenshots id 3. Remembers the sort order. */
    public static class FakeMediaStore extends ContentProvider {
        static String lastSortOrder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastSortOrder = sortOrder;
            Object[][] rows = {
                    {1L, "a.jpg", "a", "10", "Camera", "external_primary"},
                    {2L, "b.jpg", "b", "10", "Camera", "external_primary"},
                    {3L, "s.png", "s", "20", "Screenshots", "external_primary"}};
            String[] columns = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.VOLUME_NAME};
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
            for (Object[] row : rows) {
                Object[] values = new Object[cursor.getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row[Arrays.asList(columns).indexOf(cursor.getColumnName(i))];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), "media.png");
            if (!file.exists()) {
                Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
                b.eraseColor(Color.RED);
                try (OutputStream out = new FileOutputStream(file)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    throw new FileNotFoundException(e.toString());
                }
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Uri image(long id) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ArrayList<String> texts(View view) {
        ArrayList<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /** Waits for the background query; the list is filled when its loading dialog closes. */
    private static RecyclerView awaitList(Activity activity, int count) throws Exception {
        RecyclerView list = null;
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            list = find(find(activity.getWindow().getDecorView(), MediaPickerView.class), RecyclerView.class);
            if (list != null && list.getAdapter().getItemCount() == count) {
                break;
            }
            Thread.sleep(10);
        }
        assertEquals(count, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Presses the action mode's apply item (id 1000). */
    private static void apply(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        ActionMenuItemView button = find(decor, ActionMenuItemView.class);
        assertNotNull(button);
        assertEquals(1000, button.getItemData().getItemId());
        assertTrue(button.performClick());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homeGalleryOpensTheAlbumSortsAndEditsTheSelection() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The tab toggle is the title bar's one button shown on the home grid page.
        ImageButton toggle = find(find(activity.getWindow().getDecorView(), ActionToolbar.class), ImageButton.class);
        assertTrue(toggle.performClick());
        RecyclerView list = awaitList(activity, 2);
        assertEquals("Gallery", SettingsStore.getInstance().getString("Home.Tab", ""));
        assertEquals("date_modified DESC", FakeMediaStore.lastSortOrder);
        // The album covers get their thumbnails from MediaStore (app.image's loader thread).
        ImageView cover = find(item(list, 0), ImageView.class);
        for (int i = 0; i < 300 && !(cover.getDrawable() instanceof BitmapDrawable); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(cover.getDrawable() instanceof BitmapDrawable);

        // Sort (popup id 8): name descending is stored and queried.
        ImageButton plus = null;
        ViewGroup bar = find(activity.getWindow().getDecorView(), ActionToolbar.class);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View row = bar.getChildAt(i);
            if (row instanceof ViewGroup && row.isShown()) {
                plus = (ImageButton) ((ViewGroup) row).getChildAt(2);
            }
        }
        assertTrue(plus.performClick());
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(popup.findViewWithTag(8).performClick());
        ShadowLooper.idleMainLooper();
        Dialog sort = ShadowDialog.getLatestDialog();
        RecyclerView choices = find(sort.getWindow().getDecorView(), RecyclerView.class);
        choices.measure(0, 0);
        choices.layout(0, 0, 600, 1200);
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        list = awaitList(activity, 2);
        assertEquals("name:desc", SettingsStore.getInstance().getString("Home.Gallery.Sort", ""));
        assertEquals("LOWER(IFNULL(_display_name,title)) DESC", FakeMediaStore.lastSortOrder);

        // Albums are ordered by name: Camera, then Screenshots. Camera lists a back entry and 2 images.
        assertTrue(item(list, 0).performClick());
        list = awaitList(activity, 3);
        // Long press starts the selection, a tap adds to it, the action mode's apply opens both.
        assertTrue(item(list, 1).performLongClick());
        assertTrue(item(list, 2).performClick());
        ShadowLooper.idleMainLooper();
        apply(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("PhotoViewActivity.OPEN_MULTIPLE", started.getAction());
        assertEquals(new ArrayList<>(Arrays.asList(image(1), image(2))),
                started.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void imageBrowserReturnsThePickedImageAndKeepsItsAlbum() throws Exception {
        // The picker menu's "image browser" entry (id 1), as the filter and object pages offer it.
        BatchActivity caller = Robolectric.buildActivity(BatchActivity.class).setup().get();
        ImagePickerLauncher.showPickerMenu(caller, 2040, caller.getWindow().getDecorView(), true, false);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(popup.findViewWithTag(1).performClick());
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals("ImagePicker", request.getStringExtra("ImageBrowserActivity.extra.CONFIG"));

        ActivityController<ImageBrowserActivity> controller =
                Robolectric.buildActivity(ImageBrowserActivity.class, request).setup();
        ImageBrowserActivity browser = controller.get();
        RecyclerView list = awaitList(browser, 2);
        assertTrue(item(list, 1).performClick());
        list = awaitList(browser, 2);
        // Single selection: a long press does not select, a tap returns the image.
        assertFalse(item(list, 1).performLongClick());
        assertTrue(item(list, 1).performClick());
        assertTrue(browser.isFinishing());
        Intent result = shadowOf(browser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, result);
        assertEquals(image(3), ImagePickerLauncher.getPickedUri(2040, 2041, Activity.RESULT_OK, result));

        // The album is kept for the caller's next visit, which opens in it.
        controller.pause().stop().destroy();
        assertEquals("20:Screenshots", SettingsStore.getInstance().getString("ImageBrowser.ImagePicker.LastAlbum", ""));
        browser = Robolectric.buildActivity(ImageBrowserActivity.class, request).setup().get();
        awaitList(browser, 2);
        assertTrue(find(browser.getWindow().getDecorView(), ActionToolbar.class).toString(),
                texts(browser.getWindow().getDecorView()).contains("Screenshots(1)"));
    }
}

package app.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.File;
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
 * The file browser over a folder holding a sub-folder, two images and a text file; the batch
 * screen (PhotoPickerActivity) filled by SEND_MULTIPLE and by the browser's multiple pick.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    private File root;
    private File sub;

    private static void image(File file, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Before
    public void setUp() throws Exception {
        root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pictures");
        sub = new File(root, "sub");
        assertTrue(sub.mkdirs());
        image(new File(root, "a.jpg"), Color.RED);
        image(new File(root, "b.png"), Color.BLUE);
        image(new File(sub, "c.jpg"), Color.GREEN);
        Files.write(new File(root, "notes.txt").toPath(), new byte[] {1});
        // Home cell 3 starts the browser without a config; the picker for the batch screen
        // uses its own key prefix.
        SettingsStore.getInstance().putString("FileBrowser.LastDir", root.getPath());
        SettingsStore.getInstance().putString("FileBrowser.Batch.LastDir", root.getPath());
    }

    private static <T extends View> List<T> collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** Waits for the background scan; the list shows the given names when its loading dialog closes. */
    private static GridView awaitList(Activity activity, String... names) throws Exception {
        GridView grid = collect(activity.getWindow().getDecorView(), GridView.class, new ArrayList<>()).get(0);
        List<String> shown = null;
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            shown = new ArrayList<>();
            for (int p = 0; p < grid.getChildCount(); p++) {
                shown.add(collect(grid.getChildAt(p), TextView.class, new ArrayList<>()).get(0).getText().toString());
            }
            if (shown.equals(Arrays.asList(names))) {
                break;
            }
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(names), shown);
        return grid;
    }

    private static void click(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static FileBrowserActivity launch(Intent intent) {
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void browsesSortsAndOpensAnImageInTheEditor() throws Exception {
        // As home cell 3 starts it (hidden in extended mode, where only the intent reaches it).
        FileBrowserActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class));
        GridView grid = awaitList(activity, "sub", "a.jpg", "b.png");

        // Sort by name descending, folders still first.
        // The first line holds refresh, view switch, sort.
        ViewGroup firstLine = (ViewGroup) grid.getParent();
        View sort = collect(firstLine, ImageButton.class, new ArrayList<>()).get(2);
        assertTrue(sort.performClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        collect(dialog.getWindow().getDecorView(), RadioGroup.class, new ArrayList<>()).get(0).check(101);
        dialog.findViewById(R.id.button1).performClick();
        grid = awaitList(activity, "sub", "b.png", "a.jpg");
        assertEquals("name:desc", SettingsStore.getInstance().getString("FileBrowser.Sort", ""));

        click(grid, 0);
        grid = awaitList(activity, "c.jpg");
        click(grid, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.fromFile(new File(sub, "c.jpg")), started.getData());
        assertFalse(activity.isFinishing());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    @Test
    public void sharesTheSelectedImagesThroughTheShareProvider() throws Exception {
        Robolectric.setupContentProvider(FileShareProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".files");
        FileBrowserActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), FileBrowserActivity.class));
        GridView grid = awaitList(activity, "sub", "a.jpg", "b.png");
        // Refresh, view switch, sort, multiple selection.
        List<ImageButton> buttons = collect((View) grid.getParent(), ImageButton.class, new ArrayList<>());
        assertTrue(buttons.get(3).performClick());
        click(grid, 1);
        click(grid, 2);
        // A long press offers delete (0) and share (1) for the selection.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(popup.findViewWithTag(1).performClick());

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        String[] names = {"a.jpg", "b.png"};
        for (int i = 0; i < 2; i++) {
            assertEquals("content", uris.get(i).getScheme());
            assertArrayEquals(Files.readAllBytes(new File(root, names[i]).toPath()),
                    read(activity.getContentResolver().openInputStream(uris.get(i))));
        }
    }

    @Test
    public void batchTakesSharedImagesAndTheBrowsersMultiplePick() throws Exception {
        Intent send = new Intent(RuntimeEnvironment.getApplication(), BatchActivity.class);
        send.setAction(Intent.ACTION_SEND_MULTIPLE);
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                Uri.fromFile(new File(root, "a.jpg")), Uri.fromFile(new File(root, "b.png")))));
        ActivityController<BatchActivity> controller = Robolectric.buildActivity(BatchActivity.class, send).setup();
        BatchActivity batch = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, batch.showPermissionDialog());
        // The shared images are taken once, not again on the next resume.
        controller.pause().resume();
        assertEquals(2, batch.showPermissionDialog());

        // The browser's multiple pick (the batch screen's file browser button below API 29).
        ImagePickerLauncher.startFileBrowser2(batch, 90, "ABS_GET_PHOTOS", batch.requestStoragePermission());
        Intent request = shadowOf(batch).getNextStartedActivityForResult().intent;
        FileBrowserActivity browser = launch(request);
        GridView grid = awaitList(browser, "sub", "a.jpg", "b.png");
        click(grid, 0);
        grid = awaitList(browser, "c.jpg");
        click(grid, 0);
        Button done = null;
        for (Button b : collect((View) grid.getParent(), Button.class, new ArrayList<>())) {
            if (b.isShown() && b.isEnabled() && "#78".equals(b.getText().toString())) {
                done = b;
            }
        }
        assertTrue(done.performClick());
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        shadowOf(batch).receiveResult(request, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(3, batch.showPermissionDialog());
    }
}

/*
 * Tests PhotoView as an editor. setUp writes a 40x20 PNG and loads it; each test then picks a
 * page, sets that page's parameters and calls loadImage(null) to apply them as one history step.
 * The first test rotates the image and steps through undo and redo, checking the size and where
 * the colours land. The second crops and then resizes, and counts the bitmap-change events a
 * listener receives. Each test follows the same order: the page first, then its settings, then
 * loadImage.
 */
package core.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import app.editor.ToolEvent;

/**
 * The editor canvas on a made PNG (left half red, right half blue, 40x20) opened from the app's
 * files dir: each page's apply is one history step that undo takes back and redo puts again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {
    private Context context;
    private PhotoView view;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The history store lives in the app's external files dir, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The left 20 columns stay red; drawRect fills x from 20 to 40 with blue.
        final Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        final Paint p = new Paint();
        p.setColor(Color.BLUE);
        new Canvas(bmp).drawRect(20, 0, 40, 20, p);
        final File file = new File(context.getFilesDir(), "made.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        view = new PhotoView(context);
        // Lossless history store, so pixels compare exactly after undo and redo.
        view.setUndoEnabled(2);
        view.setUndoStoreEngineLosslessThreshold(Long.MAX_VALUE);
        // loadInfo reads the file and deliver puts it into the view, so each test starts from this
        // loaded image.
        view.deliver(view.loadInfo(Uri.fromFile(file)), false);
    }

    /**
     * True when red, green and blue each differ by less than 8; alpha is not compared.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
    }

    @Test
    public void rotateAppliesAndUndoRedoStepThroughHistory() throws Exception {
        assertTrue(view.isLoaded());
        assertEquals(40, view.getBitmapWidth());
        // Kept to show that an applied step gives the bitmap a new id.
        final String firstId = view.getBitmapId();

        view.setPage("Rotation", 256);
        // Worked sizes: turning 40x20 by 90 degrees gives 20 wide and 40 high.
        view.setRotationAngle(90);
        assertTrue(view.loadImage(null));
        assertEquals(20, view.getBitmapWidth());
        assertEquals(40, view.getBitmapHeight());
        // Turned clockwise: the red left half is now on top.
        assertTrue(near(Color.RED, view.getBitmap().getPixel(10, 5)));
        // (10, 35) is in the lower half, which came from the blue right half.
        assertTrue(near(Color.BLUE, view.getBitmap().getPixel(10, 35)));
        assertTrue(view.isModified());
        assertFalse(firstId.equals(view.getBitmapId()));
        assertEquals(1, view.getUndoCount());

        // Undo restores 40x20 with red on the left at (5, 10) and blue on the right at (35, 10),
        // and moves the single step from the undo count to the redo count.
        assertTrue(view.undo());
        assertEquals(40, view.getBitmapWidth());
        assertTrue(near(Color.RED, view.getBitmap().getPixel(5, 10)));
        assertTrue(near(Color.BLUE, view.getBitmap().getPixel(35, 10)));
        assertEquals(0, view.getUndoCount());
        assertEquals(1, view.getRedoCount());
        assertTrue(view.canCompare(true));

        // Redo applies the rotation again and empties the redo count.
        assertTrue(view.redo());
        assertEquals(20, view.getBitmapWidth());
        assertTrue(near(Color.RED, view.getBitmap().getPixel(10, 5)));
        assertEquals(0, view.getRedoCount());
    }

    @Test
    public void cropAndResizeMakeTheChosenSize() throws Exception {
        final ArrayList<ToolEvent> changes = new ArrayList<>();
        // Registered as the home page does: every page, bitmap changes only.
        view.addEventListener(null, 65535, 4, new PhotoView.EventListener() {
            @Override
            public void onEvent(ToolEvent event) {
                changes.add(event);
            }
        });

        view.setPage("Crop", 512);
        // On a 40x20 image a 1:1 rect is limited by the height, so it is 20 wide.
        view.setCropRatio(1, 1);
        assertEquals(20, view.getCroppingRect().width());
        assertTrue(view.loadImage(null));
        assertEquals(20, view.getBitmapWidth());
        assertEquals(20, view.getBitmapHeight());
        // The crop sends one event, which carries the new width of 20.
        assertEquals(1, changes.size());
        assertEquals(20, changes.get(0).width);

        view.setPage("Resize", 1024);
        view.setResizeMode(1);
        // Goes from 20x20 to 8x5, so with these settings the aspect ratio is not kept.
        view.setResizeBySize(8, 5);
        assertTrue(view.loadImage(null));
        assertEquals(8, view.getBitmapWidth());
        assertEquals(5, view.getBitmapHeight());
        // The crop and the resize each count as one undo step, and each sent one event.
        assertEquals(2, view.getUndoCount());
        assertEquals(2, changes.size());
    }
}

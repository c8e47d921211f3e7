/*
 * Tests the tools grid and the file-writing tools end to end under Robolectric. Inputs are PNGs
 * written into a cache subfolder and handed over either as SEND_MULTIPLE streams or as a picker
 * result. Buttons are pressed through reflection-read fields and dialog button ids, and the system
 * create-document picker is answered with a plain file Uri so the output can be read back.
 * TreeProvider serves a document tree backed by that folder, for the tests that need document
 * Uris. The helpers poll the main looper while background tasks run and then decode or parse the
 * written ZIP, PDF, GIF or PNG tiles.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.guru.rummy.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.res.LocaleManager;
import base.settings.SettingsStore;

/**
 * The tools grid and the tools that write files: each started through its activity with made
 * images (SEND_MULTIPLE, or the picker result), its buttons pressed, the output read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {

    /**
     * All made inputs and written outputs live here, under the app's cache dir.
     */
    private File dir;

    @Before
    public void setUp() {
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tools");
        // The store's Config.DoNotShowAgain value lists the storage-access notices to skip, so the
        // pickers start directly.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // The storage-access notices before the document pickers are turned off.
        SettingsStore.getInstance().putString("Config.DoNotShowAgain",
                "KitKat.PickerOption,StorageHelper.OpenDocumentOption");
    }

    /** Stands for the system's document provider: one tree ("root") whose documents are files of dir. */
    public static class TreeProvider extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider; each test sets it before creating
         * the provider.
         */
        static File root;

        /**
         * The document id "root" maps to the folder itself; any other id is a file name in it, so
         * id "red.png" maps to root/red.png.
         */
        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return id.equals("root") ? root : new File(root, id);
        }

        @Override public boolean onCreate() { return true; }

        /**
         * One row per query. The MIME type column gets directory or image/png, the flags column
         * allows creating in a directory and writing, and every other column, display name
         * included, gets the file name.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            File f = file(uri);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(Document.COLUMN_MIME_TYPE) ? (f.isDirectory() ? Document.MIME_TYPE_DIR : "image/png")
                        : columns[i].equals(Document.COLUMN_FLAGS) ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE
                        : f.getName();
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        /** Only DocumentsContract.createDocument calls this: the new document is named by its file. */
        @Override public Bundle call(String method, String arg, Bundle in) {
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(
                    (Uri) in.getParcelable(DocumentsContract.EXTRA_URI), in.getString(Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        /**
         * A file missing in "r" mode makes open throw FileNotFoundException, which is how the
         * error test's deleted document becomes unreadable.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private Uri png(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return png(name, b);
    }

    /**
     * Returns a file Uri; the quality of 100 has no effect on PNG, which is lossless.
     */
    private Uri png(String name, Bitmap b) throws Exception {
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /**
     * Shares a red 40x30 image with a non-ASCII name and a blue 20x10 image, in that order; for
     * picker-based tools both must be listed.
     */
    private <T extends Activity> T shareTwoImages(Class<T> type) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                png("r\u00f6d.png", 40, 30, Color.RED), png("blue.png", 20, 10, Color.BLUE))));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        if (activity instanceof PhotoPickerActivity) {
            assertEquals(2, ((PhotoPickerActivity) activity).getItemCount());
        }
        return activity;
    }

    /**
     * Walks from the runtime class up through its superclasses and returns the first declared
     * field with the name, so a subclass field hides one of the same name above it.
     */
    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Asserts the button is enabled and its listener handled the click, then lets posted work run.
     */
    private static void press(View button) {
        assertTrue(button.isEnabled());
        assertTrue(button.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Presses a MessageDialog button (0 = OK/save, 1 = cancel) of the dialog shown last. */
    private static void pressDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        press(dialog.findViewById(which == 0 ? R.id.button1 : R.id.button2));
    }

    /** Answers the system "create document" picker with the given file. */
    private static void answerCreateDocument(Activity activity, File target) {
        // Consumes the next activity started for a result, so each save expects exactly one
        // pending request.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the background task; its end enables the progress dialog's close button. */
    private static void waitFor(File file) throws Exception {
        // Returns once the file has content and the latest dialog's close button is enabled, or
        // after 500 polls without throwing; the test's reads of the file then decide the outcome.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog d = ShadowDialog.getLatestDialog();
            View close = d != null ? d.findViewById(R.id.button1) : null;
            if (file.length() > 0 && close != null && close.isEnabled()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Adds every matching view, parent before children, in tree order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The clickable view around the label text. */
    private static View findCell(View view, String label) {
        // Only views with the text_view id are compared, and they are cast to TextView. The match
        // climbs to the first ancestor with a click listener and yields null if it passes the
        // root.
        if (view.getId() == R.id.text_view && label.equals(((TextView) view).getText().toString())) {
            while (view != null && !view.hasOnClickListeners()) {
                view = view.getParent() instanceof View ? (View) view.getParent() : null;
            }
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findCell(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void gridStartsEachToolAndEachToolShows() {
        ToolActivity grid = Robolectric.buildActivity(ToolActivity.class).setup().get();
        // String ids and tool classes are paired by index, so both arrays must keep the same
        // order.
        int[] labels = {266, 268, 274, 287, 286, 291, 294, 295};
        Class<?>[] tools = {ToolCropPuzzleActivity.class, ToolZipActivity.class, ToolPdfActivity.class,
                ToolGifActivity.class, ToolWebCaptureActivity.class, ToolVideoCaptureActivity.class,
                ToolPdfCaptureActivity.class, ToolCompareActivity.class};
        for (int i = 0; i < tools.length; i++) {
            View cell = findCell(grid.getWindow().getDecorView(), LocaleManager.getString2(grid, labels[i]));
            assertTrue(cell.performClick());
            // Removes the intent, so the next iteration sees only its own tool's start.
            Intent started = shadowOf(grid).getNextStartedActivity();
            assertEquals(tools[i].getName(), started.getComponent().getClassName());
            // WebView capture, video frames and PdfRenderer pages need a real device; here each
            // tool only has to start and show its screen.
            @SuppressWarnings("unchecked")
            Activity tool = Robolectric.buildActivity((Class<Activity>) tools[i], started).setup().get();
            ShadowLooper.idleMainLooper();
            assertFalse(tools[i].getSimpleName(), tool.isFinishing());
            View content = tool.findViewById(android.R.id.content);
            assertTrue(tools[i].getSimpleName(), ((ViewGroup) content).getChildCount() > 0);
        }
    }

    @Test
    public void zipOfTwoImagesHasTwoEntries() throws Exception {
        // The dialog's level (0 = stored), charset and comment reach the writer.
        SettingsStore.getInstance().putInt("Tool.Zip.CompressionLevel", 0);
        SettingsStore.getInstance().putString("Tool.Zip.CommentCharset", "ISO-8859-1");
        ToolZipActivity activity = shareTwoImages(ToolZipActivity.class);
        press((View) field(activity, "saveButton"));
        List<View> edits = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, edits);
        ((EditText) edits.get(0)).setText("Gr\u00fc\u00dfe");
        pressDialogButton(0);
        File zip = new File(dir, "two.zip");
        answerCreateDocument(activity, zip);
        waitFor(zip);
        // Names and the comment are decoded as ISO-8859-1, unless an entry carries the zip UTF-8
        // flag, so the umlauts in both must match.
        try (ZipFile file = new ZipFile(zip, StandardCharsets.ISO_8859_1)) {
            assertEquals(2, file.size());
            assertEquals("Gr\u00fc\u00dfe", file.getComment());
            ZipEntry red = file.getEntry("r\u00f6d.png");
            assertNotNull(red);
            assertEquals(ZipEntry.STORED, red.getMethod());
            Bitmap b = BitmapFactory.decodeStream(file.getInputStream(red));
            // The stored entry still decodes to the 40-pixel-wide red image.
            assertEquals(40, b.getWidth());
        }
    }

    @Test
    public void zipOfAnUnreadableImageReportsAnError() throws Exception {
        // Two shared documents; the second is gone by the time the archive is written.
        TreeProvider.root = dir;
        ProviderInfo info = new ProviderInfo();
        info.authority = "tools.tree";
        // Registers the tree provider under "tools.tree" with dir as root, so the two document
        // Uris below resolve to dir's files.
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        png("red.png", 40, 30, Color.RED);
        png("blue.png", 20, 10, Color.BLUE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToolZipActivity.class);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                DocumentsContract.buildDocumentUri("tools.tree", "red.png"),
                DocumentsContract.buildDocumentUri("tools.tree", "blue.png"))));
        ToolZipActivity activity = Robolectric.buildActivity(ToolZipActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Both documents load while they still exist.
        assertEquals(2, activity.getItemCount());
        // Deleted after loading, so only writing the archive hits the missing file.
        assertTrue(new File(dir, "blue.png").delete());
        press((View) field(activity, "saveButton"));
        pressDialogButton(0);
        answerCreateDocument(activity, new File(dir, "one.zip"));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The small spinner is hidden when the run ends.
        View spinner = progress.findViewById(R.id.progressbar_small);
        // Polls until the spinner is hidden or 500 polls pass.
        for (int i = 0; i < 500 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // INVISIBLE specifically, not GONE.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        // The result row with the share button shows only after a run without errors.
        assertTrue(progress.findViewById(R.id.result_layout).getVisibility() != View.VISIBLE);
    }

    @Test
    public void pdfOfTwoImagesHasTwoPages() throws Exception {
        ToolPdfActivity activity = shareTwoImages(ToolPdfActivity.class);
        press((View) field(activity, "saveButton"));
        // Kept because the paper size dialogs replace it as the latest dialog.
        Dialog save = ShadowDialog.getLatestDialog();
        // The paper size row's size button: Letter (193) in points is 612 x 792 (A4 is 598 x 842).
        List<View> rows = new ArrayList<>();
        collect(save.getWindow().getDecorView(), app.activity.imageoptions.PaperSizeRow.class, rows);
        // The first child of the paper size row opens the size list.
        press(((ViewGroup) rows.get(0)).getChildAt(0));
        List<View> sizes = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, sizes);
        for (View b : sizes) {
            // Presses the size button whose text is string 193.
            if (LocaleManager.getString2(activity, 193).equals(((Button) b).getText().toString())) {
                press(b);
            }
        }
        pressDialogButton(0);
        // The save dialog's button1, pressed through the saved reference after the size dialog has
        // closed.
        press(save.findViewById(R.id.button1));
        File pdf = new File(dir, "two.pdf");
        answerCreateDocument(activity, pdf);
        waitFor(pdf);
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets in the file.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.trim().endsWith("%%EOF"));
        // The trailing [^s] skips "/Type /Pages", so only page objects are counted.
        Matcher page = Pattern.compile("/Type\\s*/Page[^s]").matcher(text);
        int pages = 0;
        while (page.find()) {
            pages++;
        }
        assertEquals(2, pages);
        assertTrue(text.contains("/Count 2"));
        // Letter is 8.5 x 11 inches, which at 72 points per inch gives 612 x 792.
        assertTrue(text.contains("/MediaBox[0 0 612 792]"));
        // DCTDecode is PDF's JPEG filter, so the images are stored as JPEG.
        assertTrue(text.contains("/DCTDecode"));
    }

    @Test
    public void pdfCrossReferenceEntriesPointAtTheirObjects() throws Exception {
        ToolPdfActivity activity = shareTwoImages(ToolPdfActivity.class);
        press((View) field(activity, "saveButton"));
        // Saves with the default paper size.
        pressDialogButton(0);
        File pdf = new File(dir, "xref.pdf");
        answerCreateDocument(activity, pdf);
        waitFor(pdf);
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // "xref", "0 <size>", then one row per object id, each starting with the object's offset
        String[] rows = text.substring(text.lastIndexOf("\nxref\r\n") + 1).split("\r\n");
        int size = Integer.parseInt(rows[1].split(" ")[1]);
        for (int id = 1; id < size; id++) {
            // Each entry starts with a 10-digit byte offset; a row "0000000015 00000 n" points at
            // offset 15, where "1 0 obj" must begin.
            int offset = Integer.parseInt(rows[2 + id].substring(0, 10));
            assertTrue("object " + id + " at " + offset, text.startsWith(id + " 0 obj", offset));
        }
    }

    @Test
    public void gifOfTwoImagesDecodesWithTwoFrames() throws Exception {
        // Both frames sit at (0,0) of the 40 x 30 screen. The blue 20 x 10 image is fitted to
        // 40 x 20; its strips take the chosen colour (opaque) or are clear (transparent at 100).
        SettingsStore.getInstance().putInt("Tool.Gif.Width", 40);
        SettingsStore.getInstance().putInt("Tool.Gif.Height", 30);
        SettingsStore.getInstance().putInt("Tool.Gif.BackgroundColor", 0xFF1E3CC8);
        SettingsStore.getInstance().putString("Tool.Gif.Fit", "fit");
        String[] modes = {"O:100", "T:100"};
        int[] strips = {0xFF1E3CC8, 0};
        for (int m = 0; m < 2; m++) {
            SettingsStore.getInstance().putString("Tool.Gif.ColorMode", modes[m]);
            // A new activity per mode, so each GIF is encoded from fresh settings.
            ToolGifActivity activity = shareTwoImages(ToolGifActivity.class);
            press((View) field(activity, "saveButton"));
            pressDialogButton(0);
            // The encode task field is null once encoding has finished.
            for (int i = 0; i < 500 && field(activity, "encodeTask") != null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // The preview's save button (its last image button) writes the GIF to the chosen document.
            Dialog preview = ShadowDialog.getLatestDialog();
            List<View> buttons = new ArrayList<>();
            collect(preview.getWindow().getDecorView(), ImageButton.class, buttons);
            press(buttons.get(buttons.size() - 1));
            File gif = new File(dir, "two" + m + ".gif");
            answerCreateDocument(activity, gif);
            // Polls until the preview is showing again after the picker answer, for at most 500
            // polls.
            for (int i = 0; i < 500 && !preview.isShowing(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // BitmapFactory decodes the first frame, the red image filling the 40x30 screen.
            Bitmap decoded = BitmapFactory.decodeFile(gif.getPath());
            assertEquals(30, decoded.getHeight());
            assertEquals(Color.RED, decoded.getPixel(20, 15));
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
                reader.setInput(in);
                // True lets the reader scan the whole stream to count frames.
                assertEquals(2, reader.getNumImages(true));
                for (int i = 0; i < 2; i++) {
                    // The first child of the frame's metadata tree carries its position
                    // attributes.
                    org.w3c.dom.Element frame = (org.w3c.dom.Element) reader.getImageMetadata(i)
                            .getAsTree("javax_imageio_gif_image_1.0").getFirstChild();
                    assertEquals("0", frame.getAttribute("imageLeftPosition"));
                    assertEquals("0", frame.getAttribute("imageTopPosition"));
                }
                // The blue 20x10 image doubles to 40x20, leaving (30 - 20) / 2 = 5 rows above and
                // below it. y = 2 is therefore in the top strip, and a pixel with zero alpha is
                // compared as 0.
                int strip = reader.read(1).getRGB(20, 2);
                assertEquals(strips[m], strip >>> 24 == 0 ? 0 : strip);
                // The frame's centre, (20, 15), is pure blue.
                assertEquals(0x0000FF, reader.read(1).getRGB(20, 15) & 0xFFFFFF);
            }
        }
    }

    @Test
    public void cropPuzzleSavesTilesOfTheCellSize() throws Exception {
        File out = new File(dir, "tiles");
        assertTrue(out.mkdirs());
        // Tiles are created through TreeProvider in this empty folder, so its listing holds only
        // tool output.
        TreeProvider.root = out;
        ProviderInfo info = new ProviderInfo();
        info.authority = "tools.tree";
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        SettingsStore.getInstance().putString("Tool.PuzzleCrop.Directory",
                DocumentsContract.buildTreeDocumentUri("tools.tree", "root").toString());
        SettingsStore.getInstance().putString("Tool.PuzzleCrop.Format", "PNG");
        ToolCropPuzzleActivity activity = Robolectric.buildActivity(ToolCropPuzzleActivity.class).setup().get();
        ViewGroup buttons = (ViewGroup) field(activity, "buttonRow");
        // The mode button opens the grid settings: 3 columns, 2 rows.
        Button mode = (Button) buttons.getChildAt(buttons.getChildCount() - 2);
        press(mode);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioButton) settings.findViewById(R.id.colrow)).setChecked(true);
        ((EditText) settings.findViewById(R.id.col)).setText("3");
        ((EditText) settings.findViewById(R.id.row)).setText("2");
        pressDialogButton(0);
        // The mode button shows the chosen grid as columns then rows.
        assertEquals("3 : 2", mode.getText().toString());
        View save = (View) field(activity, "saveButton");
        // Save stays disabled until an image is picked.
        assertFalse(save.isEnabled());
        // 90 x 41 in 30 x 20 cells, one colour per cell; the odd bottom row is left out.
        Bitmap photo = Bitmap.createBitmap(90, 41, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 41; y++) {
            for (int x = 0; x < 90; x++) {
                // Red is 0, 100 or 200 by column; green is 0 above y = 20 and 100 from there on.
                // The cells are 90/3 = 30 wide and 41/2 = 20 high, so row 40 falls outside both
                // tile rows.
                photo.setPixel(x, y, Color.rgb(x / 30 * 100, Math.min(y / 20, 1) * 100, 50));
            }
        }
        pickPuzzleImage(activity, png("photo.png", photo));
        press(save);
        // Under scoped storage the tiles go to a document tree the user picked; here one served
        // by TreeProvider.
        pressDialogButton(0);
        String[] names = out.list();
        // Waits for six files and for the progress dialog to close, at most 500 polls.
        for (int i = 0; i < 500 && (names.length < 6 || ShadowDialog.getLatestDialog().isShowing()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            names = out.list();
        }
        // Lexical order matches tile number while there are fewer than ten tiles.
        Arrays.sort(names);
        assertEquals(Arrays.asList("photo_1.png", "photo_2.png", "photo_3.png", "photo_4.png", "photo_5.png",
                "photo_6.png"), Arrays.asList(names));
        for (int k = 0; k < 6; k++) {
            Bitmap tile = BitmapFactory.decodeFile(new File(out, names[k]).getPath());
            assertEquals(30, tile.getWidth());
            assertEquals(20, tile.getHeight());
            // Tiles are numbered row by row: tile index 4 is column 1, row 1, so its centre is
            // rgb(100, 100, 50).
            assertEquals(names[k], Color.rgb(k % 3 * 100, k / 3 * 100, 50), tile.getPixel(15, 10));
        }
    }

    /** The puzzle tool's picker answer (request 5000) loads the image and enables save. */
    private void pickPuzzleImage(ToolCropPuzzleActivity activity, Uri image) throws Exception {
        ViewGroup buttons = (ViewGroup) field(activity, "buttonRow");
        View save = (View) field(activity, "saveButton");
        // The row's first button starts the image picker.
        press(buttons.getChildAt(0));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
        // Waits up to 100 polls for save to become enabled; it does not throw when the time runs
        // out.
        for (int i = 0; i < 100 && !save.isEnabled(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void cropPuzzleGridShowsItsThinInnerLineOnTheWideOuterOne() throws Exception {
        ToolCropPuzzleActivity activity = Robolectric.buildActivity(ToolCropPuzzleActivity.class).setup().get();
        pickPuzzleImage(activity, png("red.png", 90, 60, Color.RED));
        View view = (View) field(activity, "cropView");
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(shot));
        // The outer line is white and the inner one black: only the inner one darkens the red.
        int dark = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                int p = shot.getPixel(x, y);
                // White's red channel is 255, so only the black inner line and its blending bring
                // red below 200 over the red image.
                if (Color.alpha(p) > 0 && Color.red(p) < 200) dark++;
            }
        }
        assertTrue("inner line pixels: " + dark, dark > 0);
    }

    @Test
    public void compareShowsTheTwoSharedImages() throws Exception {
        ToolCompareActivity activity = shareTwoImages(ToolCompareActivity.class);
        String[] panes = {"leftPane", "rightPane"};
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            Object pane = field(activity, panes[i]);
            // Looked up by reflection and made accessible, since the pane's class is reached only
            // through a private field.
            Method loaded = pane.getClass().getMethod("isLoaded");
            loaded.setAccessible(true);
            for (int n = 0; n < 100 && !(Boolean) loaded.invoke(pane); n++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertTrue(panes[i], (Boolean) loaded.invoke(pane));
            View image = (View) field(pane, "imageView");
            Bitmap shot = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            image.draw(new android.graphics.Canvas(shot));
            // The left pane must show the first shared image, red, and the right pane the second,
            // blue, at the centre of its image view.
            assertEquals(panes[i], colors[i], shot.getPixel(image.getWidth() / 2, image.getHeight() / 2));
        }
    }
}

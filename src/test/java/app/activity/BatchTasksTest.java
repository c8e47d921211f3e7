/*
 * Drives BatchActivity end to end under Robolectric with native graphics. setUp writes two source
 * images, a 40x30 PNG and a 20x10 JPEG with an EXIF original date, and registers the Docs provider
 * over the app's files folder. Each test seeds a task's history entry or presets in SettingsStore.
 * run() then opens a fresh activity, picks the task, lets a callback adjust the task's dialog,
 * confirms, and polls the progress dialog until its close button is enabled. Outputs are read back
 * from docRoot/out, the folder behind TREE, and checked by size and pixel colour, with the run's
 * log kept in lastLog for failure messages.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.guru.rummy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import app.filter.ImageFilter;
import app.res.LocaleManager;
import base.settings.SettingsStore;
import base.settings.SettingsStore.FilterValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * BatchActivity gets two images (SEND_MULTIPLE), a task is picked from its list, its options
 * dialog opens with the settings kept under "Batch.TaskHistory.<key>", OK and the confirmation
 * start it, and the outputs land in the folder the options name: a SAF tree, as scoped storage
 * requires, served by a documents provider over a test folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchTasksTest {
    /**
     * Static because Robolectric, not the test, instantiates Docs, and the provider must still
     * resolve ids against this folder; setUp assigns it before the provider is created in each
     * test.
     */
    static File docRoot;

    /**
     * The folder a user picks with ACTION_OPEN_DOCUMENT_TREE: document ids are paths under docRoot.
     * A plain provider speaking the documents protocol (Robolectric's resolver uses the query form
     * DocumentsProvider refuses).
     */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any document uri with a one-row cursor describing the file or folder its id
         * names. Only the four columns below are filled, so any other requested column stays null.
         * The projection's length sizes the row, so a projection is expected.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            // Ids are paths relative to docRoot: "out" is the tree root, and a created document
            // becomes "out/a.png".
            String id = DocumentsContract.getDocumentId(uri);
            File f = new File(docRoot, id);
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals(Document.COLUMN_DOCUMENT_ID)) row[i] = id;
                else if (p[i].equals(Document.COLUMN_MIME_TYPE)) row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "image/*";
                else if (p[i].equals(Document.COLUMN_DISPLAY_NAME)) row[i] = f.getName();
                else if (p[i].equals(Document.COLUMN_FLAGS)) row[i] = f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
            }
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(row);
            return c;
        }
        /**
         * Every call is answered the same way, whatever the method name: the child uri gets the
         * parent's id plus "/" plus the requested display name. For example, parent "out" and name
         * "a_crop.png" give id "out/a_crop.png". No file is made here; it appears only when
         * openFile opens that id for writing.
         */
        @Override public Bundle call(String method, String arg, Bundle in) { // createDocument
            Uri parent = in.getParcelable("uri");
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent,
                    DocumentsContract.getDocumentId(parent) + "/" + in.getString(Document.COLUMN_DISPLAY_NAME)));
            return out;
        }
        /**
         * parseMode turns the mode string into flags, and "w" includes create and truncate, so
         * writing a created document makes or overwrites the real file under docRoot.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(docRoot, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * The plain provider operations answer null or zero; the documents traffic goes through
         * query, call and openFile above.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The tree uri for authority test.batch, rooted at document "out", that is docRoot/out.
     * history() stores it as each task's Directory.
     */
    private static final String TREE = DocumentsContract.buildTreeDocumentUri("test.batch", "out").toString();
    /**
     * Replaced on every choose(), so tests that call activity after run() reach the activity of
     * the latest run.
     */
    private BatchActivity activity;
    private Intent shared;
    private File in, out;
    /**
     * Set by run() and appended to decoded()'s assertion message, so a missing output shows what
     * the task reported.
     */
    private String lastLog;

    /** Left half red, right half blue. */
    private static File image(File f, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        for (int y = 0; y < h; y++) for (int x = 0; x < w / 2; x++) b.setPixel(x, y, Color.RED);
        try (FileOutputStream os = new FileOutputStream(f)) { b.compress(format, 100, os); }
        return f;
    }

    @Before
    public void setUp() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // A fresh files folder per test: the output folder and the provider's root both sit inside
        // it.
        docRoot = c.getFilesDir();
        in = new File(c.getCacheDir(), "in");
        out = new File(docRoot, "out");
        // mkdirs returns false for a folder that already exists, so this also asserts that both
        // start absent. Because of the && short-circuit, out is not created if in fails.
        assertTrue(in.mkdirs() && out.mkdirs());
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(image(new File(in, "a.png"), 40, 30, Bitmap.CompressFormat.PNG)));
        File b = image(new File(in, "b.jpg"), 20, 10, Bitmap.CompressFormat.JPEG);
        // Only the JPEG gets an original-date tag; the metadata test expects it to be copied
        // unchanged by one task and shifted by the other.
        ExifInterface exif = new ExifInterface(b.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05");
        exif.saveAttributes();
        uris.add(Uri.fromFile(b));
        // The authority must match TREE's, or the activity's document calls would not reach Docs.
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.batch";
        info.exported = true;
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(Docs.class).create(info);
        // Built once and reused by every choose(), so each new activity receives the same two file
        // uris in EXTRA_STREAM.
        shared = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    /**
     * Runs whatever is queued on the main looper. Clicks only post their dialogs and list updates,
     * so every interaction is followed by this.
     */
    private static void idle() { ShadowLooper.idleMainLooper(); }

    /**
     * The most recently shown dialog. run() relies on the order in which they are shown: task
     * options, then confirmation, then progress.
     */
    private static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    /**
     * Depth-first, pre-order search that returns the first match, the root included, or null when
     * nothing matches.
     */
    private static View find(View v, Predicate<View> match) {
        if (match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), match);
            if (r != null) return r;
        }
        return null;
    }

    private static View find(Dialog d, Class<?> type) { return find(d.getWindow().getDecorView(), type::isInstance); }

    /**
     * Matches any TextView, buttons included, whose whole text equals the given string exactly.
     */
    private static View text(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    /** Taps row idx of the list dialog on top. */
    private static void pick(int idx) {
        RecyclerView list = (RecyclerView) find(latest(), RecyclerView.class);
        int exactly = View.MeasureSpec.EXACTLY;
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, exactly), View.MeasureSpec.makeMeasureSpec(30000, exactly));
        list.layout(0, 0, 1000, 30000);
        list.findViewHolderForAdapterPosition(idx).itemView.performClick();
        idle();
    }

    /**
     * Looks up the dialog's button1 view. performClick returns true only when a click listener
     * ran, so this also asserts that the button has one.
     */
    private static void ok(Dialog d) {
        assertTrue(d.findViewById(R.id.button1).performClick());
        idle();
    }

    /** Shares the two images to a new BatchActivity, presses Run and picks task idx from the list. */
    private void choose(int idx) {
        // A new activity each time: a finished run drops its done items from the list.
        activity = Robolectric.buildActivity(BatchActivity.class, shared).setup().get();
        idle();
        // Taps the activity view whose text equals localized string 247; the list dialog it opens
        // is the one pick() then reads.
        assertTrue(text(activity.getWindow().getDecorView(), LocaleManager.getString2(activity, 247)).performClick());
        idle();
        pick(idx);
    }

    /** Runs task idx: the test sets the task's own views, then OK and confirm; returns the log. */
    private String run(int idx, Consumer<Dialog> options) throws Exception {
        choose(idx);
        Dialog dialog = latest();
        // The callback runs while the task's options dialog is still the latest one, so its clicks
        // and edits are in place before OK.
        if (options != null) options.accept(dialog);
        ok(dialog);
        ok(latest()); // the "start?" confirmation
        // Showing the confirmation and OK leaves the progress dialog on top.
        Dialog progress = latest();
        View close = progress.findViewById(R.id.button1);
        // The task runs off the main thread and enables the close button only when it finishes.
        // This polls up to 1000 times with a 10 ms sleep, roughly 10 seconds, idling each time so
        // posted UI updates land.
        for (int i = 0; i < 1000 && !close.isEnabled(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(close.isEnabled());
        // Read before closing, since the close click dismisses the progress dialog and its log
        // view.
        String log = lastLog = ((TextView) progress.findViewById(R.id.log_textview)).getText().toString();
        assertTrue(close.performClick());
        idle();
        return log;
    }

    /** The task's settings as its history entry: what the options dialog opens with. */
    private static void history(String key, String... pairs) {
        FilterValues v = new FilterValues();
        v.name = "HISTORY"; // the entry BasePage.recordHistory keeps up to date
        v.putString("Directory", TREE);
        for (int i = 0; i < pairs.length; i += 2) v.putString(pairs[i], pairs[i + 1]);
        SettingsStore.getInstance().addPreset("Batch.TaskHistory." + key, v);
    }

    /**
     * decodeFile yields null for a missing or unreadable file, and the assertion then names the
     * file and the run's log.
     */
    private Bitmap decoded(String name) {
        Bitmap b = BitmapFactory.decodeFile(new File(out, name).getPath());
        assertNotNull(name + ": " + lastLog, b);
        return b;
    }

    private static void assertSize(Bitmap b, int w, int h) {
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
    }

    /**
     * Loose bounds so that JPEG and filter rounding still count as red; pure red passes and pure
     * blue fails.
     */
    private static boolean reddish(int c) { return Color.red(c) > 200 && Color.blue(c) < 60; }

    /** A preset as the editor's preset dialogs keep it. */
    private static void preset(String key, String... pairs) {
        FilterValues v = new FilterValues();
        v.name = "p";
        for (int i = 0; i < pairs.length; i += 2) v.putString(pairs[i], pairs[i + 1]);
        SettingsStore.getInstance().addPreset(key, v);
    }

    /** Runs task idx (settings under key): taps each button labelled textRow[i], then row textRow[i+1] of its list. */
    private Bitmap runPicking(int idx, String key, Object... textRow) throws Exception {
        history(key, "Filename", "{#name#}_" + idx, "Format", "PNG");
        run(idx, d -> {
            for (int i = 0; i < textRow.length; i += 2) {
                text(d.getWindow().getDecorView(), (String) textRow[i]).performClick();
                idle();
                pick((Integer) textRow[i + 1]);
            }
        });
        return decoded("a_" + idx + ".png");
    }

    /** The list row of the filter named name: the neutral filter 0 is not listed. */
    private static int row(ImageFilter[] all, String name) {
        int i = 1;
        while (!all[i].getName().equals(name)) i++;
        return i - 1;
    }

    @Test
    public void addedImagesShowInCells() {
        activity = Robolectric.buildActivity(BatchActivity.class, shared).setup().get();
        idle();
        // The first RecyclerView in the tree is the image grid. Two shared uris must give two
        // laid-out cells, each with a non-zero height.
        RecyclerView grid = (RecyclerView) find(activity.getWindow().getDecorView(), RecyclerView.class::isInstance);
        assertEquals(2, grid.getChildCount());
        for (int i = 0; i < 2; i++) assertTrue(grid.getChildAt(i).getHeight() > 0);
    }

    @Test
    public void formatAndGeometryTasksWriteIntoTheChosenFolder() throws Exception {
        history("Format", "Filename", "{#name#}", "Format", "PNG");
        run(0, null);
        assertSize(decoded("a.png"), 40, 30);
        assertSize(decoded("b.png"), 20, 10);

        history("Crop", "Filename", "{#name#}_crop", "Format", "PNG", "CropMode", "Size", "CropX", "0", "CropY", "0", "CropWidth", "10", "CropHeight", "8");
        run(13, null);
        Bitmap crop = decoded("a_crop.png");
        assertSize(crop, 10, 8);
        assertTrue(reddish(crop.getPixel(9, 7)));

        history("Resize", "Filename", "{#name#}_resize", "Format", "PNG", "ResizeMode", "Width", "ResizeSizeWidth", "20");
        run(14, null);
        assertSize(decoded("a_resize.png"), 20, 15);

        history("Fit", "Filename", "{#name#}_fit", "Format", "PNG", "FitWidth", "50", "FitHeight", "50");
        run(15, null);
        assertSize(decoded("a_fit.png"), 50, 50);
        assertSize(decoded("b_fit.png"), 50, 50);
    }

    @Test
    public void rotateRestoresAndSavesItsHistory() throws Exception {
        history("Rotation", "Filename", "{#name#}_rot", "Format", "PNG", "RotateAngle", "90");
        run(11, d -> {
            RadioGroup group = d.findViewById(999);
            assertEquals(2000, group.getCheckedRadioButtonId()); // +90 from the history
            group.check(3000); // 180
        });
        Bitmap rot = decoded("a_rot.png");
        assertSize(rot, 40, 30);
        assertTrue(reddish(rot.getPixel(35, 15)));
        FilterValues saved = SettingsStore.getInstance().getPresets("Batch.TaskHistory.Rotation").get(0);
        assertEquals(180, saved.getInt("RotateAngle", 0));
    }

    @Test
    public void metadataTasksRewriteExif() throws Exception {
        history("MetaData", "Filename", "{#name#}_meta");
        String log = run(16, null);
        assertFalse(new File(out, "a_meta.jpg").exists()); // not a JPEG: reported in the log
        assertTrue(log, log.contains("a.png"));
        assertEquals("2020:01:02 03:04:05", new ExifInterface(new File(out, "b_meta.jpg").getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));

        history("MetaDataTime", "Filename", "{#name#}_time", "MetadataTimeShiftDay", "1");
        run(17, null);
        assertTrue(lastLog, new File(out, "b_time.jpg").exists());
        assertEquals("2020:01:03 03:04:05", new ExifInterface(new File(out, "b_time.jpg").getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
    }

    @Test
    public void curvesAndFilterChain() throws Exception {
        // The curve maps 0 to 255 and 255 to 0. Pixel (5,5), pure red in the source, must come out
        // cyan, with red below 60 and green and blue above 200.
        FilterValues invert = new FilterValues();
        invert.name = "invert";
        invert.putString("c3", "0,255;255,0");
        SettingsStore.getInstance().addPreset("Filter.Color.Curve.Values", invert);
        history("Filter.Color.Curve", "Filename", "{#name#}_curve", "Format", "PNG");
        run(3, d -> {
            text(d.getWindow().getDecorView(), LocaleManager.getString2(activity, 257)).performClick();
            idle();
            pick(0);
        });
        int c = decoded("a_curve.png").getPixel(5, 5);
        assertTrue(Integer.toHexString(c), Color.red(c) < 60 && Color.green(c) > 200 && Color.blue(c) > 200);

        // With a 90 degree Rotation step the 40x30 image becomes 30x40, and the assertion expects
        // the red half in the top rows that (15,5) samples.
        history("Rotation", "RotateAngle", "90");
        history("MultiTask", "Filename", "{#name#}_chain", "Format", "PNG");
        run(19, d -> {
            ((View) d.findViewById(2000).getTag()).performClick(); // "+": the step list
            idle();
            pick(9); // Rotation: its settings dialog, then the row
            ok(latest());
        });
        Bitmap chain = decoded("a_chain.png");
        assertSize(chain, 30, 40);
        assertTrue(reddish(chain.getPixel(15, 5)));
    }

    @Test
    public void textStampIsDrawnOnEveryImage() throws Exception {
        history("Object", "Filename", "{#name#}_text", "Format", "PNG", "ObjectMode", "Text", "ObjectTextSize", "24");
        run(10, d -> {
            d.findViewById(1100).performClick(); // opens the text editor once fonts are listed
            Dialog editor = d;
            for (int i = 0; i < 500 && (editor == d || find(editor, EditText.class) == null); i++) {
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
                idle();
                editor = latest();
            }
            ((EditText) find(editor, EditText.class)).setText("WW");
            ok(editor);
        });
        Bitmap a = decoded("a_text.png");
        int drawn = 0; // pixels neither of the PNG's two colours
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) if (a.getPixel(x, y) != Color.RED && a.getPixel(x, y) != Color.BLUE) drawn++;
        assertTrue(drawn > 0);
        // b.jpg keeps its 20x10 size: the stamp draws on the image and does not resize it.
        assertSize(decoded("b_text.png"), 20, 10);
    }

    @Test
    public void colourLevelsAndDenoiseUseWhatIsPicked() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String choose = LocaleManager.getString2(c, 257);
        preset("Color.Values", "saturation", "0");
        int gray = runPicking(2, "Color", choose, 0).getPixel(5, 5);
        assertTrue(Integer.toHexString(gray), Math.abs(Color.red(gray) - Color.green(gray)) < 20);

        preset("Filter.Color.Level.Values", "c0", "0,0;255,0"); // red channel to 0
        assertTrue(Color.red(runPicking(4, "Filter.Color.Level", choose, 0).getPixel(5, 5)) < 40);

        // A 3x3 white speck: the default 3x3 median keeps it, the 5x5 one picked removes it.
        Bitmap speck = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        speck.eraseColor(Color.RED);
        for (int y = 4; y < 7; y++) for (int x = 4; x < 7; x++) speck.setPixel(x, y, Color.WHITE);
        // Overwrites the shared a.png, so every later run in this test reads the speck image.
        try (FileOutputStream os = new FileOutputStream(new File(in, "a.png"))) { speck.compress(Bitmap.CompressFormat.PNG, 100, os); }
        // The speck spans x and y 4..6. A 3x3 window at (5,5) is all white, so the default median
        // keeps it. The 5x5 window covers 3..7, only 9 of its 25 pixels are white, so the median
        // is red.
        assertTrue(reddish(runPicking(9, "Denoise", LocaleManager.getString2(c, 554), 1).getPixel(5, 5)));
    }

    @Test
    public void colourPageGivesTheBatchColourTasksPixels() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        preset("Color.Values", "exposure", "-60", "contrast", "20", "temperature", "17000");
        // the preset picked on the editor's Colour page, then applied
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(in, "a.png"))).setClass(c, PhotoViewActivity.class);
        View decor = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get().getWindow().getDecorView();
        EditorUi.waitFor(() -> EditorUi.find(decor, PhotoEditLayout.class, null) != null
                && EditorUi.find(decor, PhotoEditLayout.class, null).getPhotoView().isLoaded());
        PhotoEditLayout host = EditorUi.find(decor, PhotoEditLayout.class, null);
        EditorUi.find(host, android.widget.Button.class, LocaleManager.getString2(c, 433)).performClick();
        // The page row is found through its " 1/" page-number label, and its parent holds the
        // buttons.
        EditorUi.Match pageLabel = v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(" 1/");
        EditorUi.waitFor(() -> EditorUi.find(host, pageLabel) != null);
        ViewGroup top = (ViewGroup) EditorUi.find(host, pageLabel).getParent();
        top.getChildAt(top.getChildCount() - 2).performClick(); // the preset button, before +/-
        pick(0);
        String apply = LocaleManager.getString2(c, 49);
        EditorUi.find(host.getActionView(), v -> apply.equals(String.valueOf(v.getTooltipText()))).performClick();
        // The wait returns once the editor is back on its Home page.
        EditorUi.waitFor(() -> "Home".equals(host.getPhotoView().getPageKey()));
        // the same preset picked for the batch Colour task
        Bitmap batch = runPicking(2, "Color", LocaleManager.getString2(c, 257), 0);
        for (int x : new int[]{5, 35}) {
            int p = host.getPhotoView().getBitmap().getPixel(x, 5), b = batch.getPixel(x, 5);
            assertEquals(Color.red(b), Color.red(p), 3);
            assertEquals(Color.blue(b), Color.blue(p), 3);
        }
    }

    @Test
    public void filterListsApplyTheFilterAndPresetPicked() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String choose = LocaleManager.getString2(c, 257);
        ImageFilter[] fx = app.filter.color.FilterFactory.createFilters(c);
        preset("Filter.Effect.GrayFilter", "Amount", "50");
        int half = runPicking(5, "Filter.Effect", fx[1].getTitle(), row(fx, "GrayFilter"), choose, 0).getPixel(5, 5);
        assertTrue(Integer.toHexString(half), Color.red(half) > 120 && Color.red(half) < 190); // half grey: 54 is full

        assertTrue(reddish(runPicking(6, "Filter.Effect2").getPixel(35, 5))); // FlipX, the first

        preset("Filter.Frame.ColorFilter", "Thickness", "5000", "Color", "" + Color.GREEN);
        Bitmap frame = runPicking(7, "Filter.Frame", choose, 0); // the outline frame, cropped to it
        assertSize(frame, 35, 30);
        assertEquals(Color.GREEN, frame.getPixel(0, 0));

        preset("Filter.Correction.ColorTemperatureFilter", "Temperature", "3000");
        int cool = Color.red(runPicking(8, "Filter.Correction", choose, 0).getPixel(5, 5));
        // A colour temperature of 3000 must pull the red channel down into the range 140..210.
        assertTrue("" + cool, cool > 140 && cool < 210);
    }

    @Test
    public void objectStampsAPickedImageOrAShape() throws Exception {
        File green = new File(in, "g.png");
        Bitmap g = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        g.eraseColor(Color.GREEN);
        try (FileOutputStream os = new FileOutputStream(green)) { g.compress(Bitmap.CompressFormat.PNG, 100, os); }
        history("Object", "Filename", "{#name#}_obj", "Format", "PNG", "ObjectMode", "Image", "ObjectImageWidth", "10", "ObjectImageHeight", "10", "ObjectBlendMode", "v2:screen");
        // The picker's answer (request 3000) reaches the task through BatchActivity.onPickerResult.
        run(10, d -> activity.onActivityResult(3000, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(green))));
        assertTrue(Color.green(decoded("a_obj.png").getPixel(20, 15)) > 200); // centred 10x10 stamp

        // Deleting the first outputs ensures the second run's files are the ones decoded, not the
        // leftovers.
        new File(out, "a_obj.png").delete();
        new File(out, "b_obj.png").delete();
        run(10, d -> {
            d.findViewById(3000).performClick(); // Shape
            ((EditText) d.findViewById(3200)).setText("10");
            ((EditText) d.findViewById(3300)).setText("10");
            d.findViewById(3100).performClick();
            ok(latest()); // the shape editor: apply its default rectangle
            // The editor opened with the task's blend mode and hands it back.
            assertEquals(LocaleManager.getString2(activity, 318), ((TextView) d.findViewById(7000)).getText().toString());
        });
        int s = decoded("a_obj.png").getPixel(20, 15);
        assertTrue(Integer.toHexString(s), Color.green(s) > 200 && Color.red(s) > 200);
    }

    @Test
    public void straightenAndAResizeStepInAChain() throws Exception {
        history("Straighten", "Filename", "{#name#}_str", "Format", "PNG");
        run(12, d -> ((EditText) d.findViewById(1000)).setText("10"));
        assertSize(decoded("a_str.png"), 32, 24); // rotated 10 degrees, cropped inside the source

        history("Resize", "ResizeMode", "Width", "ResizeSizeWidth", "20");
        history("MultiTask", "Filename", "{#name#}_rs", "Format", "PNG");
        run(19, d -> {
            ((ViewGroup) d.findViewById(1000).getParent()).getChildAt(1).performClick(); // resize on
            ok(latest());
            ((View) d.findViewById(2000).getTag()).performClick();
            idle();
            pick(4); // Effect2: its dialog opens on FlipX
            ok(latest());
        });
        Bitmap chain = decoded("a_rs.png");
        assertSize(chain, 20, 15);
        assertTrue(reddish(chain.getPixel(17, 5)));
    }

    @Test
    public void shareAndRename() throws Exception {
        choose(18);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        history("Rename", "RenameName", "x_{#name#}");
        String log = run(1, null);
        // The host's Os.rename moves nothing, so the log tells the names built from the template.
        assertTrue(log, log.contains("a.png -> x_a.png : OK") && log.contains("b.jpg -> x_b.jpg : OK"));
    }
}

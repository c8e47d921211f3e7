/*
 * Drives the photo editor's save dialog end to end under Robolectric. Setup writes a 40x20 JPEG
 * carrying an artist EXIF tag, opens it in PhotoViewActivity and waits for the bitmap to load.
 * Each test then opens the save dialog at a format tab and clicks through one job. Results are
 * checked by decoding written files, reading EXIF back through ExifManager, or inspecting started
 * intents and the static fields filled by the Printer and Wallpaper shadows. The Docs provider
 * maps each created document to a cache-dir file named by its display name, so output "written
 * into a picked tree" is read straight from getCacheDir().
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.app.DatePickerDialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import com.guru.rummy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.activity.imageoptions.ImageQualityView;
import app.metadata.ExifManager;
import app.metadata.GeoCoordinate;
import app.provider.LShareProvider;
import app.res.LocaleManager;
import core.editor.PhotoView;

/**
 * The save dialog's jobs, from the editor's save action on a 40x20 JPEG whose EXIF artist is
 * "Ann". Folders and documents are picked through a stand-in document tree (Docs).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SaveJobsTest.Printer.class, SaveJobsTest.Wallpaper.class})
public class SaveJobsTest {
    // Replaces PrintManager.print so no print framework runs; it records the job name in a static
    // field, which keeps its value across tests, so the print test clears it first.
    @Implements(android.print.PrintManager.class)
    public static class Printer {
        /**
         * Name passed to the last print call; null until a job starts.
         */
        static String job;
        @Implementation
        protected android.print.PrintJob print(String name, android.print.PrintDocumentAdapter a, android.print.PrintAttributes p) {
            job = name;
            return null;
        }
    }

    /** Robolectric's own wallpaper shadow needs a newer android-all. */
    @Implements(android.app.WallpaperManager.class)
    public static class Wallpaper {
        /**
         * Bitmap from the last setBitmap call; static, so the wallpaper test nulls it before
         * waiting on it.
         */
        static Bitmap set;
        @Implementation
        protected int setBitmap(Bitmap b, android.graphics.Rect r, boolean backup, int which) {
            set = b;
            return 1;
        }
    }

    /** A document tree whose new documents are files in the cache dir. */
    public static class Docs extends ContentProvider {
        /**
         * Answers every call method, createDocument included, with a file Uri under the cache dir
         * named by the requested display name. A Save As typed as "copy" therefore lands in
         * cacheDir/copy.jpg, and the gallery name "g" lands in cacheDir/g.
         */
        @Override public Bundle call(String method, String arg, Bundle in) {
            Bundle out = new Bundle();
            // The "_display_name" key is the name the app asks for; with no name in the bundle the
            // File constructor gets null.
            out.putParcelable("uri", Uri.fromFile(new File(getContext().getCacheDir(), in.getString("_display_name"))));
            return out;
        }
        /**
         * Serves queries one column at a time: one row whose single value is 8 when the column
         * asked is "flags", and the directory MIME type otherwise. Any such query about the tree
         * therefore sees a directory.
         */
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            c.addRow(new Object[] {cols[0].equals("flags") ? 8 : "vnd.android.document/directory"});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    // Tree Uri under the authority registered in setup; used as the external save location and as
    // the gallery folder-picker answer.
    private static final String TREE = "content://test.docs/tree/d";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private PhotoViewActivity act;
    private PhotoView view;
    private File src;

    // Polls the condition up to 301 times. Between polls it advances the main looper by 20 ms of
    // simulated time and sleeps 10 ms of real time, so background writers can progress. After the
    // last failed poll it throws AssertionError.
    private static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; !c.call(); i++) {
            if (i == 300) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // One more idle once the condition holds, so callbacks posted together with the result run
        // before the test reads state.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    // Depth-first, parent before children; returns the first view of the class that is shown and,
    // when text is given, whose TextView text or TextInputLayout hint equals it. A text filter on
    // any other view class would fail the cast, so text is only passed for those two kinds. A null
    // hint compares as "null".
    private static <T extends View> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && v.isShown() && (text == null || text.equals(String.valueOf(
                v instanceof TextView ? ((TextView) v).getText() : ((TextInputLayout) v).getHint())))) {
            return cls.cast(v);
        }
        // The instanceof test in the loop condition lets leaves fall through to null without a
        // cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (t != null) return t;
        }
        return null;
    }

    // Always the newest dialog, so tests that need an earlier dialog after opening another keep
    // its decor view in a local.
    private View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    // button1 is the positive button of the latest dialog; it is pressed by id because it is found
    // through dialog(), not through find.
    private void ok() { dialog().findViewById(R.id.button1).performClick(); }

    // Numeric ids here are the LocaleManager string table's own ids, not R ids.
    private String str(int id) { return LocaleManager.getString2(ctx, id); }

    // Order matters: storage must be mounted and both providers registered before the activity
    // starts and before any save job opens a document or share Uri.
    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        Robolectric.setupContentProvider(LShareProvider.class, LShareProvider.getAuthority(ctx));
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        File plain = new File(ctx.getFilesDir(), "plain.jpg");
        try (OutputStream out = new FileOutputStream(plain)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ARTIST, "Ann");
        src = new File(ctx.getFilesDir(), "src.jpg");
        try (OutputStream out = new FileOutputStream(src)) {
            // Rewrites the plain JPEG into src.jpg with the EXIF segment added, without
            // re-encoding the image data.
            new ExifRewriter().updateExifMetadataLossless(plain, out, exif);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(src)).setClass(ctx, PhotoViewActivity.class);
        act = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        view = find(act.getWindow().getDecorView(), PhotoEditLayout.class, null).getPhotoView();
        // Width 40 confirms the real source has decoded, not just that some bitmap is present.
        waitFor(() -> view.isLoaded() && view.getBitmapWidth() == 40);
        // Clears dialogs shown during startup so getLatestDialog later returns the save dialog and
        // what it opens.
        ShadowDialog.reset();
    }

    /** Presses the save action, picks the format tab and returns its page. */
    private View open(String tab) throws Exception {
        // Presses the save action, then picks the format tab and returns its page.
        ViewGroup bar = find(act.getWindow().getDecorView(), PhotoEditLayout.class, null).getActionView();
        // Walks the action bar from the last child backwards and stops at the first shown child
        // whose click is handled. If none is handled, the index goes below zero and getChildAt
        // fails.
        for (int i = bar.getChildCount() - 1; !bar.getChildAt(i).isShown() || !bar.getChildAt(i).performClick(); i--) { }
        waitFor(() -> find(dialog(), TextView.class, tab) != null);
        find(dialog(), TextView.class, tab).performClick();
        ViewPager pager = find(dialog(), ViewPager.class, null);
        // Assumes the pager's child order matches page order, so the current item's index picks
        // the tab's page.
        return pager.getChildAt(pager.getCurrentItem());
    }

    // The label's parent row carries the click listener, not the label.
    private void cell(View page, String label) { ((View) find(page, TextView.class, label).getParent()).performClick(); }

    // A new ExifManager per call, so each read reflects the Uri's current content.
    private ExifManager exif(Uri uri) {
        ExifManager m = new ExifManager();
        m.load(ctx, uri);
        return m;
    }

    /** Picks the JPEG page's EXIF mode (preserve 385, modify 386, remove 387). */
    private void mode(View page, int label) {
        // The mode cell reads string 86, ": ", then the current mode's label. It is only found
        // while the mode is still the default preserve, so each test calls this once per page.
        find(page, TextView.class, str(86) + ": " + str(385)).performClick();
        // The choices open in a popup window, fetched through the application shadow rather than
        // as a dialog.
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                TextView.class, str(label)).performClick();
    }

    private void width40(File f) throws Exception {
        // Decoding returns null until the background save has written a full image.
        waitFor(() -> BitmapFactory.decodeFile(f.getPath()) != null);
        assertEquals(40, BitmapFactory.decodeFile(f.getPath()).getWidth());
    }

    /** Shares through the app's own target list; the picked app gets a SEND with the image. */
    private Uri share(View page) throws Exception {
        // Registers one SEND image/jpeg target so the app's target list has an entry to click; the
        // started intent must then name that component.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.mail";
        app.activityInfo.name = "com.mail.Send";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);
        cell(page, str(354));
        RecyclerView list = find(dialog(), RecyclerView.class, null);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // A one-slot array lets the lambda keep the intent, since lambdas capture only effectively
        // final locals; getNextStartedActivity also removes the intent it returns.
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(act).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, i[0].getAction());
        assertEquals("com.mail.Send", i[0].getComponent().getClassName());
        Uri uri = i[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(LShareProvider.getAuthority(ctx), uri.getAuthority());
        // The shared content must be readable through LShareProvider and still 40 pixels wide.
        assertEquals(40, BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(uri)).getWidth());
        return uri;
    }

    @Test
    public void shareSendsTheImageWithItsExif() throws Exception {
        // The artist tag of the shared copy must match the source's.
        assertEquals("Ann", exif(share(open("JPEG"))).getArtist());
    }

    @Test
    public void metadataEditorChangesTheSavedTag() throws Exception {
        View page = open("JPEG");
        // Choosing modify opens the metadata editor, which becomes the latest dialog.
        mode(page, 386); // "modify" opens the metadata editor
        // Kept because the map dialog replaces it as the latest dialog.
        View editor = dialog();
        find(editor, EditText.class, "Ann").setText("Bob");
        // The GPS row's map button; the map opens at its default place.
        View gps = (View) find(editor, TextInputLayout.class, str(403)).getParent();
        ViewGroup grid = (ViewGroup) gps.getParent();
        ((ViewGroup) grid.getChildAt(grid.indexOfChild(gps) + 1)).getChildAt(1).performClick();
        ok();
        // The editor's own button1, pressed through the saved reference because dialog() now
        // points at the map dialog.
        editor.findViewById(R.id.button1).performClick();
        ExifManager saved = exif(share(page));
        assertEquals("Bob", saved.getArtist());
        // The map's default place gives a latitude of about 37.42, checked to within 0.01.
        assertEquals(37.42, saved.getGpsInfo().getLatitude(), 0.01);
    }

    @Test
    public void gpsPreviewCarriesSixtySecondsIntoTheMinute() throws Exception {
        mode(open("JPEG"), 386);
        View editor = dialog();
        // 10.1 is stored a little under 10.1, so its fraction times 60 gives 5.99999... minutes
        // and about 59.9999 seconds. Rounding gives 60 seconds, which must carry into the minute
        // as 6'0", not 5'60". 20.25 is exact: 0.25 times 60 is 15'0".
        find(editor, TextInputLayout.class, str(403)).getEditText().setText("10.1,20.25");
        // Positive latitude and longitude take N and E.
        assertTrue(find(editor, TextView.class, "10\u00b06'0\"N 20\u00b015'0\"E") != null);
    }

    @Test
    public void presetLoadsSavedFieldsAndResetRestoresTheFile() throws Exception {
        mode(open("JPEG"), 386);
        View editor = dialog();
        EditText artist = find(editor, EditText.class, "Ann");
        EditText gps = find(editor, TextInputLayout.class, str(403)).getEditText();
        artist.setText("Bob");
        gps.setText("10.5,20.25");
        // Kept raw so the expected value can be normalised the same way the preset reload formats
        // it.
        String where = gps.getText().toString();
        find(editor, TextView.class, str(631)).performClick();
        // Kept so its close button can be pressed after the naming dialog has become the latest
        // one.
        View presets = dialog();
        presets.findViewById(R.id.button_add).performClick();
        find(dialog(), EditText.class, null).setText("p");
        ok();
        // button2 closes the preset list without applying anything.
        presets.findViewById(R.id.button2).performClick();
        artist.setText("Cy");
        gps.setText("");
        find(editor, TextView.class, str(631)).performClick();
        RecyclerView list = find(dialog(), RecyclerView.class, null);
        // The list must hold exactly the one preset saved above.
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertEquals("Bob", artist.getText().toString());
        // Compared through GeoCoordinate's value string because the loaded field shows the
        // normalised form, not the typed text.
        assertEquals(GeoCoordinate.parseCoordinates(where).toValueString(), gps.getText().toString());
        // String 53 resets the fields from the file; ok() confirms that in the dialog it opens.
        find(editor, TextView.class, str(53)).performClick();
        ok();
        assertEquals("Ann", artist.getText().toString());
        // The source file carries no GPS data, so the reset leaves the field empty.
        assertEquals("", gps.getText().toString());
    }

    @Test
    public void dateAndTimePickersFillTheDateField() throws Exception {
        mode(open("JPEG"), 386);
        TextInputLayout field = find(dialog(), TextInputLayout.class, str(395));
        ViewGroup grid = (ViewGroup) field.getParent();
        ((ViewGroup) grid.getChildAt(grid.indexOfChild(field) + 1)).getChildAt(1).performClick();
        View picker = dialog();
        // The date, time and today buttons, one under the other.
        ViewGroup buttons = (ViewGroup) find(picker, TextView.class, str(430)).getParent();
        buttons.getChildAt(0).performClick();
        // Lets the DatePickerDialog be shown before it is fetched as the latest dialog.
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so month 2 shows as 03 in the EXIF colon-separated date.
        date.updateDate(2021, 2, 2);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2021:03:02", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(1).performClick();
        // Sets only the first NumberPicker; the minutes are not chosen, so the check below matches
        // only the date and hour prefix.
        find(dialog(), NumberPicker.class, null).setValue(21);
        ok();
        // String 49 applies the picked date and time to the field.
        find(picker, TextView.class, str(49)).performClick();
        assertTrue(field.getEditText().getText().toString().startsWith("2021:03:02 21:"));
    }

    @Test
    public void wallpaperIsSetFromTheJpegPage() throws Exception {
        Wallpaper.set = null;
        cell(open("JPEG"), str(355));
        // No crop activity here: the app offers to set the bitmap itself.
        waitFor(() -> find(dialog(), TextView.class, str(362)) != null);
        ok();
        waitFor(() -> Wallpaper.set != null);
        // The shadow received the full 40-pixel-wide bitmap.
        assertEquals(40, Wallpaper.set.getWidth());
    }

    @Test
    public void printStartsAJobNamedAfterTheImage() throws Exception {
        Printer.job = null;
        cell(open("ETC"), str(359));
        // The job is named after the source file without its ".jpg" extension.
        assertEquals("src", Printer.job);
    }

    @Test
    public void overwriteReplacesTheSourceAndKeepsExif() throws Exception {
        // Rotating by 90 degrees turns the 40x20 image into 20x40, so a width of 20 below proves
        // the edited pixels replaced the file.
        view.setPage("Rotation", 256);
        view.setRotationAngle(90);
        // Going back to the Home page leaves the rotation applied but the image still modified.
        view.loadImage(null);
        view.setPage("Home", 1);
        cell(open("JPEG"), str(358));
        ok();
        // The view reports unmodified once the overwrite has finished.
        waitFor(() -> !view.isModified());
        assertEquals(20, BitmapFactory.decodeFile(src.getPath()).getWidth());
        // The overwrite keeps the source's EXIF tag.
        assertEquals("Ann", exif(Uri.fromFile(src)).getArtist());
    }

    @Test
    public void galleryAsksForAFolderOnceAndSavesIntoIt() throws Exception {
        AppSettings.setGalleryFilename("g");
        cell(open("JPEG"), str(353));
        // Two confirmations come before the folder picker.
        ok();
        ok();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The chosen tree is stored as the gallery location, and the image is created in it
        // through Docs.call under the set filename.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE)));
        assertEquals(TREE, AppSettings.getGalleryLocationPath());
        width40(new File(ctx.getCacheDir(), "g"));
    }

    @Test
    public void saveAsWritesTheTypedNameWithExifRemoved() throws Exception {
        // Save As writes into this tree, so the typed name becomes a cache-dir file through Docs.
        AppSettings.setExternalLocation(TREE);
        View page = open("JPEG");
        // String 387 removes EXIF, so the copy must have none.
        mode(page, 387);
        cell(page, "Save As");
        find(dialog(), EditText.class, null).setText("copy");
        ok();
        File out = new File(ctx.getCacheDir(), "copy.jpg");
        width40(out);
        assertFalse(exif(Uri.fromFile(out)).hasExifData());
    }

    @Test
    public void jpeg411IsWrittenWithQuarterWidthChroma() throws Exception {
        // Left half red, right half blue, split at x = 20.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 20; y++) view.getBitmap().setPixel(x, y, x < 20 ? Color.RED : Color.BLUE);
        AppSettings.setExternalLocation(TREE);
        View page = open("JPEG");
        ViewGroup quality = find(page, ImageQualityView.class, null);
        // The quality view's last child opens the chroma subsampling choices.
        quality.getChildAt(quality.getChildCount() - 1).performClick();
        waitFor(() -> find(dialog(), TextView.class, "4:1:1") != null);
        cell(dialog(), "4:1:1");
        // Lets the choice apply before ok() closes the options dialog.
        ShadowLooper.idleMainLooper();
        ok();
        cell(page, "Save As");
        find(dialog(), EditText.class, null).setText("q");
        ok();
        File out = new File(ctx.getCacheDir(), "q.jpg");
        width40(out);
        byte[] d = Files.readAllBytes(out.toPath());
        // Starts after the two-byte SOI marker and scans for the first baseline SOF0 marker, FF
        // C0.
        int sof = 2;
        while ((d[sof] & 0xff) != 0xff || (d[sof + 1] & 0xff) != 0xc0) sof++;
        // Offset 11 is marker 2 + length 2 + precision 1 + height 2 + width 2 + component count 1
        // + first component id 1. The byte there holds the first component's horizontal and
        // vertical sampling nibbles.
        assertEquals(0x41, d[sof + 11] & 0xff); // Y sampled 4x1
        Bitmap back = BitmapFactory.decodeFile(out.getPath());
        // x = 5 and x = 34 lie far from the colour boundary at x = 20, so quarter-width chroma
        // still leaves them near pure red and pure blue.
        int l = back.getPixel(5, 10), r = back.getPixel(34, 10);
        assertTrue(Color.red(l) > 230 && Color.blue(l) < 25 && Color.red(r) < 25 && Color.blue(r) > 230);
    }

    @Test
    public void saveToDocumentWritesThePickedFile() throws Exception {
        File out = new File(ctx.getFilesDir(), "doc.png");
        cell(open("PNG"), str(357));
        // The save to document job first shows a notice, string 336, which ok() accepts.
        waitFor(() -> find(dialog(), TextView.class, str(336)) != null);
        ok();
        Intent create = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/png", create.getType());
        // Answers the create-document request with a file Uri, so the PNG is written straight into
        // filesDir/doc.png.
        shadowOf(act).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        width40(out);
    }
}

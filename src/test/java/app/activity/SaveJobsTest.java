package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowLooper;

import app.metadata.ExifManager;
import app.provider.LShareProvider;
import app.res.LocaleManager;
import core.editor.PhotoView;

/**
 * The save dialog's jobs from the editor's save action on a 40x20 JPEG whose EXIF names the
 * artist "Ann": share, metadata editing, wallpaper, print, overwrite and save to a document.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SaveJobsTest.Printer.class)
public class SaveJobsTest {
    /** Records the print jobs started. */
    @Implements(PrintManager.class)
    public static class Printer {
        static String job;
        @Implementation
        protected android.print.PrintJob print(String name, android.print.PrintDocumentAdapter a, android.print.PrintAttributes p) {
            job = name;
            return null;
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private PhotoViewActivity act;
    private PhotoView view;
    private File src;

    private interface Cond { boolean ok() throws Exception; }

    private static void waitFor(Cond c) throws Exception {
        for (int i = 0; i < 300 && !c.ok(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        if (!c.ok()) throw new AssertionError("timed out");
    }

    private static <T extends View> T find(View v, Class<T> cls, String text) {
        if (cls.isInstance(v) && v.isShown() && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return cls.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls, text);
            if (t != null) return t;
        }
        return null;
    }

    private View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private String str(int id) {
        return LocaleManager.getString2(ctx, id);
    }

    @Before
    public void open() throws Exception {
        Robolectric.setupContentProvider(LShareProvider.class, LShareProvider.getAuthority(ctx));
        Bitmap bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff00ff00);
        File plain = new File(ctx.getFilesDir(), "plain.jpg");
        try (OutputStream out = new FileOutputStream(plain)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ARTIST, "Ann");
        src = new File(ctx.getFilesDir(), "src.jpg");
        try (OutputStream out = new FileOutputStream(src)) {
            new ExifRewriter().updateExifMetadataLossless(plain, out, exif);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(src)).setClass(ctx, PhotoViewActivity.class);
        act = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
        view = find(act.getWindow().getDecorView(), PhotoEditLayout.class, null).getPhotoView();
        waitFor(() -> view.isLoaded() && view.getBitmapWidth() == 40);
        ShadowDialog.reset();
    }

    /** Presses the save action and picks the format tab. */
    private void open(String tab) {
        ViewGroup bar = find(act.getWindow().getDecorView(), PhotoEditLayout.class, null).getActionView();
        for (int i = bar.getChildCount() - 1; !bar.getChildAt(i).isShown() || !bar.getChildAt(i).performClick(); i--) { }
        find(dialog(), TextView.class, tab).performClick();
    }

    private void save(String tab, String cell) {
        open(tab);
        ((View) find(dialog(), TextView.class, cell).getParent()).performClick();
    }

    private Intent started() throws Exception {
        Intent[] out = new Intent[1];
        waitFor(() -> (out[0] = shadowOf(act).getNextStartedActivity()) != null);
        return out[0];
    }

    private String artist(Uri uri) {
        ExifManager m = new ExifManager();
        m.load(ctx, uri);
        return m.getArtist();
    }

    /** Shares through the app's own target list; the chosen app gets a SEND with the image. */
    private Uri share(View saveDialog) throws Exception {
        ResolveInfo app = new ResolveInfo();
        app.nonLocalizedLabel = "Mail";
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.mail";
        app.activityInfo.name = "com.mail.Send";
        app.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), app);
        ((View) find(saveDialog, TextView.class, str(354)).getParent()).performClick();
        RecyclerView list = find(dialog(), RecyclerView.class, null);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.mail.Send", send.getComponent().getClassName());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(LShareProvider.getAuthority(ctx), uri.getAuthority());
        assertEquals(40, BitmapFactory.decodeStream(ctx.getContentResolver().openInputStream(uri)).getWidth());
        return uri;
    }

    @Test
    public void shareSendsTheImageWithItsExif() throws Exception {
        open("JPEG");
        assertEquals("Ann", artist(share(dialog())));
    }

    @Test
    public void metadataEditorChangesTheSavedTag() throws Exception {
        // The EXIF mode button of the JPEG page: "modify" opens the metadata editor.
        open("JPEG");
        View save = dialog();
        find(dialog(), TextView.class, str(86) + ": " + str(385)).performClick();
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                TextView.class, str(386)).performClick();
        EditText artist = find(dialog(), EditText.class, "Ann");
        artist.setText("Bob");
        dialog().findViewById(com.guru.rummy.R.id.button1).performClick();
        assertEquals("Bob", artist(share(save)));
    }

    @Test
    public void wallpaperIsSetFromTheJpegPage() throws Exception {
        save("JPEG", str(355));
        waitFor(() -> find(dialog(), TextView.class, str(362)) != null);
        dialog().findViewById(com.guru.rummy.R.id.button1).performClick();
        WallpaperManager wm = WallpaperManager.getInstance(ctx);
        waitFor(() -> shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        assertEquals(40, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }

    @Test
    public void printStartsAJobNamedAfterTheImage() throws Exception {
        Printer.job = null;
        save("ETC", str(359));
        assertEquals("src", Printer.job);
    }

    @Test
    public void overwriteReplacesTheSourceAndKeepsExif() throws Exception {
        view.setPage("Rotation", 256);
        view.setRotationAngle(90);
        view.loadImage(null);
        view.setPage("Home", 1);
        save("JPEG", str(358));
        dialog().findViewById(com.guru.rummy.R.id.button1).performClick();
        waitFor(() -> !view.isModified());
        assertEquals(20, BitmapFactory.decodeFile(src.getPath()).getWidth());
        assertEquals("Ann", artist(Uri.fromFile(src)));
    }

    @Test
    public void saveToDocumentWritesThePickedFile() throws Exception {
        File out = new File(ctx.getFilesDir(), "doc.png");
        save("PNG", str(357));
        waitFor(() -> find(dialog(), TextView.class, str(336)) != null);
        dialog().findViewById(com.guru.rummy.R.id.button1).performClick();
        Intent create = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("image/png", create.getType());
        shadowOf(act).receiveResult(create, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        waitFor(() -> out.length() > 0 && BitmapFactory.decodeFile(out.getPath()) != null);
        assertEquals(40, BitmapFactory.decodeFile(out.getPath()).getWidth());
        assertFalse(view.isModified());
    }
}

package app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.view.ViewGroup;
import com.guru.rummy.R;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import base.settings.SettingsStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsScratchTest {
    static File root;

    public static class Docs extends DocumentsProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] p) { return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID}); }
        private void row(MatrixCursor c, File f) {
            c.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, f.equals(root) ? "root" : f.getName())
                .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(DocumentsContract.Document.COLUMN_MIME_TYPE, f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "image/png")
                .add(DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE | DocumentsContract.Document.FLAG_SUPPORTS_WRITE);
        }
        private static final String[] COLS = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_FLAGS};
        private File file(String id) { return id.equals("root") ? root : new File(root, id); }
        @Override public Cursor queryDocument(String id, String[] p) { MatrixCursor c = new MatrixCursor(COLS); row(c, file(id)); return c; }
        @Override public Cursor queryChildDocuments(String parent, String[] p, String s) { MatrixCursor c = new MatrixCursor(COLS); for (File f : root.listFiles()) row(c, f); return c; }
        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode)); }
        @Override public String createDocument(String parent, String mime, String name) { return name; }
        @Override public boolean isChildDocument(String parent, String id) { return true; }
    }

    static Object field(Object o, String n) throws Exception { for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) { try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o);} catch (NoSuchFieldException e) {} } throw new NoSuchFieldException(n); }

    @Test
    public void crop() throws Exception {
        root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs"); root.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = "tools.docs"; info.exported = true; info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info);
        String tree = DocumentsContract.buildTreeDocumentUri("tools.docs", "root").toString();
        SettingsStore.getInstance().putString("Tool.PuzzleCrop.Directory", tree);
        SettingsStore.getInstance().putString("Tool.PuzzleCrop.Format", "PNG");
        SettingsStore.getInstance().putString("Config.DoNotShowAgain", "KitKat.PickerOption,StorageHelper.OpenDocumentOption");
        ToolCropPuzzleActivity a = Robolectric.buildActivity(ToolCropPuzzleActivity.class).setup().get();
        Bitmap b = Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888); b.eraseColor(Color.RED);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.png");
        try (OutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        ViewGroup buttons = (ViewGroup) field(a, "buttonRow");
        buttons.getChildAt(0).performClick(); ShadowLooper.idleMainLooper();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        View save = (View) field(a, "saveButton");
        for (int i = 0; i < 100 && !save.isEnabled(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
        save.performClick(); ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.button1).performClick(); ShadowLooper.idleMainLooper();
        for (int i = 0; i < 100; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
        System.out.println("SCRATCH files=" + java.util.Arrays.toString(root.list()));
        for (File x : root.listFiles()) System.out.println("SCRATCH " + x + " " + x.length());
        System.out.println("SCRATCH latest=" + ShadowDialog.getLatestDialog());
    }
}

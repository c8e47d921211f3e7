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

    /** Stands for the system's document provider: a tree whose documents are files of root. */
    public static class Docs extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        private File file(Uri uri) { String id = DocumentsContract.getDocumentId(uri); return id.equals("root") ? root : new File(root, id); }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            File f = file(uri);
            MatrixCursor c = new MatrixCursor(p);
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals(DocumentsContract.Document.COLUMN_MIME_TYPE)) row[i] = f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "image/png";
                else if (p[i].equals(DocumentsContract.Document.COLUMN_FLAGS)) row[i] = DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE | DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
                else row[i] = f.getName();
            }
            c.addRow(row);
            return c;
        }
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle in) {
            Uri parent = in.getParcelable(DocumentsContract.EXTRA_URI);
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, in.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return out;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode)); }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    static Object field(Object o, String n) throws Exception { for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) { try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(o);} catch (NoSuchFieldException e) {} } throw new NoSuchFieldException(n); }

    static void dump(View v) { if (v instanceof android.widget.TextView) System.out.println("SCRATCH text " + ((android.widget.TextView) v).getText()); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i)); }
    @Test
    public void crop() throws Exception {
        root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs"); root.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = "tools.docs"; info.exported = true; info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Docs.class).create(info);
        String tree = DocumentsContract.buildTreeDocumentUri("tools.docs", "root").toString();
        SettingsStore.getInstance().putString("Tool.PuzzleCrop.Directory", tree);
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        androidx.documentfile.provider.DocumentFile df = androidx.documentfile.provider.DocumentFile.fromTreeUri(ctx, Uri.parse(tree));
        System.out.println("SCRATCH df uri=" + df.getUri() + " type=" + df.getType() + " canWrite=" + df.canWrite());
        try { Cursor c = ctx.getContentResolver().query(df.getUri(), new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null);
            System.out.println("SCRATCH cursor=" + c + " " + (c != null ? c.getCount() : -1)); } catch (Throwable t) { t.printStackTrace(System.out); }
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
        for (Dialog dd : ShadowDialog.getShownDialogs()) dump(dd.getWindow().getDecorView());
    }
}

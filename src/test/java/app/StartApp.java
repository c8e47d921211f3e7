/*
 * Robolectric test that launches one activity and saves a picture of its window. It resolves the
 * activity class from a system property and builds an intent with an optional action and a data
 * URI typed by content resolver or file extension. It then creates the activity, drains the main
 * looper, lays out the decor view at display size if needed, draws it into a bitmap and writes a
 * PNG.
 */
package app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start runner: launches one activity of the app in Robolectric and writes a picture of its window.
 * <pre>
 * mvn test -Dtest=StartApp [-Dstart.activity=app.activity.ToolActivity] [-Dstart.action=android.intent.action.VIEW]
 *          [-Dstart.data=/path/to/file.jpg | content://...]
 * </pre>
 * start.activity defaults to the launcher (app.activity.MainActivity); the PNG goes to target/screens/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The MIME type by file extension (Robolectric's MimeTypeMap starts empty). */
    private static String typeOf(String name) {
        // Takes the text after the last dot, or the whole name when there is no dot. Example:
        // "photo.JPG" gives "jpg" and image/jpeg; unknown extensions give null.
        String lower = name.toLowerCase(java.util.Locale.US);
        String ext = lower.substring(lower.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "pdf": return "application/pdf";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "zip": return "application/zip";
            default: return null;
        }
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start.activity", "");
        // Example: ".ToolActivity" and "ToolActivity" both become app.activity.ToolActivity, while
        // a fully qualified name is kept. asSubclass throws if the class is not an Activity.
        if (name.isEmpty()) name = "app.activity.MainActivity";
        if (name.startsWith(".")) name = "app.activity" + name;
        else if (name.indexOf('.') < 0) name = "app.activity." + name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) intent.setAction(action);
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            Uri uri = data.contains(":") && !data.startsWith("/") ? Uri.parse(data) : Uri.fromFile(new File(data).getAbsoluteFile());
            String type = RuntimeEnvironment.getApplication().getContentResolver().getType(uri);
            if (type == null) {
                // Falls back to the extension table when the content resolver has no type.
                type = typeOf(uri.toString());
            }
            if (Intent.ACTION_SEND.equals(action)) {
                // SEND carries the URI as a stream extra; other actions set it as the intent's
                // data.
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType(type);
            } else if (type != null) {
                // setDataAndType is used because setData and setType each clear the other.
                intent.setDataAndType(uri, type);
            } else {
                intent.setData(uri);
            }
        }

        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work posted during startup before the window is drawn.
        ShadowLooper.idleMainLooper();

        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        // A decor view that was never laid out is measured and laid out at display size so it can
        // be drawn.
        if (w <= 0 || h <= 0) {
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            w = dm.widthPixels;
            h = dm.heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));

        File dir = new File("target/screens");
        dir.mkdirs();
        File out = new File(dir, cls.getSimpleName() + ".png");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("StartApp: " + name + " -> " + out.getAbsolutePath());
        // The PNG must be non-empty.
        assertTrue(out.length() > 0);
    }
}

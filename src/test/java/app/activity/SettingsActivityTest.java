/*
 * Checks that choices made on SettingsActivity reach the rest of the app: the status bar option
 * must change AppSettings, and a magnifier page ticked in settings must make PhotoView draw a
 * magnifier on that panel. findText searches the view tree for a TextView with exact text, and
 * click climbs from that match to the nearest ancestor with a click listener, then runs the main
 * looper so dialogs and stored values are in place before the next step. drawn renders a view into
 * a bitmap so pixels can be checked.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.guru.rummy.R;

import app.res.LocaleManager;
import core.editor.PhotoView;

/** A setting chosen on the settings screen is stored where the rest of the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Depth-first, parent before children; exact text match with no visibility check, unlike the
     * finders in the other test files.
     */
    private static View findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the nearest view around the text that takes clicks (a row, a list item). */
    private static void click(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        // Needs some ancestor with a click listener; climbing past the view tree's root fails the
        // cast to View.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Dialogs opened and settings written through posted work are only in place after the
        // looper runs.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusBarChoiceIsStored() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The status bar starts hidden, so the later true can only come from the choice below.
        assertFalse(AppSettings.isStatusBarShown());
        // While ads are on, the screen offers their removal.
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.settings_remove_ads)));

        click(activity.getWindow().getDecorView(), activity.getString(R.string.settings_status_bar));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Picking "on" in the choice dialog must store the setting at once.
        click(dialog.getWindow().getDecorView(), activity.getString(R.string.settings_on));
        assertTrue(AppSettings.isStatusBarShown());
    }

    /** The magnifier is drawn in the view's top-left corner while a finger is down on a chosen page. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void magnifierPageChosenInSettingsShowsTheMagnifierThere() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.getWindow().getDecorView(), settings.getString(R.string.settings_magnifier_pages));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Ticks the page choice labelled by string 557; string 44 then confirms the dialog.
        EditorUi.find(dialog, CheckBox.class, LocaleManager.getString2(settings, 557)).performClick();
        click(dialog, LocaleManager.getString2(settings, 44));

        PhotoViewActivity editor = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        PhotoEditLayout host = (PhotoEditLayout) EditorUi.find(editor.getWindow().getDecorView(), v -> v instanceof PhotoEditLayout);
        PhotoView view = host.getPhotoView();
        // Opens a 200x20 solid red image made from the create Uri's parameters.
        view.open(Uri.parse("create://test/t?w=200&h=20&color=" + Color.RED));
        // The magnifier appears on this panel because its page was ticked above.
        host.switchPanel("Drawing");
        ShadowLooper.idleMainLooper();
        // Half the magnifier size, in dp scaled to pixels, plus 8 gives a point inside the
        // magnifier near the top-left corner. For example, a size of 100 at density 1.0 gives 58.
        int corner = (int) (AppSettings.getMagnifierSize() * settings.getResources().getDisplayMetrics().density / 2) + 8;
        // With no finger down that point is black, so no magnifier is drawn.
        assertEquals(Color.BLACK, drawn(view).getPixel(corner, corner));
        EditorUi.touch(view, MotionEvent.ACTION_DOWN, 100, 10);
        // After a touch at (100, 10) the magnifier shows the red image at that point.
        assertEquals(Color.RED, drawn(view).getPixel(corner, corner));
    }

    /**
     * Needs the view laid out, since a zero width or height makes createBitmap throw; native
     * graphics mode gives real pixels.
     */
    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}

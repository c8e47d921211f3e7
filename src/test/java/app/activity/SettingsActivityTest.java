package app.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.guru.rummy.R;

/** A setting chosen on the settings screen is stored where the rest of the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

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
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void statusBarChoiceIsStored() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(AppSettings.isStatusBarShown());
        // While ads are on, the screen offers their removal.
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.settings_remove_ads)));

        click(activity.getWindow().getDecorView(), activity.getString(R.string.settings_status_bar));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        click(dialog.getWindow().getDecorView(), activity.getString(R.string.settings_on));
        assertTrue(AppSettings.isStatusBarShown());
    }
}

/*
 * Opens the settings screen, finds the remove-ads entry by its text and clicks its nearest
 * clickable ancestor. It then polls the latest dialog until one shows the expected error text.
 * Finally it checks that ads stay enabled and that the "license" preferences hold no entry for the
 * ad-free SKU, which is the outcome when no store is reachable in the test environment.
 */
package app.billing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.activity.SettingsActivity;
import app.ads.PurchaseChecker;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    /**
     * Depth-first search for the first TextView, Button included as a subclass, whose text equals
     * the given string exactly. Unlike the button search in ConsentTest, it does not require the
     * view to be shown.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Walks up from v through its parents until it reaches a clickable view, returning v itself if
     * v is already clickable, or null past the top. A label inside a list row reaches the row that
     * handles the click this way.
     */
    private static View clickable(View v) {
        while (v != null && !v.isClickable()) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void removeAdsStartsTheStorePurchaseAndStaysUnpaidWithoutTheStore() throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View entry = findText(activity.getWindow().getDecorView(), activity.getString(com.guru.rummy.R.string.settings_remove_ads));
        assertNotNull("the settings screen offers the ad-free purchase while ads are on", entry);

        clickable(entry).performClick();
        Dialog error = null;
        // Makes at most 100 attempts, each sleeping 20 ms, about 2 seconds in all. The loop stops
        // as soon as a dialog with the error text is found.
        for (int i = 0; i < 100 && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing() && findText(d.getWindow().getDecorView(), "#722") != null) {
                error = d;
            }
            Thread.sleep(20);
        }
        assertNotNull("billing unavailable is reported to the user", error);
        assertTrue("no purchase, no licence: ads stay on", PurchaseChecker.isAdEnabled(activity));
        // Reads the preferences file directly in private mode (0), in addition to the
        // PurchaseChecker check, to confirm no value was written under the licence key.
        assertNull(activity.getSharedPreferences("license", 0).getString("License.no.advertisement", null));
    }
}

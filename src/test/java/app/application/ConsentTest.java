/*
 * Checks the consent flow on the home screen under a European default time zone. The zone is set
 * to Europe/Berlin before each test and restored afterwards. The test polls the latest Robolectric
 * dialog for a visible button with a given text and clicks two such buttons in turn. It then reads
 * back from ConsentStore a status of 1 and the non-personalised flag, and checks that a new
 * ConsentDialog no longer reports isEea.
 */
package app.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * The default zone is JVM-wide, so keeping the previous value lets later tests in the same JVM
     * run without the Berlin zone.
     */
    private TimeZone savedZone;

    @Before
    public void inEurope() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Same depth-first search as a plain type match, but only a Button whose text equals the given
     * text exactly and that is shown counts. A hidden button with the same label is passed over.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.isShown()) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Waits for the one-time billing wait before the consent dialog, then finds its button. */
    private static Button waitForButton(String text) throws InterruptedException {
        // Makes at most 100 attempts with 50 ms sleeps, about 5 seconds in all. Each attempt idles
        // the main looper so that posted work runs. The method returns null if the button never
        // appears.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // A missing or dismissed latest dialog gives null, so the loop keeps waiting instead
            // of searching a closed window.
            Button b = d == null || !d.isShowing() ? null : findButton(d.getWindow().getDecorView(), text);
            if (b != null) {
                return b;
            }
            // Sleeps in real time, not looper time, so work on other threads gets a chance to post
            // back to the main looper.
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void eeaUserDeclinesPersonalisedAdsFromTheHomeScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Button decline = waitForButton("#716");
        assertNotNull("the consent dialog shows on the home screen in the EEA", decline);
        decline.performClick();
        // The second button is searched in the latest dialog shown after the first click.
        Button confirm = waitForButton("#60");
        assertNotNull(confirm);
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ConsentStore.loadConsent(activity).status);
        assertTrue(ConsentStore.isNonPersonalized(activity));
        // the choice is asked once: a new home screen shows no dialog
        assertEquals(false, new ConsentDialog(activity).isEea());
    }
}

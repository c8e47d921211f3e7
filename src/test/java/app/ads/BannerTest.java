/*
 * Checks the home-screen ad banner's life cycle in Robolectric. The test builds the main activity,
 * searches its view tree for the banner and checks that the banner is visible and holds an AdView.
 * It then stores a licence for the ad-free SKU in LicenseCache and takes the activity through
 * pause and resume. After that, the banner must be GONE and hold no AdView.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.activity.MainActivity;
import app.billing.LicenseCache;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    /**
     * Depth-first, pre-order search. It returns v itself if v has the requested type, otherwise
     * the first match among the children in index order, or null if none matches. A banner nested
     * several levels under the decor view is still found.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void homeScreenBannerAsksForAnAdAndGoesAwayOnceAdsAreBought() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs the work that setup posted to the main looper, so views added after setup are in
        // the tree before the search.
        shadowOf(Looper.getMainLooper()).idle();

        AdBannerView banner = find(activity.getWindow().getDecorView(), AdBannerView.class);
        assertNotNull(banner);
        AdView adView = find(banner, AdView.class);
        assertNotNull("the banner holds the ad view (the stand-in serves no ad)", adView);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // the purchase arrives (the test's own call stands in for the store)
        HashMap<String, String> owned = new HashMap<>();
        // Uses the same SKU key that LicenceCheckTest stores to turn ads off.
        owned.put("no.advertisement", "order|1|token");
        LicenseCache.storeLicenses(activity, owned);
        // Gives the running activity a lifecycle pass after the licence is stored and before the
        // banner is checked again.
        controller.pause().resume();

        assertEquals(View.GONE, banner.getVisibility());
        assertNull(find(banner, AdView.class));
    }
}

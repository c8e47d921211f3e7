/*
 * Checks that PurchaseChecker reports ads as disabled only while LicenseCache holds the ad-free
 * SKU. This also holds after the in-memory copy is cleared, and ads come back once an empty set is
 * stored. It also checks that SignatureVerifier returns false for two key strings.
 */
package app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.PurchaseChecker;
import app.billing.play.SignatureVerifier;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    @Test
    public void adsStayOnUntilALicenceIsStoredAndGoBackWhenItIsDropped() {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application context has no licence stored, so ads start enabled.
        assertTrue(PurchaseChecker.isAdEnabled(context));

        HashMap<String, String> owned = new HashMap<>();
        owned.put("no.advertisement", "order|1|token");
        // storeLicenses returns true when the write succeeds; the test requires it before reading
        // the result.
        assertTrue(LicenseCache.storeLicenses(context, owned));
        assertFalse(PurchaseChecker.isAdEnabled(context));
        // read back from the encrypted preferences, not the memory copy
        LicenseCache.clearCache();
        assertFalse(PurchaseChecker.isAdEnabled(context));

        // the store replaces the whole set: a SKU no longer returned is removed
        assertTrue(LicenseCache.storeLicenses(context, new HashMap<String, String>()));
        assertTrue(PurchaseChecker.isAdEnabled(context));
    }

    @Test
    public void purchasesWithoutAValidSignatureAreRejected() {
        // Purchase data and signature are the same in both calls, so only the key string differs:
        // one call uses an empty key and the other a non-empty key, and both must fail.
        assertFalse(SignatureVerifier.verify("", "{\"productId\":\"no.advertisement\"}", "c2ln"));
        assertFalse(SignatureVerifier.verify("bm90IGEga2V5", "{\"productId\":\"no.advertisement\"}", "c2ln"));
    }
}

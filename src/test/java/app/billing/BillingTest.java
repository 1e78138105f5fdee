/*
 * Tests the remove-ads purchase. With no store, a purchase request or a restore leaves the flag
 * false and shows the billing_unavailable toast. A purchase signed with some other key is refused,
 * while one signed with the store key sets the flag and posts one event on the bus. The refund
 * check follows the stored time.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.draroza.screenshottouch.R;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;

import app.core.base.runtime.BusProvider;
import app.store.billing.PurchaseItemCompletedEvent;
import app.util2.AppUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingTest {

    /**
     * Counts the PurchaseItemCompletedEvent posts that the Otto bus delivers while it is
     * registered.
     */
    public static class Subscriber {
        public int events;

        @Subscribe
        public void onPurchaseItemCompleted(PurchaseItemCompletedEvent event) {
            events++;
        }
    }

    @Before
    public void setUp() {
        // The test runs on a plain Application, so the static the app code reads is set by hand.
        AppUtils.application = RuntimeEnvironment.getApplication();
        // Each test starts from the unpaid state, since the flag is a stored setting.
        RefundPolicy.hasRemovedAdsSetting.setValue(false);
    }

    @Test
    public void withoutStoreTheAppStaysUnpaidAndTheUserIsTold() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String unavailable = activity.getString(R.string.billing_unavailable);

        new BillingHelper().requestPurchase(activity);
        // Runs the work posted to the main looper, which includes the toast.
        ShadowLooper.idleMainLooper();
        assertFalse(RefundPolicy.hasRemovedAdsSetting.getValue());
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());

        // Restore without an answer from the store changes nothing.
        ShadowToast.reset();
        new BillingHelper().checkRefundPurchase(true);
        ShadowLooper.idleMainLooper();
        assertFalse(RefundPolicy.hasRemovedAdsSetting.getValue());
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verifiedPurchaseSetsTheFlagAndPostsTheEvent() throws Exception {
        // Two RSA 2048 key pairs: the helper is given only storeKey's public half, and otherKey
        // signs the purchase that must be refused.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair storeKey = generator.generateKeyPair();
        KeyPair otherKey = generator.generateKeyPair();
        BillingHelper helper = new BillingHelper();
        // X.509 encoding of the public key in Base64 without line breaks, the form the helper is
        // given as its key.
        helper.publicKey = Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP);
        Subscriber subscriber = new Subscriber();
        BusProvider.bus.register(subscriber);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The same purchase JSON is used for both calls, so only the signature differs between the
        // refused and the accepted case.
        String json = "{\"productId\":\"remove_ads\",\"purchaseState\":0,\"purchaseToken\":\"token\",\"acknowledged\":true}";

        try {
            // Signed with another key: refused.
            helper.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, sign(json, otherKey.getPrivate()))));
            assertFalse(RefundPolicy.hasRemovedAdsSetting.getValue());
            assertEquals(0, subscriber.events);

            helper.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(json, sign(json, storeKey.getPrivate()))));
            assertTrue(RefundPolicy.hasRemovedAdsSetting.getValue());
            assertEquals(1, subscriber.events);
        } finally {
            // Unregistered in finally, so the subscriber does not stay on the static bus for later
            // tests when an assertion fails.
            BusProvider.bus.unregister(subscriber);
        }
    }

    @Test
    public void shouldCheckRefundFollowsTheStoredTime() {
        long now = System.currentTimeMillis();
        RefundPolicy.Preferences.setTime(now);
        assertFalse(RefundPolicy.shouldCheckRefund());
        // Drive restore resets it; a time in the future (clock set back) also asks again.
        RefundPolicy.Preferences.setTime(0L);
        assertTrue(RefundPolicy.shouldCheckRefund());
        // A stored time two intervals past now, as after the clock was set back.
        RefundPolicy.Preferences.setTime(now + 2 * RefundPolicy.CHECK_INTERVAL_MILLIS);
        assertTrue(RefundPolicy.shouldCheckRefund());
    }

    /**
     * Signs the exact bytes of the JSON with SHA1withRSA and returns the signature in Base64
     * without line breaks, the form passed to Purchase with the JSON.
     */
    private static String sign(String data, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}

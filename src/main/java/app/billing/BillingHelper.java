package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.draroza.screenshottouch.R;

import java.util.Collections;
import java.util.List;

import app.core.base.runtime.BusProvider;
import app.store.billing.PurchaseItemCompletedEvent;
import app.util2.AppUtils;

/**
 * The remove-ads purchase through the Play Billing library. Only a purchase whose signature
 * verifies against publicKey sets RefundPolicy.hasRemovedAdsSetting; without a store the
 * connection fails and the setting stays as it is.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    public static final int REQUEST_CODE = 2001;
    public static final String SKU_REMOVE_ADS = "remove_ads";
    // The app's licence key in the store (Base64 of its X.509 RSA public key). The code names
    // none, so no purchase verifies until the store's key is set here.
    public static final String PUBLIC_KEY = "";

    public final Context context;
    public final BillingClient billingClient;
    public String publicKey = PUBLIC_KEY;

    public BillingHelper() {
        context = AppUtils.getApplication();
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Runs the task once the client is connected. When the store cannot be reached, the task
     * does not run and, with showError, the user is told.
     */
    public void connect(final Runnable task, final boolean showError) {
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    task.run();
                } else if (showError) {
                    AppUtils.showToastResource(R.string.billing_unavailable);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next call connects again.
            }
        });
    }

    public void requestPurchase(final Activity activity) {
        connect(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(SKU_REMOVE_ADS))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                        boolean launched = false;
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && details != null && !details.isEmpty()) {
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(details.get(0))
                                    .build();
                            // The result of the flow comes to onPurchasesUpdated.
                            launched = billingClient.launchBillingFlow(activity, flowParams).getResponseCode()
                                    == BillingClient.BillingResponseCode.OK;
                        }
                        if (!launched) {
                            AppUtils.showToastResource(R.string.purchase_failed);
                        }
                    }
                });
            }
        }, true);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (isVerifiedPurchase(purchase)) {
                    RefundPolicy.hasRemovedAdsSetting.setValue(true);
                    acknowledge(purchase);
                    AppUtils.showToastResource(R.string.purchase_completed);
                    BusProvider.bus.post(new PurchaseItemCompletedEvent());
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    AppUtils.showToastResource(R.string.purchase_pending);
                }
            }
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            AppUtils.showToastResource(R.string.purchase_failed);
        }
    }

    /**
     * Asks the store for the owned purchases and sets or clears hasRemovedAdsSetting from its
     * answer. Without an answer the setting stays and the next start asks again.
     */
    public void checkRefundPurchase(final boolean showResult) {
        connect(new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            if (showResult) {
                                AppUtils.showToastResource(R.string.billing_unavailable);
                            }
                            return;
                        }

                        boolean owned = false;
                        for (Purchase purchase : purchases) {
                            if (isVerifiedPurchase(purchase)) {
                                owned = true;
                                acknowledge(purchase);
                            }
                        }
                        boolean wasOwned = RefundPolicy.hasRemovedAdsSetting.getValue();
                        RefundPolicy.hasRemovedAdsSetting.setValue(owned);
                        RefundPolicy.Preferences.setTime(System.currentTimeMillis());

                        if (owned && !wasOwned) {
                            BusProvider.bus.post(new PurchaseItemCompletedEvent());
                        }
                        if (showResult) {
                            AppUtils.showToastResource(owned ? R.string.purchase_restored : R.string.purchase_not_found);
                        }
                    }
                });
            }
        }, showResult);
    }

    /**
     * The library reports the purchase to onPurchasesUpdated, not through an activity result;
     * true when the result is the one of the purchase request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE;
    }

    /**
     * A paid remove-ads purchase signed with the app's key.
     */
    public boolean isVerifiedPurchase(Purchase purchase) {
        return purchase.getSkus().contains(SKU_REMOVE_ADS)
                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && AppUtils.verifySignature(publicKey, purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * The store refunds a purchase that is not acknowledged within three days.
     */
    public void acknowledge(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    // A purchase left unacknowledged is acknowledged again at the next check.
                }
            });
        }
    }
}

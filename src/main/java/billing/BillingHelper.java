/*
 * Wraps one BillingClient for one screen's PurchaseCallback. The constructor builds the client
 * with a purchases listener and connects at once. When setup answers OK, the owned in-app
 * purchases are fetched and sent to both onPurchasesQueried and onPurchasesUpdated, so the screen
 * learns its state without asking. queryPurchases and consumeAll run the same query but send the
 * list to a different callback. Acknowledge and consume results come back through the callback,
 * and state keeps the last setup code for callers to check.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Wraps the BillingClient for one screen. The connection starts when the helper is made; the
 * store's answers go to the screen's PurchaseCallback.
 */
public class BillingHelper {

    /**
     * launchPurchase needs this to be an Activity; the other calls accept any Context.
     */
    private final Context context;
    private final PurchaseCallback callback;
    private final BillingClient billingClient;

    /** Response code of the last setup, -1 before one finished. */
    private int state = -1;

    public BillingHelper(Context context, PurchaseCallback callback) {
        this.context = context;
        this.callback = callback;
        // The Billing Library requires enablePendingPurchases before build; pending purchases then
        // reach this listener too.
        billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) -> {
                    // Purchases made in the billing flow. Without an OK answer there is nothing to count.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        callback.onPurchasesUpdated(purchases);
                    }
                })
                .enablePendingPurchases()
                .build();
        // Because the constructor connects, onBillingSetupFinished can arrive soon after
        // construction, so the callback must be ready when the helper is made.
        startConnection();
    }

    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Stored before the callback runs, so getState already reports this code inside
                // onBillingSetupFinished.
                state = billingResult.getResponseCode();
                callback.onBillingSetupFinished(billingResult);
                // Only an OK setup queries. Both flags are set, so the owned list reaches
                // onPurchasesQueried first and then onPurchasesUpdated.
                if (state == BillingClient.BillingResponseCode.OK) {
                    // Each screen decides on premium from the purchases the store reports.
                    queryOwnedPurchases(true, true);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Returns -1 until the first setup answer, then that answer's response code. A disconnect does
     * not change it.
     */
    public int getState() {
        return state;
    }

    /**
     * Live state from the BillingClient, unlike getState, which changes only when a setup
     * finishes.
     */
    public int getConnectionState() {
        return billingClient.getConnectionState();
    }

    /** Owned purchases go to onPurchasesQueried. */
    public void queryPurchases() {
        queryOwnedPurchases(true, false);
    }

    /** Owned purchases go to onPurchasesUpdated, where the caller consumes them. */
    public void consumeAll() {
        queryOwnedPurchases(false, true);
    }

    /**
     * queried and updated choose the callbacks that get the list; with both true,
     * onPurchasesQueried is called first.
     */
    private void queryOwnedPurchases(final boolean queried, final boolean updated) {
        // Only INAPP purchases are asked for, so subscriptions never appear in these lists.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // Without the store's list nobody counts as premium, but each screen still decides.
                purchases = Collections.emptyList();
            }
            if (queried) {
                callback.onPurchasesQueried(purchases);
            }
            if (updated) {
                callback.onPurchasesUpdated(purchases);
            }
        });
    }

    /**
     * The results go straight to the given listener, not to PurchaseCallback.
     */
    public void querySkuDetails(String skuType, List<String> skus, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skus)
                .setType(skuType)
                .build();
        billingClient.querySkuDetailsAsync(params, listener);
    }

    /** Starts the store's purchase flow; the helper must have been made with an Activity. */
    public void launchPurchase(SkuDetails skuDetails) {
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // With any other kind of Context, this cast throws ClassCastException.
        billingClient.launchBillingFlow((Activity) context, params);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params) {
        // The result arrives in onAcknowledgeFinished, with no purchase attached.
        billingClient.acknowledgePurchase(params, callback::onAcknowledgeFinished);
    }

    public void consumePurchase(ConsumeParams params) {
        // The library's (result, token) order is swapped to the callback's (token, result).
        billingClient.consumeAsync(params, (billingResult, token) -> callback.onConsumeFinished(token, billingResult));
    }

    public void release() {
        billingClient.endConnection();
    }

    /**
     * Implemented by the screen; every method is called from the Billing Library's listeners set
     * up above.
     */
    public interface PurchaseCallback {
        /** The setup's answer, OK or not. */
        void onBillingSetupFinished(BillingResult billingResult);

        /** Owned purchases, asked for with queryPurchases and after setup. */
        void onPurchasesQueried(List<? extends Purchase> purchases);

        /** Purchases from the billing flow, from consumeAll, and the owned ones after setup. */
        void onPurchasesUpdated(List<? extends Purchase> purchases);

        void onAcknowledgeFinished(BillingResult billingResult);

        /**
         * Gets the token the library reports for the consume, together with its result.
         */
        void onConsumeFinished(String purchaseToken, BillingResult billingResult);
    }
}

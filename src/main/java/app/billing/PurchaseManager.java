/*
 * Routes billing callbacks for a SettingsActivity through the inner PurchaseListener. The listener
 * either consumes every reported purchase, or acknowledges premium ones and reports premium status
 * back to the activity. The purchasing flag chooses between these branches and is cleared after
 * each purchase update. Billing calls go through the activity's billing manager, whose completion
 * results arrive in onAcknowledgeFinished and onConsumeFinished.
 */
package app.billing;

import android.widget.Toast;

import app.intent.AppUtils;
import billing.BillingHelper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import jp.garlevio.mukacho.overlaybutton.R;
import jp.garlevio.mukacho.overlaybutton.SettingsActivity;
import jp.garlevio.mukacho.overlaybutton.util.CrashlyticsException;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.ConsumeParams;

public class PurchaseManager {

    private final SettingsActivity activity;

    private final PurchaseListener listener = new PurchaseListener();

    /**
     * When true, the next onPurchasesUpdated consumes the purchases instead of evaluating premium
     * status. It resets to false after any update.
     */
    private boolean purchasing = false;

    private SkuDetails skuDetails;

    public PurchaseManager(SettingsActivity activity) {
        this.activity = activity;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public PurchaseListener getListener() {
        return listener;
    }

    public void setPurchasing(boolean purchasing) {
        this.purchasing = purchasing;
    }

    public void setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public class PurchaseListener implements BillingHelper.PurchaseCallback {
        /**
         * Private, so the listener field, exposed through getListener, is the only instance.
         */
        private PurchaseListener() {}

        @Override
        public void onPurchasesUpdated(List<? extends Purchase> purchases) {
            if (purchasing) {
                // Consume every purchase instead of checking for premium.
                for (Purchase purchase : purchases) {
                    purchase.getOriginalJson();
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    activity.getBillingManager().consumePurchase(params);
                }
            }
            else {
                boolean isPremium = false;
                for (Purchase purchase : purchases) {
                    // Only the first SKU of each purchase is checked, and only by substring, so an
                    // ID such as "premium_plus" also counts as premium.
                    if (purchase.getSkus().get(0).contains("premium")) {
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                            activity.getBillingManager().acknowledgePurchase(params);
                        }
                        // A purchase counts as premium whether or not it was already acknowledged.
                        // Acknowledgement completes asynchronously in onAcknowledgeFinished.
                        isPremium = true;
                    }
                }
                // Called once per update with the combined result, so an empty purchase list
                // reports false.
                activity.onPremiumStatusChanged(isPremium);
            }
            // Runs after both branches, so purchasing mode applies to a single update only.
            setPurchasing(false);
        }

        @Override
        public void onAcknowledgeFinished(BillingResult res) {
            if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Toast.makeText(activity, activity.getString(R.string.msg_thanks), Toast.LENGTH_SHORT).show();
            }
            else {
                AppUtils.CrashlyticsLogger.setCustomIntKey("ResponseCode", res.getResponseCode());
                AppUtils.CrashlyticsLogger.recordException(new CrashlyticsException("Failed to Acknowledge. " + res.getDebugMessage()));

                Toast.makeText(activity, activity.getString(R.string.error_acknowledge), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onConsumeFinished(String token, BillingResult res) {
            if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Toast.makeText(activity, activity.getString(R.string.msg_succeeded_consumed), Toast.LENGTH_SHORT).show();
                // Each successfully consumed purchase shows its own toast and reports premium as
                // lost.
                activity.onPremiumStatusChanged(false);
            }
            else {
                // A failed consume records the token and response code as custom keys before
                // logging the exception, and shows no message to the user.
                AppUtils.CrashlyticsLogger.setCustomStringKey("token", token);
                AppUtils.CrashlyticsLogger.setCustomIntKey("ResponseCode", res.getResponseCode());
                AppUtils.CrashlyticsLogger.recordException(new CrashlyticsException("Failed to Consume Purchase token. " + res.getDebugMessage()));
            }
        }

        @Override
        public void onPurchasesQueried(List<? extends Purchase> purchases) {

        }

        @Override
        public void onBillingSetupFinished(BillingResult res) {
            // Every setup result, including success, is forwarded unfiltered, so telling success
            // from failure is left to the activity.
            activity.onBillingError(res);
        }
    }

}

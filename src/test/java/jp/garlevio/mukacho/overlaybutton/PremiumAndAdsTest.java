/*
 * Drives SettingsActivity as a user would for the premium upgrade and the rewarded-ad donation. It
 * also offers static helpers that other settings tests reuse: launching with overlay and
 * notification permission granted, becoming premium through the purchase listener, and clicking a
 * preference row. Dialogs are read by tag from the framework fragment manager, and the main looper
 * is idled after steps so posted work and fragment transactions finish.
 */
package jp.garlevio.mukacho.overlaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import app.billing.PurchaseManager;

import com.android.billingclient.api.Purchase;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (premium upgrade) and 9 (watch an ad for donation) through SettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class PremiumAndAdsTest {
    private SettingsActivity activity;

    @Before
    public void start() {
        // Each test gets a freshly launched settings screen.
        activity = launch().get();
    }

    /** Starts the settings as the launcher does, with the overlay allowed. */
    public static ActivityController<SettingsActivity> launch() {
        // Both permissions are granted before setup, so the activity starts with them already in
        // place.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.garlevio.mukacho.overlaybutton.firebaseinitprovider");
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs what the activity posted during setup before any test looks at it.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    private AlertDialog dialog(String tag) {
        // Dialogs here come from the framework android.app fragment manager, not the support one.
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Builds a purchase from store-style JSON with the given product id, purchaseState 0 and
     * acknowledged true; the signature is a fixed string.
     */
    private static Purchase purchase(String sku) throws Exception {
        return new Purchase("{\"orderId\":\"o1\",\"packageName\":\"p\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t1\",\"acknowledged\":true}", "sig");
    }

    /** Makes the user of a started settings screen premium as the store's answer does, through the app's listener. */
    public static void becomePremium(SettingsActivity settings) throws Exception {
        // A new PurchaseManager bound to the activity supplies the listener; handing it a premium
        // purchase is what turns isPremium on.
        new PurchaseManager(settings).getListener().onPurchasesUpdated(Collections.singletonList(purchase("premium")));
    }

    /** Taps a row of the settings list, as a user does. */
    public static void click(SettingsActivity settings, String key) {
        // The preference list lives in the support fragment manager under TAG_PREFERENCE_FRAGMENT.
        // Dialogs it opens go through the framework manager, whose pending transactions are
        // executed so they can be found by tag.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT");
        fragment.findPreference(key).performClick();
        settings.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void premiumUpgrade() throws Exception {
        // No store answers here: the setup fails, the list shows, and the upgrade shows the error.
        assertEquals(3, activity.getBillingManager().getState());
        // After setup the list is visible and the waiting screen is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.screen_wait).getVisibility());
        click(activity, "PREMIUM_UPGRADE");
        // The upgrade's error dialog is tagged with the activity's simple name.
        TextView message = dialog("SettingsActivity").findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error_billing_unavailable), message.getText().toString());
        assertFalse(activity.isPremium);

        // A purchase of another product leaves the user non-premium and the ad banner visible.
        new PurchaseManager(activity).getListener().onPurchasesUpdated(Collections.singletonList(purchase("other_item")));
        assertFalse(activity.isPremium);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The premium purchase hides the banner at once.
        becomePremium(activity);
        assertTrue(activity.isPremium);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void watchAdForDonation() {
        click(activity, "WATCH_VIDEO_AD_FOR_DONATION");
        // Confirming the reward dialog and then idling leads to the thanks toast.
        dialog("TAG_DIALOG_REWARD").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.msg_thanks), ShadowToast.getTextOfLatestToast());
    }
}

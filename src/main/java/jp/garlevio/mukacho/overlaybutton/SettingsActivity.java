/*
 * Hosts the settings screen and handles everything its preferences start: overlay, notification
 * and accessibility checks, purchase of the premium SKU, banner and rewarded ads, a stroke color
 * picker and the first-run tutorial. onCreate adds SettingsFragment under TAG_PREFERENCE_FRAGMENT
 * and, on a fresh start, creates PurchaseManager and BillingHelper. onResume runs the permission
 * chain: overlay permission, then notification permission on API 33+, then refreshPermissionState.
 * Preference taps arrive in onPreferenceSelected, and confirm dialogs report back through
 * onConfirmed and onCancelled, matched by their tag strings.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import billing.BillingHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import app.intent.AppUtils;
import app.intent.OverlayConstants;

import androidx.activity.result.contract.ActivityResultContracts;

import dialog.ConfirmDialogFragment;
import dialog.MessageDialogFragment;

import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.List;
import java.util.Objects;

import jp.garlevio.mukacho.overlaybutton.service.MyAccessibilityService;
import jp.garlevio.mukacho.overlaybutton.util.CrashlyticsException;

import onboarding.TutorialHelper;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import app.billing.PremiumSkus;
import app.billing.PurchaseManager;

import com.google.android.gms.ads.rewarded.RewardAd;
import com.google.android.gms.ads.rewarded.RewardAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardResult;

import task.DelayTask;

import uk.co.deanwild.materialshowcaseview.PrefsManager;

/**
 * Implements three listener interfaces so that preference taps, confirm dialogs and the color
 * picker all report back to this activity.
 */
public class SettingsActivity extends AppCompatActivity implements SettingsFragment.OnPreferenceSelectedListener, ConfirmDialogFragment.ConfirmDialogListener, ColorPickerDialogListener {
    /**
     * Set by onPremiumStatusChanged or restored from the saved bundle. It controls ads, purchase
     * prompts and the custom intent screen, and is passed to the area selection screen.
     */
    boolean isPremium = false;
    /**
     * Mirrors the result of isAccessibilityServiceEnabled from the last refreshPermissionState. It
     * picks the enable or disable wording and is passed on as an extra.
     */
    boolean accessibilityPermitted = false;
    private TutorialHelper tutorial;
    /**
     * Counts taps on PREMIUM_UPGRADE while already premium. A non-premium tap resets it to 0, and
     * the value is kept across recreation.
     */
    private int hiddenCounter = 0;
    /**
     * Ensures the key-functions showcase is posted only once. SHOW_TUTORIAL clears it so the
     * showcase can run again.
     */
    private boolean showcasePresented = false;
    private BillingHelper billingManager;
    private PurchaseManager purchaseManager;
    private View fragmentContainer;
    private View waitView;
    private RewardAd rewardedAd;
    private ProgressDialog progressDialog;
    /**
     * This flag is not saved in the bundle, so a recreated activity asks for notification
     * permission again.
     */
    private boolean notificationPermissionAsked = false;
    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity is started. The yes or no answer goes to onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult(isGranted));

    private void refreshPermissionState() {

        // The fragment is looked up by tag on each call. requireNonNull throws if the fragment has
        // not been attached yet.
        if (!isAccessibilityServiceEnabled(getApplicationContext())) {
            accessibilityPermitted = false;
            ((SettingsFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT"))).updateAccessibilityState(false);
        } else {
            accessibilityPermitted = true;
            ((SettingsFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT"))).updateAccessibilityState(true);
        }

        // This runs on every pass through the permission chain, so the update check repeats on
        // each resume.
        showUpdateDialog();
    }

    /**
     * Called only on API 33+, where POST_NOTIFICATIONS exists. Both branches end in
     * refreshPermissionState. The permission is asked for once per screen, so a denial is not
     * asked again on the resume that follows it.
     */
    private void checkNotificationPermission() {
        if (notificationPermissionAsked || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {

            refreshPermissionState();
        } else {
            notificationPermissionAsked = true;
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }


    private void showUpdateDialog() {
        String updateMessage = getString(R.string.update_message);
        // An empty update_message turns the dialog off. Otherwise the dialog shows whenever
        // AppUtils reports a version change, and the user cannot cancel it.
        if (!updateMessage.equals("") && AppUtils.isVersionChanged(this)) {
            MessageDialogFragment dialog = new MessageDialogFragment();
            dialog.setCancelable(false);
            dialog.setTitleAndMessage(getString(R.string.lbl_dialog_update), updateMessage);
            dialog.show(getFragmentManager(), "TAG_DIALOG_UPDATE");
        }
    }

    private void showBillingError() {
        // Only OK and BILLING_UNAVAILABLE get specific messages; any other state falls to the default.
        int billingSetupState = billingManager.getState();
        switch (billingSetupState) {
            default:
                showErrorDialog(getString(R.string.error_billing_default));
                break;
            case BillingClient.BillingResponseCode.OK:
                showErrorDialog(getString(R.string.error_no_skus));
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                showErrorDialog(getString(R.string.error_billing_unavailable));
                break;
        }
    }

    /**
     * Reports whether this app's accessibility service appears in the system list of enabled
     * services. The entry it looks for has the form "package/canonical class name" and is compared
     * case-insensitively.
     */
    private boolean isAccessibilityServiceEnabled(final Context context) {
        int accessibilityEnabled = 0;
        final String service = getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        // The list of services is read only when the global accessibility switch reads 1. A null
        // list also gives false.
        if (accessibilityEnabled == 1) {
            final String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                // Entries are separated by colons. For "a/x.A:b/y.B" the splitter yields "a/x.A"
                // and then "b/y.B".
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    final String accessibilityService = colonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void showThanksToast(RewardResult rewardItem) {
        Toast.makeText(this, getString(R.string.msg_thanks), Toast.LENGTH_SHORT).show();
    }

    /**
     * Both answers go on to refreshPermissionState; a denial only adds a toast first.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            refreshPermissionState();
        } else {
            Toast.makeText(this, getString(R.string.msg_can_not_get_permission), Toast.LENGTH_SHORT).show();
            refreshPermissionState();
        }
    }

    private void showTutorialAfterDelay() {
        // The flag is set before posting, so onPremiumStatusChanged and the tutorial result do not
        // post the showcase a second time.
        showcasePresented = true;
        SettingsFragment fragment = (SettingsFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT"));
        fragment.postKeyFunctionsShowcase();
    }

    /**
     * Runs once MobileAds initialization completes. It ignores the status and loads a default ad
     * request into the banner.
     */
    private static void loadBannerAd(AdView adView, InitializationStatus status) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Used by onPremiumStatusChanged, while loadBannerAd is used when the activity is recreated.
     */
    private static void loadBannerAdOnConsent(AdView adView, InitializationStatus status) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * A null or empty list counts as an error too.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A response code other than OK goes to showBillingError, which reads the helper's own
        // state rather than this result.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            showBillingError();
        } else {
            if (skuDetailsList == null || skuDetailsList.size() <= 0) {
                showBillingError();
            } else {
                // Only the SKU id "premium" counts. The first match is stored in purchaseManager,
                // and getPremiumSku later hands it to launchPurchase.
                boolean proceed = false;
                for (SkuDetails each : skuDetailsList) {
                    if (each.getSku().equals("premium")) {
                        purchaseManager.setSkuDetails(each);
                        proceed = true;
                        break;
                    }
                }
                if (proceed) {
                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitleAndText(
                            getString(R.string.title_premium_upgrade),
                            getString(R.string.msg_premium_upgrade));
                    dialog.setCancelable(false);
                    // This tag routes the positive button to launchPurchase in onConfirmed.
                    dialog.show(getFragmentManager(), "dialog_confirm_purchase");
                } else {
                    // A non-empty list that lacks "premium" gives the already-upgraded toast
                    // instead of a purchase prompt.
                    Toast.makeText(this, getString(R.string.msg_already_premium_upgraded), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void showRewardedAd() {
        // Does nothing if no ad is loaded. The reward callback only shows a thanks toast.
        if (rewardedAd != null) {
            rewardedAd.show(this, this::showThanksToast);
        }
    }

    private void setLoadingVisible(boolean visible) {
        // Exactly one of the two views is visible: the wait view while loading, the settings
        // fragment otherwise.
        fragmentContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
        waitView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void launchPurchaseFlow() {
        // The ids to query come from PremiumSkus. onSkuDetailsResponse then looks among the
        // results for "premium".
        List<String> uniqueIdsList = new PremiumSkus().getSkus();

        // INAPP queries one-time products. The result arrives in onSkuDetailsResponse.
        billingManager.querySkuDetails(
                BillingClient.SkuType.INAPP,
                uniqueIdsList,
                (billingResult, skuDetailsList) -> onSkuDetailsResponse(billingResult, skuDetailsList)
        );
    }

    private void showErrorDialog(String message) {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitleAndMessage(null, message);
        dialog.setCancelable(false);
        // The dialog has no title and cannot be cancelled. Its tag is this activity's simple class
        // name.
        dialog.show(getFragmentManager(), this.getClass().getSimpleName());
    }

    @TargetApi(23)
    @Override
    public void onConfirmed(String tag) {
        // Each case matches the tag used when that dialog was shown. An unknown tag falls through
        // and does nothing.
        switch (tag) {
            case "TAG_DIALOG_OVERLAY":
                // Opens the system overlay permission page for this package. Its result comes back
                // to onActivityResult as request 1000.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1000);
                break;
            case "TAG_DIALOG_REWARD":
                // The progress dialog cannot be cancelled, so it stays up until one of the load
                // callbacks dismisses it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle(getString(R.string.msg_now_loading));
                progressDialog.setMessage(getString(R.string.msg_now_loading_please_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();

                AdRequest adRequest = new AdRequest.Builder().build();
                RewardAd.load(this,
                        getString(R.string.reward_ad_unit_id_for_enable_long_touch),
                        adRequest, new RewardAdLoadCallback() {
                            @Override
                            public void onLoadFailed(LoadAdError loadAdError) {
                                rewardedAd = null;
                                // The dialog is dismissed on failure as well as on success.
                                progressDialog.dismiss();
                                Toast.makeText(SettingsActivity.this, getString(R.string.msg_failed_to_load_ad), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onLoaded(RewardAd rewardedAd) {
                                // The loaded ad must be stored before showRewardedAd runs, because
                                // that method reads the field.
                                SettingsActivity.this.rewardedAd = rewardedAd;
                                progressDialog.dismiss();
                                SettingsActivity.this.showRewardedAd();
                            }
                        });
                break;
            case "TAG_DIALOG_ACCESSIBILITY":
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
            case "TAG_DIALOG_LOGGING": {
                // EXTRA_EMAIL takes an array of addresses. The message body includes the instance
                // id from AppUtils, the same id shown in the LOGGING_ID dialog.
                String[] TO = {OverlayConstants.supportEmail};
                Intent emailIntent = new Intent();
                emailIntent.setAction(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.lbl_mail_title_error, getString(R.string.app_name)));
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.msg_mail_message_error, AppUtils.getInstanceId(this)));
                startActivity(emailIntent);
            }
            break;
            case "dialog_confirm_purchase":
                // getPremiumSku returns the SkuDetails that onSkuDetailsResponse stored just
                // before it showed this dialog.
                billingManager.launchPurchase(getPremiumSku());
                break;
            case "dialog_confirm_all_consume":
                purchaseManager.setPurchasing(true);
                billingManager.consumeAll();
                break;
        }
    }

    public BillingHelper getBillingManager() {
        return billingManager;
    }

    @Override
    public void onCancelled(String tag) {
        // Declining the overlay dialog closes the settings screen. Other cancelled dialogs are
        // ignored.
        if (tag.equals("TAG_DIALOG_OVERLAY")) {
            finish();
        }
    }

    public SkuDetails getPremiumSku() {
        return purchaseManager.getSkuDetails();
    }

    @Override
    public void onPreferenceSelected(String preferenceKey, SharedPreferences preferences) {
        // Any key not listed here throws IllegalStateException, so each new clickable preference
        // needs its own case.
        switch (preferenceKey) {
            case "LOGGING_ID": {
                String message = getString(R.string.msg_dialog_logging_id,
                        OverlayConstants.supportEmail, AppUtils.getInstanceId(this));
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setTitleAndText(getString(R.string.lbl_logging_id), message);
                confirmDialog.setCancelable(false);
                confirmDialog.show(getFragmentManager(), "TAG_DIALOG_LOGGING");
                break;
            }
            case "KEY_FUNCTIONS": {
                Intent intent = new Intent(this, SettingsActivityForSelectArea.class);
                intent.putExtra("IS_PREMIUM_UPGRADE", isPremium);
                intent.putExtra("IS_PERMIT_ACCESSIBILITY", accessibilityPermitted);
                startActivity(intent);
                break;
            }
            case "SHOW_TUTORIAL": {
                // Clearing the flag and the showcase prefs lets the key-functions showcase run
                // again. The scroll then brings KEY_FUNCTIONS into view.
                showcasePresented = false;
                PrefsManager.resetAll(this);
                // 13 is also the request code that onActivityResult checks to re-show the tutorial
                // or post the showcase.
                tutorial.forceShow(13);
                SettingsFragment fragment = (SettingsFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT"));
                fragment.scrollToPreference("KEY_FUNCTIONS", 0);
                break;
            }
            case "OPEN_MANUAL": {
                Uri uri = Uri.parse(OverlayConstants.manualUrl);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;
            }
            case "OBJECT_STROKE_COLOR":
                // Dialog id 0 is the requestCode that onColorSelected accepts. The picker starts
                // on the stored stroke color, or on the default when none is stored.
                ColorPickerDialog.newBuilder()
                        .setDialogType(1)
                        .setDialogId(0)
                        .setColor(Color.parseColor(preferences.getString("OBJECT_STROKE_COLOR", "#97E91E63")))
                        .setDialogTitle(R.string.colorpickerdialog_title)
                        .setPresetsButtonText(R.string.colorpickerdialog_presetbutton)
                        .setCustomButtonText(R.string.colorpickerdialog_custombutton)
                        .setSelectedButtonText(R.string.colorpickerdialog_selectedbutton)
                        .setShowAlphaSlider(true)
                        .show(this);
                break;
            case "PREMIUM_UPGRADE":
                if (!isPremium) {
                    hiddenCounter = 0;
                    // The purchase flow starts only when a helper exists and reports a state above
                    // -1. Otherwise a generic error dialog is shown.
                    if (billingManager != null && billingManager.getState() > -1) {
                        launchPurchaseFlow();
                    } else {
                        showErrorDialog(getString(R.string.msg_occur_error));
                    }
                } else {
                    Toast.makeText(this, getString(R.string.msg_already_premium_upgraded), Toast.LENGTH_SHORT).show();
                    // Repeated taps while premium offer to consume all purchases.
                    if (++hiddenCounter >= 50) {
                        // The counter is not reset here, so the 50th tap and every later tap
                        // reopen this dialog. Only a tap while not premium resets the counter.
                        ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                        confirmDialog.setCancelable(false);
                        confirmDialog.setTitleAndText(
                                getString(R.string.title_confirm_remove_premium),
                                getString(R.string.msg_confirm_remove_premium));
                        confirmDialog.show(getFragmentManager(), "dialog_confirm_all_consume");
                    }
                }
                break;
            case "ENABLE_LONG_TOUCH":
                // Starts the same purchase flow as PREMIUM_UPGRADE, but without checking isPremium
                // or touching hiddenCounter.
                if (billingManager != null && billingManager.getState() > -1) {
                    launchPurchaseFlow();
                } else {
                    showErrorDialog(getString(R.string.msg_occur_error));
                }
                break;
            case "WATCH_VIDEO_AD_FOR_DONATION": {
                String rewardMessage = getString(R.string.msg_text_watch_reward_ad_attention);
                ConfirmDialogFragment rewardConfirmDialog = new ConfirmDialogFragment();
                rewardConfirmDialog.setTitleAndText(getString(R.string.msg_title_watch_reward_ad), rewardMessage);
                rewardConfirmDialog.setCancelable(false);
                rewardConfirmDialog.show(getFragmentManager(), "TAG_DIALOG_REWARD");
                break;
            }
            case "IS_PERMIT_ACCESSIBILITY": {
                String title;
                String message;
                // Only the wording depends on accessibilityPermitted. Confirming either version
                // opens the system accessibility settings.
                if (!accessibilityPermitted) {
                    title = getString(R.string.msg_title_accessibility_enable);
                    message = getString(R.string.msg_text_accessibility_enable);
                } else {
                    title = getString(R.string.msg_title_accessibility_disable);
                    message = getString(R.string.msg_text_accessibility_disable);
                }
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setTitleAndText(title, message);
                confirmDialog.setCancelable(false);
                confirmDialog.show(getFragmentManager(), "TAG_DIALOG_ACCESSIBILITY");
                break;
            }
            case "CREATE_CUSTOM_INTENT":
                // Users who are not premium get the purchase flow instead of the custom intent
                // screen.
                if (isPremium) {
                    startActivity(new Intent(SettingsActivity.this, SettingsActivityForCustomIntent.class));
                } else {
                    if (billingManager != null && billingManager.getState() > -1) {
                        launchPurchaseFlow();
                    } else {
                        showErrorDialog(getString(R.string.msg_occur_error));
                    }
                }

                break;
            default:
                throw new IllegalStateException("Unexpected value: " + preferenceKey);
        }
    }

    @Override
    public void onColorSelected(int requestCode, int color) {
        // 0 is the dialog id set for OBJECT_STROKE_COLOR; any other id is ignored.
        if (requestCode == 0) {
            try {
                // Always eight hex digits: 0x97E91E63 gives "#97E91E63", 0x000000FF "#000000FF".
                String colorStr = String.format("#%08X", color);
                // Throws if the string is not a valid color.
                Color.parseColor(colorStr);
                // The color is saved, then the summary is updated, then updateAction is broadcast
                // so its receivers learn of the change.
                AppUtils.putStringPref(this, "OBJECT_STROKE_COLOR", colorStr);
                SettingsFragment fragment = (SettingsFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT"));
                fragment.setStrokeColorSummary(colorStr);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OverlayConstants.updateAction));
            } catch (Exception e) {
                Toast.makeText(this, "color select error occurred..", Toast.LENGTH_SHORT).show();
                AppUtils.CrashlyticsLogger.recordException(e);
            }
        }
    }

    @Override
    public void onDialogDismissed(int requestCode) {
    }

    public void onBillingError(BillingResult billingResult) {
        // OK means success, so this method does nothing then.
        if (BillingClient.BillingResponseCode.OK != billingResult.getResponseCode()) {
            // Hides the loading view so the settings stay usable. It schedules the showcase if it
            // has not been shown, records the code and debug message, then shows a toast.
            setLoadingVisible(false);
            if (!showcasePresented) {
                // This line does not set showcasePresented; showTutorialAfterDelay sets it when it
                // runs.
                new DelayTask(this::showTutorialAfterDelay, 2000).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            AppUtils.CrashlyticsLogger.recordException(
                    new CrashlyticsException("Billing Error. ResponseCode=" +
                            billingResult.getResponseCode() + ": " + billingResult.getDebugMessage()));
            Toast.makeText(this, getString(R.string.error_billing_default), Toast.LENGTH_SHORT).show();
        }
    }

    public void onPremiumStatusChanged(boolean isPremium_) {
        // Hides the banner when premium. Otherwise MobileAds is initialized and a banner is loaded
        // once that finishes. Long-touch summaries always follow the new value.
        setLoadingVisible(false);
        isPremium = isPremium_;
        AdView adView = findViewById(R.id.adView);
        if (!isPremium) {
            MobileAds.initialize(this, status -> loadBannerAdOnConsent(adView, status));
        } else {
            adView.setVisibility(View.GONE);
        }
        SettingsFragment fragment = (SettingsFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT"));
        fragment.updateLongTouchSummaries(isPremium);
        // The showcase is posted here only if nothing has posted it yet.
        if (!showcasePresented) {
            showcasePresented = true;
            fragment.postKeyFunctionsShowcase();
        }
    }

    @TargetApi(23)
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1000) {
            // Still lacking the overlay permission after the settings page closes the screen.
            if (!AppUtils.canDrawOverlaysCompat(this)) {
                Toast.makeText(this, "Permission not granted...", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OverlayConstants.updateAction));
                // Same chain as onResume: notification permission on API 33+, otherwise straight
                // to refreshPermissionState.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    checkNotificationPermission();
                } else {
                    refreshPermissionState();
                }
            }
        } else if (requestCode == 13) {
            // A cancelled tutorial is opened again with a new helper, so each cancel brings it
            // back.
            if (resultCode == Activity.RESULT_CANCELED) {
                tutorial = new TutorialHelper(this, MyWelcomeActivity.class);
                tutorial.forceShow(13);
            }
            // After the tutorial returns, the showcase is posted unless it was already presented.
            if (showcasePresented) {
                return;
            }
            showcasePresented = true;
            SettingsFragment fragment = (SettingsFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT"));
            fragment.postKeyFunctionsShowcase();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything else because onSaveInstanceState and the tutorial paths call
        // into it.
        tutorial = new TutorialHelper(this, MyWelcomeActivity.class);
        tutorial.showIfNeeded(savedInstanceState, 13);
        setContentView(R.layout.activity_settings);

        // Only a fresh start adds the fragment and creates billing. After recreation the fragment
        // manager restores the fragment, and billingManager stays null.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, SettingsFragment.newInstance(), "TAG_PREFERENCE_FRAGMENT")
                    .commit();
            purchaseManager = new PurchaseManager(this);
            waitView = findViewById(R.id.screen_wait);
            fragmentContainer = findViewById(R.id.fragment_container);
            // The wait view stays up until onPremiumStatusChanged or onBillingError hides it.
            setLoadingVisible(true);

            // Needs purchaseManager first, because it takes its listener.
            billingManager = new BillingHelper(this, purchaseManager.getListener());
        } else {
            // Each saved value is read only if its key is present; a missing key keeps the field's
            // default.
            if (savedInstanceState.containsKey("STAGE_TAG_IS_PREMIUM")) {
                isPremium = savedInstanceState.getBoolean("STAGE_TAG_IS_PREMIUM");
            }
            if (savedInstanceState.containsKey("STAGE_TAG_IS_PRESENT_SHOWCASEVIEW")) {
                showcasePresented = savedInstanceState.getBoolean("STAGE_TAG_IS_PRESENT_SHOWCASEVIEW");
            }
            if (savedInstanceState.containsKey("STAGE_TAG_HIDDEN_COUNTER")) {
                hiddenCounter = savedInstanceState.getInt("STAGE_TAG_HIDDEN_COUNTER");
            }
            // Banner handling here matches onPremiumStatusChanged, using the restored isPremium.
            AdView adView = findViewById(R.id.adView);
            if (!isPremium) {
                MobileAds.initialize(this, status -> loadBannerAd(adView, status));
            } else {
                adView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The helper is released before super.onDestroy. A recreated activity has no helper, so
        // this step is skipped.
        if (billingManager != null) {
            billingManager.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // consumeAll runs on every resume while the helper reports state 0.
        if (billingManager != null && billingManager.getState() == 0) {
            billingManager.consumeAll();
        }
        // The runtime overlay permission exists only from API 23, so older versions go straight to
        // refreshPermissionState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AppUtils.canDrawOverlaysCompat(this)) {
                ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
                confirmDialog.setTitleAndText(
                        getString(R.string.msg_title_overlay_disabled),
                        getString(R.string.msg_text_overlay_disabled));
                confirmDialog.setCancelable(false);
                // Confirming opens the overlay settings page; cancelling finishes the activity.
                confirmDialog.show(getFragmentManager(), "TAG_DIALOG_OVERLAY");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    checkNotificationPermission();
                } else {
                    refreshPermissionState();
                }
            }
        } else {
            refreshPermissionState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tutorial helper saves its own state for showIfNeeded. The three values below are
        // read back in onCreate.
        tutorial.onSaveInstanceState(outState);
        outState.putBoolean("STAGE_TAG_IS_PREMIUM", isPremium);
        outState.putBoolean("STAGE_TAG_IS_PRESENT_SHOWCASEVIEW", showcasePresented);
        outState.putInt("STAGE_TAG_HIDDEN_COUNTER", hiddenCounter);
    }
}

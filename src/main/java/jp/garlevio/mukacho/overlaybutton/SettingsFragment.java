/*
 * Builds the settings screen from an XML preference resource and binds it to the default
 * SharedPreferences. Some user changes are applied here and announced to the overlay through a
 * local update broadcast. Clicks, the accessibility switch and gated long-touch enabling are
 * handed to the host activity through OnPreferenceSelectedListener. The logging switch turns
 * Firebase Analytics and Crashlytics collection on or off. The activity pushes state back through
 * updateAccessibilityState, updateLongTouchSummaries and setStrokeColorSummary. Two chained
 * one-time showcases guide the user: key functions first, then a scroll to the manual entry and
 * its showcase, then a scroll back.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.intent.AppUtils;
import app.intent.OverlayConstants;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.garlevio.mukacho.overlaybutton.service.NonAccessibilityService;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Single-use keys for the two showcases, passed to singleUse so the library records that each
     * walkthrough step has been shown.
     */
    private final String keyFunctionsShowcaseTag = "TAG_SHOWCASE_KEYFUNCTIONS";
    private final String openManualShowcaseTag = "TAG_SHOWCASE_OPEN_MANUAL";

    /**
     * Cached preference objects, all assigned in onCreatePreferences; they are null until it has
     * run, so the activity-facing update methods must not be called earlier.
     */
    private Preference strokeColorPreference;
    private Preference customIntentPreference;
    private SwitchPreferenceCompat enableLongTouchPreference;
    private ListPreference longTouchSecPreference;
    private SwitchPreferenceCompat loggingPermissionPreference;
    private Preference loggingIdPreference;
    private SwitchPreferenceCompat accessibilityPreference;
    private SwitchPreferenceCompat limitedServicePreference;

    /**
     * Set only by updateLongTouchSummaries and read by onLongTouchChanged to decide whether
     * enabling long touch needs the watch-count check.
     */
    private boolean premiumUnlocked = false;

    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;

    // 長押し秒数が変更されたらサマリを更新し、オーバレイへ通知する
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener = (sharedPreferences, key) -> {
        if (key.equals("LONG_TOUCH_SEC")) {
            String summary = longTouchSecPreference.getValue() + " sec";
            longTouchSecPreference.setSummary(summary);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(OverlayConstants.updateAction));
        }
    };

    /**
     * Looks through only the rows the RecyclerView currently has attached, matching each row's
     * title TextView against the given text; if no visible row matches it returns 0, so callers
     * then target the first visible row.
     */
    private int getPreferenceIndexByTitle(String title) {
        for (int i = 0; i < getListView().getChildCount(); i++) {
            String pref = ((TextView) ((PreferenceViewHolder) getListView().getChildViewHolder(getListView().getChildAt(i))).findViewById(android.R.id.title)).getText().toString();
            if (pref.equals(title)) {
                return i;
            }
        }
        return 0;
    }

    // KeyFunctionsのショーケースの次に表示されるOpenManualのショーケース
    private void showOpenManualShowcase() {
        // Builds the second showcase step, normally reached after scrollToPreference has brought
        // the manual entry on screen and the scroll has gone idle.
        ShowcaseConfig config = ShowcaseConfig.create(getContext())
                .setContentTextPadding(30)
                .setMaskColorRes(R.color.colorPrimaryDark)
                .setContentText(getString(R.string.showcase_open_manual));

        // getChildAt returns null when the index is beyond the attached rows, in which case no
        // showcase is shown and the chain ends here.
        View openManual = getListView().getChildAt(getPreferenceIndexByTitle(getString(R.string.lbl_open_manual)));
        if (openManual != null) {
            new MaterialShowcaseView.Builder(getActivity())
                    .setTarget(openManual)
                    .setConfig(config)
                    .withRectangleShape()
                    .setShapePadding(30)
                    .setDelay(10)
                    .setDismissOnTouch(true)
                    .setListener(new IShowcaseListener() {
                        @Override
                        public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                            // The fragment may have been detached while the showcase was up;
                            // findPreference and getListView need it attached.
                            if (isAdded()) {
                                // nextShowcase 0 scrolls back to key functions without starting
                                // another showcase, which ends the walkthrough.
                                scrollToPreference("KEY_FUNCTIONS",0);
                            }
                        }

                        @Override
                        public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                        }
                    })
                    .singleUse(openManualShowcaseTag)
                    .show();
        }
    }

    /**
     * Both overlay switches are persisted by the framework because they return true; the broadcast
     * only tells the overlay to refresh.
     */
    private boolean onObjectLeftSideChanged(Preference preference, Object newValue) {
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(OverlayConstants.updateAction));
        return true;
    }
    private boolean onSwipeAreaChanged(Preference preference, Object newValue) {
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(OverlayConstants.updateAction));
        return true;
    }

    // 変更はアクティビティ側で処理し、ここではチェック状態を反映しない
    private boolean onAccessibilityChanged(Preference preference, Object newValue) {
        if (listener != null) { listener.onPreferenceSelected(preference.getKey(), preferences); }
        return false;
    }

    private boolean onLimitedServiceChanged(Preference preference, Object newValue) {
        // Change listeners run before the new value is stored, so the unchecked current state
        // means the user is turning the limited service on.
        boolean toLimited = !limitedServicePreference.isChecked();
        if (toLimited) {
            // オンに切り替える場合は、条件を満たしていればサービスを起動する
            if (!NonAccessibilityService.isServiceRunning(getContext())) {
                Intent i = new Intent(getContext(), NonAccessibilityService.class);
                // From Android O a service started from the background must be started as a
                // foreground service; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requireActivity().startForegroundService(i);
                } else {
                    requireActivity().startService(i);
                }
            }
        } else {
            // オフに切り替える場合はオーバレイ側へ通知する
            sendLocalBroadcast(OverlayConstants.stopAction);
        }
        // Returning true lets the framework store the new checked state in both branches.
        return true;
    }

    private void sendLocalBroadcast(String action) {
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(action));
    }

    /**
     * Enabling is gated: without premium, the stored watch count must reach
     * OverlayConstants.maxHistorySize, otherwise the activity handles the request and the switch
     * stays off.
     */
    private boolean onLongTouchChanged(Preference preference, Object newValue) {
        // オンに切り替える場合
        if (!enableLongTouchPreference.isChecked()) {
            int currentWatchCount = preferences.getInt("CURRENT_WATCH_COUNT", 0);
            // For example, with premium locked and a stored count below the limit, the listener is
            // called and false is returned, so nothing is stored; a missing count reads as 0.
            if (!premiumUnlocked && currentWatchCount < OverlayConstants.maxHistorySize) {
                // 条件を満たしていない場合はアクティビティ側へ任せ、チェック状態は反映しない
                if (listener != null) { listener.onPreferenceSelected(preference.getKey(), preferences); }
                return false;
            } else {
                final Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "ON");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ENABLE_LONG_TOUCH");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                // The seconds list is only editable while long touch is on; the
                // onCreatePreferences check and updateLongTouchSummaries keep the same rule.
                longTouchSecPreference.setEnabled(true);
                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(OverlayConstants.updateAction));
            }
        } else {
            longTouchSecPreference.setEnabled(false);
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(OverlayConstants.updateAction));
        }
        return true;
    }

    private boolean onLoggingPermissionChanged(Preference preference, Object newValue) {
        // isChecked still holds the old value here, so checked means the user is opting out.
        if (loggingPermissionPreference.isChecked()) {
            // ログ収集を無効化する
            final Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "OPT_OUT");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PERMISSION_LOGGING");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            // The preference is written directly and the switch set by hand, which is why this
            // listener returns false instead of letting the framework store the value.
            AppUtils.putBooleanPref(getActivity(), "PERMISSION_LOGGING", false);
            analytics.setAnalyticsCollectionEnabled(false);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

            loggingPermissionPreference.setChecked(false);
            loggingIdPreference.setEnabled(false);

            AppUtils.initInstanceId(getContext());
        } else {
            // ログ収集を有効化する
            Toast.makeText(getActivity(), requireContext().getString(R.string.msg_thanks), Toast.LENGTH_SHORT).show();

            AppUtils.putBooleanPref(getActivity(), "PERMISSION_LOGGING", true);
            analytics.setAnalyticsCollectionEnabled(true);

            loggingPermissionPreference.setChecked(true);
            loggingIdPreference.setEnabled(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            AppUtils.ensureInstanceId(getContext());

            // The opt-in event is logged only after collection has been re-enabled, mirroring the
            // ordering in the opt-out branch.
            final Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "OPT_IN");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PERMISSION_LOGGING");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }

        // チェック状態は上で更新済みのため、ここでは反映しない
        return false;
    }

    /**
     * First walkthrough step; the target row is found by its visible title, so the key-functions
     * row must be on screen when this runs.
     */
    private void showKeyFunctionsShowcase() {
        ShowcaseConfig config = ShowcaseConfig.create(getActivity())
                .setContentTextPadding(30)
                .setMaskColorRes(R.color.colorPrimaryDark)
                .setContentText(getString(R.string.showcase_key_functions));
        new MaterialShowcaseView.Builder(getActivity())
                .setTarget(getListView().getChildAt(getPreferenceIndexByTitle(getString(R.string.lbl_key_functions))))
                .setConfig(config)
                .withRectangleShape()
                .setShapePadding(30)
                .setDelay(10)
                .setDismissOnTouch(true)
                .singleUse(keyFunctionsShowcaseTag)
                .setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                        if (isAdded()) {
                            // nextShowcase 1 makes the scroll listener show the manual showcase
                            // once scrolling stops.
                            scrollToPreference("OPEN_MANUAL",1);
                        }
                    }

                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                    }
                })
                .show();
    }

    // カテゴリの見出しも1行として数え、キーの位置までスクロールする
    void scrollToPreference(final String key, final int nextShowcase) {
        final Preference preference = findPreference(key);

        int optionCount = getPreferenceScreen().getPreferenceCount();
        int position = 0;
        boolean found = false;

        // If the key does not exist, position stays 0 and the list scrolls to the top; if it
        // exists but is not inside a category, position ends at the total row count.
        if(preference != null) {
            for (int i = 0; i < optionCount; i++) {
                position++;
                PreferenceCategory child = (PreferenceCategory) getPreferenceScreen().getPreference(i);

                for (int j = 0; j < child.getPreferenceCount(); j++) {
                    if (child.getPreference(j) == preference) {
                        found = true;
                        break;
                    }
                    position++;
                }

                if(found) {
                    break;
                }
            }
        }

        RecyclerView recyclerView = getListView();
        // The listener is added before the scroll starts so it sees the idle state that ends the
        // smooth scroll.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recycleView, int newState) {
                // スクロールが止まったらリスナーを外す
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Removing itself on the first idle keeps later user scrolls from showing the
                    // showcase again.
                    recycleView.removeOnScrollListener(this);
                    if (nextShowcase == 1){
                        postOpenManualShowcase();
                    }
                }
            }
        });
        recyclerView.smoothScrollToPosition(position);
    }

    void postOpenManualShowcase() {
        // Both post methods defer the showcase to a later pass of the calling thread's looper
        // instead of showing it immediately.
        new Handler().post(this::showOpenManualShowcase);
    }

    void postKeyFunctionsShowcase() {
        new Handler().post(this::showKeyFunctionsShowcase);
    }

    /**
     * Called by the activity with the current premium state; it stores the flag and rewrites the
     * long-touch and custom-intent summaries to match.
     */
    void updateLongTouchSummaries(boolean premiumUnlocked) {
        this.premiumUnlocked = premiumUnlocked;
        if (!premiumUnlocked) {
            String summary = requireContext().getString(R.string.lbl_enable_long_touch_summary);
            enableLongTouchPreference.setSummary(summary);
            // 視聴回数が足りない場合は長押しを無効化する
            if (preferences.getBoolean("ENABLE_LONG_TOUCH", false)) {
                int currentWatchCount = preferences.getInt("CURRENT_WATCH_COUNT", 0);
                if (currentWatchCount < OverlayConstants.maxHistorySize) {
                    enableLongTouchPreference.setChecked(false);
                    AppUtils.putBooleanPref(getContext(), "ENABLE_LONG_TOUCH", false);
                    longTouchSecPreference.setEnabled(false);
                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent(OverlayConstants.updateAction));
                }
            }
            customIntentPreference.setSummary(requireContext().getString(R.string.lbl_create_custom_intent_summary));
        } else {
            String summary = requireContext().getString(R.string.lbl_enable_long_touch_summary_upgraded);
            enableLongTouchPreference.setSummary(summary);
            customIntentPreference.setSummary(requireContext().getString(R.string.lbl_create_custom_intent_summary_upgraded));
        }
    }

    /**
     * Initialize the contents of the preferences.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource.
        addPreferencesFromResource(R.xml.preferences);

        // The same default SharedPreferences instance is used by the listeners and the update
        // methods, so it must be set before any of them run.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        analytics = FirebaseAnalytics.getInstance(requireActivity());
        // Logging defaults to permitted when the key has never been written.
        boolean isPermittedForPrivacy = preferences.getBoolean("PERMISSION_LOGGING", true);
        analytics.setAnalyticsCollectionEnabled(isPermittedForPrivacy);
        if (isPermittedForPrivacy) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            AppUtils.ensureInstanceId(getContext());
        }

        strokeColorPreference = findPreference("OBJECT_STROKE_COLOR");
        strokeColorPreference.setOnPreferenceClickListener(preferenceClickListener);
        // The summary shows the stored color string as is, falling back to the given default.
        String strokeColor = preferences.getString("OBJECT_STROKE_COLOR", "#97E91E63");
        strokeColorPreference.setSummary(strokeColor);

        Preference functions = findPreference("KEY_FUNCTIONS");
        functions.setOnPreferenceClickListener(preferenceClickListener);

        SwitchPreferenceCompat isObjectLeftSide = findPreference("IS_OBJECT_LEFT_SIDE");
        isObjectLeftSide.setChecked(preferences.getBoolean("IS_OBJECT_LEFT_SIDE", false));
        isObjectLeftSide.setOnPreferenceChangeListener(this::onObjectLeftSideChanged);

        SwitchPreferenceCompat isShowSwipeArea = findPreference("IS_SHOW_SWIPE_AREA");
        isShowSwipeArea.setChecked(preferences.getBoolean("IS_SHOW_SWIPE_AREA", true));
        isShowSwipeArea.setOnPreferenceChangeListener(this::onSwipeAreaChanged);

        accessibilityPreference = findPreference("IS_PERMIT_ACCESSIBILITY");
        // The accessibility switch always starts unchecked; its real state comes from
        // updateAccessibilityState.
        accessibilityPreference.setChecked(false);
        accessibilityPreference.setOnPreferenceChangeListener(this::onAccessibilityChanged);

        // アクセシビリティが有効な場合は、制限付きアクセシビリティの有効化を無効化する
        limitedServicePreference = findPreference("IS_ENABLE_LIMITED_SERVICE");
        limitedServicePreference.setChecked(preferences.getBoolean("IS_ENABLE_LIMITED_SERVICE", false));
        // When accessibility is permitted, the limited-service switch is disabled and gets no
        // change listener at all.
        if (preferences.getBoolean("IS_PERMIT_ACCESSIBILITY", false)) {
            limitedServicePreference.setEnabled(false);
        } else {
            // 有効になっている場合はサービスを起動する
            if (limitedServicePreference.isChecked() && !NonAccessibilityService.isServiceRunning(getContext())) {
                Intent i = new Intent(getContext(), NonAccessibilityService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    requireActivity().startForegroundService(i);
                } else {
                    requireActivity().startService(i);
                }
            }

            limitedServicePreference.setOnPreferenceChangeListener(this::onLimitedServiceChanged);
        }

        enableLongTouchPreference = findPreference("ENABLE_LONG_TOUCH");
        enableLongTouchPreference.setChecked(preferences.getBoolean("ENABLE_LONG_TOUCH", false));
        enableLongTouchPreference.setOnPreferenceChangeListener(this::onLongTouchChanged);

        longTouchSecPreference = findPreference("LONG_TOUCH_SEC");
        // The summary shows the stored seconds, or OverlayConstants.defaultLongTouchSec when none
        // is stored, followed by " sec".
        String longTouchSum = preferences.getString("LONG_TOUCH_SEC", OverlayConstants.defaultLongTouchSec) + " sec";
        longTouchSecPreference.setSummary(longTouchSum);

        if (!enableLongTouchPreference.isChecked()) {
            longTouchSecPreference.setEnabled(false);
        }

        customIntentPreference = findPreference("CREATE_CUSTOM_INTENT");
        customIntentPreference.setOnPreferenceClickListener(preferenceClickListener);

        loggingPermissionPreference = findPreference("PERMISSION_LOGGING");
        loggingPermissionPreference.setChecked(isPermittedForPrivacy);
        loggingPermissionPreference.setOnPreferenceChangeListener(this::onLoggingPermissionChanged);
        loggingIdPreference = findPreference("LOGGING_ID");
        loggingIdPreference.setOnPreferenceClickListener(preferenceClickListener);
        // The logging ID entry is usable only while logging is permitted;
        // onLoggingPermissionChanged keeps it in step afterwards.
        if(!loggingPermissionPreference.isChecked()) {
            loggingIdPreference.setEnabled(false);
        }

        Preference donation = findPreference("WATCH_VIDEO_AD_FOR_DONATION");
        donation.setOnPreferenceClickListener(preferenceClickListener);

        Preference upgrade = findPreference("PREMIUM_UPGRADE");
        upgrade.setOnPreferenceClickListener(preferenceClickListener);

        Preference manual = findPreference("OPEN_MANUAL");
        manual.setOnPreferenceClickListener(preferenceClickListener);

        Preference tutorial = findPreference("SHOW_TUTORIAL");
        tutorial.setOnPreferenceClickListener(preferenceClickListener);
    }

    /**
     * A preference click listener. Called when preference is clicked.
     */
    private final Preference.OnPreferenceClickListener preferenceClickListener = preference -> {
        // Every click is recorded as a select-content event keyed by the preference key before
        // being passed on.
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, preference.getKey());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PREFERENCE");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // here, call the activity.
        if (this.listener != null) { this.listener.onPreferenceSelected(preference.getKey(), preferences); }
        // Returning true marks the click as handled.
        return true;
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /* Override lifecycle methods. */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the callback interface; any other context fails fast with a
        // RuntimeException when attached.
        if (context instanceof OnPreferenceSelectedListener) {
            listener = (OnPreferenceSelectedListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnPreferenceSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, which is why every callback call checks for null.
        listener = null;
    }

    void setStrokeColorSummary(String colorHex) {
        strokeColorPreference.setSummary(colorHex);
    }

    /**
     * Enabling full accessibility also unchecks and disables the limited-service switch; disabling
     * it only makes that switch editable again.
     */
    void updateAccessibilityState(boolean enabled) {
        accessibilityPreference.setChecked(enabled);
        limitedServicePreference.setEnabled(!enabled);

        if (enabled) {
            limitedServicePreference.setChecked(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here must stay paired with the registration in onResume so that no listener is
        // left registered twice or left behind.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPreferenceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here pairs with the removal in onPause, so the listener is active only
        // between onResume and onPause.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPreferenceListener);
    }

    // Container Activity must implement this interface.
    public interface OnPreferenceSelectedListener {
        void onPreferenceSelected(String key, SharedPreferences preferences);
    }
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private OnPreferenceSelectedListener listener;
}

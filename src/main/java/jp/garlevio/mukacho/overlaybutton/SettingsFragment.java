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

import c0.a_2;

import jp.garlevio.mukacho.overlaybutton.service.NonAccessibilityService;

import uk.co.deanwild.materialshowcaseview.e_2;
import uk.co.deanwild.materialshowcaseview.f_2;
import uk.co.deanwild.materialshowcaseview.k_2;

public class SettingsFragment extends PreferenceFragmentCompat {
    private final String keyFunctionsShowcaseTag = "TAG_SHOWCASE_KEYFUNCTIONS";
    private final String openManualShowcaseTag = "TAG_SHOWCASE_OPEN_MANUAL";

    private Preference strokeColorPreference;
    private Preference customIntentPreference;
    private SwitchPreferenceCompat enableLongTouchPreference;
    private ListPreference longTouchSecPreference;
    private SwitchPreferenceCompat loggingPermissionPreference;
    private Preference loggingIdPreference;
    private SwitchPreferenceCompat accessibilityPreference;
    private SwitchPreferenceCompat limitedServicePreference;

    private boolean premiumUnlocked = false;

    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;

    // 長押し秒数が変更されたらサマリを更新し、オーバレイへ通知する
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceListener = (sharedPreferences, key) -> {
        // This listener also fires for changes made outside this screen, so the summary and the
        // overlay stay in sync whichever code writes LONG_TOUCH_SEC.
        if (key.equals("LONG_TOUCH_SEC")) {
            String summary = longTouchSecPreference.U0() + " sec";
            longTouchSecPreference.z0(summary);
            a_2.b(b2()).d(new Intent(OverlayConstants.updateAction));
        }
    };

    /**
     * The loop only checks row views that are attached right now, not every preference, so the
     * index found is a position among the visible children.
     */
    private int getPreferenceIndexByTitle(String title) {
        for (int i = 0; i < z2().getChildCount(); i++) {
            String pref = ((TextView) ((PreferenceViewHolder) z2().e0(z2().getChildAt(i))).L(android.R.id.title)).getText().toString();
            if (pref.equals(title)) {
                return i;
            }
        }
        // When no visible row has the title, 0 is returned, so the showcase points at the first
        // visible row rather than failing.
        return 0;
    }

    // KeyFunctionsのショーケースの次に表示されるOpenManualのショーケース
    private void showOpenManualShowcase() {
        k_2 eConfig = k_2.c(a0())
                .e(30)
                .j(R.color.colorPrimaryDark)
                .i(B0(R.string.showcase_open_manual));

        View openManual = z2().getChildAt(getPreferenceIndexByTitle(B0(R.string.lbl_open_manual)));
        // The target row can be scrolled off screen, so no showcase is shown when its view is
        // absent.
        if (openManual != null) {
            new f_2.d_2(T())
                    .e(openManual)
                    .f(eConfig)
                    .j()
                    .g(30)
                    .d(10)
                    .b(true)
                    .c(new e_2() {
                        @Override
                        public void b(f_2 showcaseView) {
                            if (K0()) {
                                // Last step of the tutorial chain: scroll back to KEY_FUNCTIONS,
                                // and 0 means no further showcase follows.
                                scrollToPreference("KEY_FUNCTIONS",0);
                            }
                        }

                        @Override
                        public void a(f_2 showcaseView) {
                        }
                    })
                    .i(openManualShowcaseTag)
                    .h();
        }
    }

    private boolean onObjectLeftSideChanged(Preference preference, Object newValue) {
        a_2.b(b2()).d(new Intent(OverlayConstants.updateAction));
        return true;
    }
    private boolean onSwipeAreaChanged(Preference preference, Object newValue) {
        a_2.b(b2()).d(new Intent(OverlayConstants.updateAction));
        return true;
    }

    // 変更はアクティビティ側で処理し、ここではチェック状態を反映しない
    private boolean onAccessibilityChanged(Preference preference, Object newValue) {
        if (listener != null) { listener.onPreferenceSelected(preference.q(), preferences); }
        // Returning false stops the framework from storing the new value; the activity decides
        // what to do.
        return false;
    }

    private boolean onLimitedServiceChanged(Preference preference, Object newValue) {
        // Change listeners run before the new value is saved, so inverting the switch's current
        // state gives the state being switched to; newValue is not read.
        boolean toLimited = !limitedServicePreference.K0();
        if (toLimited) {
            // オンに切り替える場合は、条件を満たしていればサービスを起動する
            if (NonAccessibilityService.isServiceRunning(a0())) {
                Intent i = new Intent(a0(), NonAccessibilityService.class);
                // From Android O on, a service that may run while the app is in the background has
                // to be started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    b2().startForegroundService(i);
                } else {
                    b2().startService(i);
                }
            }
        } else {
            // オフに切り替える場合はオーバレイ側へ通知する
            LocalBroadcastSend(OverlayConstants.permitAction);
        }
        return true;
    }

    private void LocalBroadcastSend(String action) {
        a_2.b(b2()).d(new Intent(action));
    }

    private boolean onLongTouchChanged(Preference preference, Object newValue) {
        // オンに切り替える場合
        if (!enableLongTouchPreference.K0()) {
            int currentWatchCount = preferences.getInt("CURRENT_WATCH_COUNT", 0);
            // Long touch can be turned on only when premium is unlocked or the watch count has
            // reached OverlayConstants.maxHistorySize.
            if (!premiumUnlocked && currentWatchCount < OverlayConstants.maxHistorySize) {
                // 条件を満たしていない場合はアクティビティ側へ任せ、チェック状態は反映しない
                if (listener != null) { listener.onPreferenceSelected(preference.q(), preferences); }
                // Returning false leaves the stored value and the switch unchanged.
                return false;
            } else {
                final Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "ON");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ENABLE_LONG_TOUCH");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                longTouchSecPreference.o0(true);
                a_2.b(b2()).d(new Intent(OverlayConstants.updateAction));
            }
        } else {
            longTouchSecPreference.o0(false);
            a_2.b(b2()).d(new Intent(OverlayConstants.updateAction));
        }
        return true;
    }

    private boolean onLoggingPermissionChanged(Preference preference, Object newValue) {
        // Opting out: the event is logged before collection is turned off, so the opt-out itself
        // is still recorded.
        if (loggingPermissionPreference.K0()) {
            // ログ収集を無効化する
            final Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "OPT_OUT");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PERMISSION_LOGGING");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            AppUtils.putBooleanPref(T(), "PERMISSION_LOGGING", false);
            analytics.setAnalyticsCollectionEnabled(false);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);

            loggingPermissionPreference.L0(false);
            loggingIdPreference.o0(false);

            AppUtils.initInstanceId(a0());
        } else {
            // ログ収集を有効化する
            Toast.makeText(T(), Z1().getString(R.string.msg_thanks), Toast.LENGTH_SHORT).show();

            AppUtils.putBooleanPref(T(), "PERMISSION_LOGGING", true);
            analytics.setAnalyticsCollectionEnabled(true);

            loggingPermissionPreference.L0(true);
            loggingIdPreference.o0(true);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

            AppUtils.ensureInstanceId(a0());

            // Opting in: the event is logged after collection is turned back on, so it is
            // recorded.
            final Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "OPT_IN");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PERMISSION_LOGGING");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }

        // チェック状態は上で更新済みのため、ここでは反映しない
        return false;
    }

    private void showKeyFunctionsShowcase() {
        k_2 eConfig = k_2.c(T())
                .e(30)
                .j(R.color.colorPrimaryDark)
                .i(B0(R.string.showcase_key_functions));
        new f_2.d_2(T())
                .e(z2().getChildAt(getPreferenceIndexByTitle(B0(R.string.lbl_key_functions))))
                .f(eConfig)
                .j()
                .g(30)
                .d(10)
                .b(true)
                .i(keyFunctionsShowcaseTag)
                .c(new e_2() {
                    @Override
                    public void b(f_2 showcaseView) {
                        if (K0()) {
                            // After the KEY_FUNCTIONS showcase, scroll to OPEN_MANUAL, and 1 makes
                            // the OPEN_MANUAL showcase follow once scrolling stops.
                            scrollToPreference("OPEN_MANUAL",1);
                        }
                    }

                    @Override
                    public void a(f_2 showcaseView) {
                    }
                })
                .h();
    }

    // カテゴリの見出しも1行として数え、キーの位置までスクロールする
    void scrollToPreference(final String key, final int nextShowcase) {
        final Preference preference = c(key);

        // Every top-level child is cast to PreferenceCategory, so a top-level preference outside a
        // category would throw here.
        int optionCount = A2().Q0();
        int position = 0;
        boolean found = false;

        if(preference != null) {
            for (int i = 0; i < optionCount; i++) {
                // Example: when the first category holds 3 items and the key is the second item of
                // the second category, position ends at 1+3+1+1 = 6, which is that row's adapter
                // position.
                position++;
                PreferenceCategory child = (PreferenceCategory) A2().P0(i);

                for (int j = 0; j < child.Q0(); j++) {
                    if (child.P0(j) == preference) {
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

        // A null preference leaves position at 0, so the list scrolls to the top.
        RecyclerView recyclerView = z2();
        // The listener is added before the scroll starts, so it sees the scroll come to rest.
        recyclerView.j(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recycleView, int newState) {
                // スクロールが止まったらリスナーを外す
                if (newState == 0) {
                    recycleView.Z0(this);
                    if (nextShowcase == 1){
                        postOpenManualShowcase();
                    }
                }
            }
        });
        recyclerView.n1(position);
    }

    void postOpenManualShowcase() {
        // The post makes the showcase run after the scroll's layout pass, so the target row view
        // exists when it is looked up. new Handler() needs a thread with a Looper.
        new Handler().post(this::showOpenManualShowcase);
    }

    void postKeyFunctionsShowcase() {
        new Handler().post(this::showKeyFunctionsShowcase);
    }

    void updateLongTouchSummaries(boolean premiumUnlocked) {
        // onLongTouchChanged reads this flag to decide whether long touch can be turned on.
        this.premiumUnlocked = premiumUnlocked;
        if (!premiumUnlocked) {
            String summary = Z1().getString(R.string.lbl_enable_long_touch_summary);
            enableLongTouchPreference.z0(summary);
            // 視聴回数が足りない場合は長押しを無効化する
            if (preferences.getBoolean("ENABLE_LONG_TOUCH", false)) {
                int currentWatchCount = preferences.getInt("CURRENT_WATCH_COUNT", 0);
                if (currentWatchCount < OverlayConstants.maxHistorySize) {
                    enableLongTouchPreference.L0(false);
                    AppUtils.putBooleanPref(a0(), "ENABLE_LONG_TOUCH", false);
                    longTouchSecPreference.o0(false);
                    a_2.b(b2()).d(new Intent(OverlayConstants.updateAction));
                }
            }
            customIntentPreference.z0(Z1().getString(R.string.lbl_create_custom_intent_summary));
        } else {
            String summary = Z1().getString(R.string.lbl_enable_long_touch_summary_upgraded);
            enableLongTouchPreference.z0(summary);
            customIntentPreference.z0(Z1().getString(R.string.lbl_create_custom_intent_summary_upgraded));
        }
    }

    /**
     * Initialize the contents of the preferences.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource.
        w2(R.xml.preferences);

        preferences = PreferenceManager.b(b2());
        analytics = FirebaseAnalytics.getInstance(b2());
        // Logging defaults to permitted when the user has never chosen.
        boolean isPermittedForPrivacy = preferences.getBoolean("PERMISSION_LOGGING", true);
        analytics.setAnalyticsCollectionEnabled(isPermittedForPrivacy);
        // Crashlytics and the instance id are only turned on here. When logging is not permitted,
        // Crashlytics is left as it is.
        if (isPermittedForPrivacy) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            AppUtils.ensureInstanceId(a0());
        }

        strokeColorPreference = c("OBJECT_STROKE_COLOR");
        strokeColorPreference.setOnPreferenceClickListener(preferenceClickListener);
        String strokeColor = preferences.getString("OBJECT_STROKE_COLOR", "#97E91E63");
        strokeColorPreference.z0(strokeColor);

        Preference functions = c("KEY_FUNCTIONS");
        functions.setOnPreferenceClickListener(preferenceClickListener);

        SwitchPreferenceCompat isObjectLeftSide = c("IS_OBJECT_LEFT_SIDE");
        isObjectLeftSide.L0(preferences.getBoolean("IS_OBJECT_LEFT_SIDE", false));
        isObjectLeftSide.setOnPreferenceChangeListener(this::onObjectLeftSideChanged);

        SwitchPreferenceCompat isShowSwipeArea = c("IS_SHOW_SWIPE_AREA");
        isShowSwipeArea.L0(preferences.getBoolean("IS_SHOW_SWIPE_AREA", true));
        isShowSwipeArea.setOnPreferenceChangeListener(this::onSwipeAreaChanged);

        accessibilityPreference = c("IS_PERMIT_ACCESSIBILITY");
        // The stored IS_PERMIT_ACCESSIBILITY value is not used here; updateAccessibilityState sets
        // this switch separately.
        accessibilityPreference.L0(false);
        accessibilityPreference.setOnPreferenceChangeListener(this::onAccessibilityChanged);

        // アクセシビリティが有効な場合は、制限付きアクセシビリティの有効化を無効化する
        limitedServicePreference = c("IS_ENABLE_LIMITED_SERVICE");
        limitedServicePreference.L0(preferences.getBoolean("IS_ENABLE_LIMITED_SERVICE", false));
        // With accessibility permitted, no change listener is attached to the limited-service
        // switch.
        if (preferences.getBoolean("IS_PERMIT_ACCESSIBILITY", false)) {
            limitedServicePreference.o0(false);
        } else {
            // 有効になっている場合はサービスを起動する
            if (limitedServicePreference.K0() && NonAccessibilityService.isServiceRunning(a0())) {
                Intent i = new Intent(a0(), NonAccessibilityService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    b2().startForegroundService(i);
                } else {
                    b2().startService(i);
                }
            }

            // The limited-service change listener is only registered when accessibility is not
            // permitted.
            limitedServicePreference.setOnPreferenceChangeListener(this::onLimitedServiceChanged);
        }

        enableLongTouchPreference = c("ENABLE_LONG_TOUCH");
        enableLongTouchPreference.L0(preferences.getBoolean("ENABLE_LONG_TOUCH", false));
        enableLongTouchPreference.setOnPreferenceChangeListener(this::onLongTouchChanged);

        longTouchSecPreference = c("LONG_TOUCH_SEC");
        String longTouchSum = preferences.getString("LONG_TOUCH_SEC", OverlayConstants.defaultLongTouchSec) + " sec";
        longTouchSecPreference.z0(longTouchSum);

        // The seconds setting follows the long touch switch, so it starts out matching the loaded
        // state.
        if (!enableLongTouchPreference.K0()) {
            longTouchSecPreference.o0(false);
        }

        customIntentPreference = c("CREATE_CUSTOM_INTENT");
        customIntentPreference.setOnPreferenceClickListener(preferenceClickListener);

        loggingPermissionPreference = c("PERMISSION_LOGGING");
        loggingPermissionPreference.L0(isPermittedForPrivacy);
        loggingPermissionPreference.setOnPreferenceChangeListener(this::onLoggingPermissionChanged);
        loggingIdPreference = c("LOGGING_ID");
        loggingIdPreference.setOnPreferenceClickListener(preferenceClickListener);
        if(!loggingPermissionPreference.K0()) {
            loggingIdPreference.o0(false);
        }

        Preference donation = c("WATCH_VIDEO_AD_FOR_DONATION");
        donation.setOnPreferenceClickListener(preferenceClickListener);

        Preference upgrade = c("PREMIUM_UPGRADE");
        upgrade.setOnPreferenceClickListener(preferenceClickListener);

        Preference manual = c("OPEN_MANUAL");
        manual.setOnPreferenceClickListener(preferenceClickListener);

        Preference tutorial = c("SHOW_TUTORIAL");
        tutorial.setOnPreferenceClickListener(preferenceClickListener);
    }

    /**
     * A preference click listener. Called when preference is clicked.
     */
    private final Preference.OnPreferenceClickListener preferenceClickListener = preference -> {
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, preference.q());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PREFERENCE");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // here, call the activity.
        if (this.listener != null) { this.listener.onPreferenceSelected(preference.q(), preferences); }
        return true;
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /* Override lifecycle methods. */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement OnPreferenceSelectedListener; any other host fails at
        // attach time.
        if (context instanceof OnPreferenceSelectedListener) {
            listener = (OnPreferenceSelectedListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void i1() {
        super.i1();
        // Every activity callback checks listener for null, so after this no more selections are
        // forwarded.
        listener = null;
    }

    void setStrokeColorSummary(String colorHex) {
        strokeColorPreference.z0(colorHex);
    }

    void updateAccessibilityState(boolean enabled) {
        accessibilityPreference.L0(enabled);
        limitedServicePreference.o0(!enabled);

        // Turning accessibility on also clears the limited-service switch, so the two are never on
        // together.
        if (enabled) {
            limitedServicePreference.L0(false);
        }
    }

    @Override
    public void q1() {
        super.q1();
        // Unregistering here must stay paired with the registration in v1 so that no listener is
        // left registered twice or left behind.
        A2().C().unregisterOnSharedPreferenceChangeListener(sharedPreferenceListener);
    }

    @Override
    public void v1() {
        super.v1();
        A2().C().registerOnSharedPreferenceChangeListener(sharedPreferenceListener);
    }

    // Container Activity must implement this interface.
    public interface OnPreferenceSelectedListener {
        void onPreferenceSelected(String key, SharedPreferences preferences);
    }
    private OnPreferenceSelectedListener listener;
}

/*
 * Drives the key-function screen, where a drawn half circle is split into sectors and touching a
 * sector opens a menu of functions for its slot. Each session starts from a launched settings
 * screen, optionally made premium with long touch enabled. The started intent is replayed into a
 * controller, so tests can recreate and tear down the activity. Touches are synthesised at
 * computed points, picks go through dialogs found by tag, and results are read from KEY_TYPE,
 * KEY_TYPE_n and KEY_TYPE_n_2 preferences and from the information text. Dialogs live in both the
 * support and the framework fragment managers, so there is a helper for each.
 */
package jp.garlevio.mukacho.overlaybutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.gms.internal.ads.InterstitialAdImpl;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.ads.InterstitialAdLoader;
import app.intent.OverlayConstants;
import jp.garlevio.mukacho.overlaybutton.service.MyAccessibilityService;
import jp.garlevio.mukacho.overlaybutton.util.DrawForFunctionsArea;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityForSelectAreaTest {
    /**
     * Kept so a test can recreate the activity or run its teardown.
     */
    private ActivityController<SettingsActivityForSelectArea> controller;
    private SettingsActivityForSelectArea activity;
    private android.content.SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Loaders run on the calling thread; their result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** From the settings' "Key functions" row; premium through the store's answer, long touch through its switch. */
    private void start(boolean premium) throws Exception {
        SettingsActivity settings = PremiumAndAdsTest.launch().get();
        if (premium) {
            PremiumAndAdsTest.becomePremium(settings);
            // Long touch is enabled through its settings row after the user becomes premium.
            PremiumAndAdsTest.click(settings, "ENABLE_LONG_TOUCH");
        }
        PremiumAndAdsTest.click(settings, "KEY_FUNCTIONS");
        Intent intent = SettingsActivityTest.started(settings, SettingsActivityForSelectArea.class.getName());
        controller = Robolectric.buildActivity(SettingsActivityForSelectArea.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Sends a touch event in the middle of sector {@code area} of {@code areas}, {@code distance} widths from the centre. */
    private void send(int action, int area, int areas, float distance) {
        DrawForFunctionsArea view = activity.findViewById(R.id.draw_for_functions_area);
        // The angle in degrees is 180 plus the sector midpoint's share of 180: with 2 sectors,
        // sector 1 sits at 225 and sector 2 at 315. Since x adds sin and y subtracts cos, 0 points
        // up and angles grow clockwise. So 225 lies below and left of the centre, and 315 above
        // and left.
        double angle = Math.toRadians(180 + (area - 0.5) * 180 / areas);
        // Distance is a fraction of the bounds width; in these tests 0.25 lands inside the circle
        // and 0.75 outside it.
        float r = view.bounds.width() * distance;
        float x = view.bounds.centerX() + (float) (r * Math.sin(angle));
        float y = view.bounds.centerY() - (float) (r * Math.cos(angle));
        long t = SystemClock.uptimeMillis();
        // The current uptime serves as both down time and event time, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Touches the middle of sector {@code area} of {@code areas}; a long touch is held 500 ms. */
    private void touch(int area, int areas, boolean longTouch) {
        send(MotionEvent.ACTION_DOWN, area, areas, 0.25f);
        if (longTouch) {
            // Advancing 500 ms of looper time while the touch is held reaches the long-touch
            // delay.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        send(MotionEvent.ACTION_UP, area, areas, 0.25f);
        idle();
    }

    private String dialogTitle(String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        // The title tells which slot the dialog is for, such as "#2: " or "#2-2: ".
        return shadowOf((android.app.Dialog) f.getDialog()).getTitle().toString();
    }

    private void pick(String tag, int position) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        ListView list = f.getDialog().findViewById(R.id.singleChoiceListView);
        if (list == null) {
            // Fallback for dialogs that keep their list in a listView field.
            list = ReflectionHelpers.getField(f, "listView");
        }
        list.performItemClick(null, position, position);
        idle();
    }

    private void press(String tag, int button) {
        // Confirm dialogs live in the framework fragment manager.
        android.app.DialogFragment f = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        ((AlertDialog) f.getDialog()).getButton(button).performClick();
        idle();
    }

    private String info() {
        // One "#n: function" line per area, plus a long-touch block when long touch is enabled.
        return ((TextView) activity.findViewById(R.id.functions_information)).getText().toString();
    }

    @Test
    public void nonPremiumAreasAndFunctions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Installs a fake app with an exported MAIN/LAUNCHER activity so that it appears in the
        // app list.
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.notes";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = pkg.packageName;
        pkg.applicationInfo.nonLocalizedLabel = "Notes";
        ActivityInfo main = new ActivityInfo();
        main.name = "com.example.notes.Main";
        main.packageName = pkg.packageName;
        main.applicationInfo = pkg.applicationInfo;
        main.exported = true;
        shadowOf(context.getPackageManager()).installPackage(pkg);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg.packageName, main.name), launcher);
        start(false);
        // Counts broadcasts on OverlayConstants.updateAction, to show the overlay is told of a
        // change.
        int[] updates = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                updates[0]++;
            }
        }, new IntentFilter(OverlayConstants.updateAction));
        // A fresh setup has a single area.
        assertEquals("#1: Not set\n", info());

        // Number of areas: position 3 is four areas; the overlay is told.
        activity.findViewById(R.id.button_for_area_num).performClick();
        idle();
        // Position 3 of the area-count list gives four areas and one update broadcast.
        pick("TAG_DIALOG_RADIO_BUTTON_SAFSA", 3);
        assertEquals(4, prefs.getInt("AREA_NUMBER", 0));
        assertEquals(1, updates[0]);
        assertEquals("#1: Not set\n#2: Not set\n#3: Not set\n#4: Not set\n", info());

        // OPEN_APP on sector 2 asks for a launchable app and stores it for that slot.
        touch(2, 4, false);
        assertTrue(dialogTitle("TAG_DIALOG_RADIO_BUTTON_DFFA").startsWith("#2: "));
        // DFFA position 4 is OPEN_APP; the other positions used here are 1 BACK, 2 HOME, 5
        // CUSTOM_INTENT, 6 TOGGLE_KEEP_SCREEN_ON and 7 HIDE_TEMPORARILY.
        pick("TAG_DIALOG_RADIO_BUTTON_DFFA", 4);
        ListView apps = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_APP_LIST"), "listView");
        int notes = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            Object item = apps.getAdapter().getItem(i);
            // The adapter may hold null or String rows; only app items are matched, by their
            // packageName field.
            if (item != null && !(item instanceof String) && "com.example.notes".equals(ReflectionHelpers.getField(item, "packageName"))) {
                notes = i;
            }
        }
        assertTrue("launchable app listed", notes >= 0);
        pick("TAG_DIALOG_APP_LIST", notes);
        assertEquals("OPEN_APP", prefs.getString("KEY_TYPE_2", null));
        // Package and label are stored with the slot's suffix, here _2.
        assertEquals("com.example.notes", prefs.getString("OPEN_APP_PACKAGE_2", null));
        assertEquals("Notes", prefs.getString("OPEN_APP_LABEL_2", null));

        // HIDE_TEMPORARILY asks for seconds; TOGGLE_KEEP_SCREEN_ON for colour reversal.
        touch(1, 4, false);
        pick("TAG_DIALOG_RADIO_BUTTON_DFFA", 7);
        // Position 2 of the seconds list stores "10", which the information text shows as 10sec.
        pick("TAG_DIALOG_RADIO_BUTTON_HIDE_TEMPORARILY", 2);
        assertEquals("10", prefs.getString("HIDE_TEMPORARILY_SECOND", null));
        touch(3, 4, false);
        pick("TAG_DIALOG_RADIO_BUTTON_DFFA", 6);
        // Position 0 turns colour reversal on.
        pick("TAG_DIALOG_RADIO_BUTTON_TOGGLE_KEEP_SCREEN_ON", 0);
        assertTrue(prefs.getBoolean("IS_REVERSE_COLOR_WHEN_KEEP_SCREEN_ON", false));
        assertEquals("#1: Hide temporarily (10sec)\n#2: Open app (Notes)\n#3: Keep screen on\n#4: Not set\n", info());

        // CUSTOM_INTENT without premium: the upgrade message, nothing stored.
        touch(4, 4, false);
        pick("TAG_DIALOG_RADIO_BUTTON_DFFA", 5);
        // The upgrade message appears as a framework dialog tagged with the activity's simple
        // name.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("SettingsActivityForSelectArea"));
        assertFalse(prefs.contains("KEY_TYPE_4"));

        // HOME without accessibility: refused with a confirm dialog whose OK opens the settings.
        touch(4, 4, false);
        pick("TAG_DIALOG_RADIO_BUTTON_DFFA", 2);
        assertFalse(prefs.contains("KEY_TYPE_4"));
        press("TAG_DIALOG_ACCESSIBILITY", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // After OK the screen finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void premiumLongTouchCustomIntentAndAccessibility() throws Exception {
        // Two areas and two saved intents: Mail at 0 and Web at 1.
        prefs.edit().putInt("AREA_NUMBER", 2)
                .putString("JSON_FOR_INTENTS", "[{\"CUSTOM_INTENT_NAME\":\"Mail\"},{\"CUSTOM_INTENT_NAME\":\"Web\"}]").commit();
        Context context = RuntimeEnvironment.getApplication();
        // With accessibility enabled for the app's own service, BACK can be stored.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                context.getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName());
        start(true);

        // Held outside the circle, no sector is touched and no dialog opens.
        send(MotionEvent.ACTION_DOWN, 1, 2, 0.75f);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        send(MotionEvent.ACTION_UP, 1, 2, 0.75f);
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TAG_DIALOG_RADIO_BUTTON_DFFA"));

        // A long touch (default 0.5 s) picks the sector's second slot; BACK is allowed with accessibility.
        touch(2, 2, true);
        // A long touch addresses slot 2-2, stored under KEY_TYPE_2_2, and leaves KEY_TYPE_2 unset.
        assertTrue(dialogTitle("TAG_DIALOG_RADIO_BUTTON_DFFA").startsWith("#2-2: "));
        pick("TAG_DIALOG_RADIO_BUTTON_DFFA", 1);
        assertEquals("BACK", prefs.getString("KEY_TYPE_2_2", null));
        assertFalse(prefs.contains("KEY_TYPE_2"));

        // CUSTOM_INTENT for a premium caller lists the saved intents.
        touch(1, 2, false);
        pick("TAG_DIALOG_RADIO_BUTTON_DFFA", 5);
        // Row 1 of the saved-intent list is Web; sector 1 stores it under KEY_TYPE and
        // CUSTOM_INTENT_1.
        pick("TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT", 1);
        assertEquals("CUSTOM_INTENT", prefs.getString("KEY_TYPE", null));
        assertEquals("Web", prefs.getString("CUSTOM_INTENT_1", null));
        // The long-touch block follows a blank line.
        assertEquals("#1: Custom intent (Web)\n#2: Not set\n\n- Long touch -\n#1-2: Not set\n#2-2: Back\n", info());

        // With no saved intent, the confirm dialog's OK leads to the custom intent screen.
        prefs.edit().putString("JSON_FOR_INTENTS", "[]").commit();
        touch(1, 2, true);
        pick("TAG_DIALOG_RADIO_BUTTON_DFFA", 5);
        // With an empty list, the dialog under that tag is a confirmation whose OK starts the
        // custom intent screen, and no slot is stored.
        press("TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT", AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingsActivityForCustomIntent.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains("KEY_TYPE_1_2"));
    }

    @Test
    public void interstitialShowsOnLeavingNotOnRecreation() throws Exception {
        start(false);
        int[] shown = {0};
        // A subclass whose show only counts calls; reflection puts it in place of the activity's
        // ad field.
        InterstitialAdLoader ad = new InterstitialAdImpl(activity, "unit") {
            @Override
            public void show(Activity a) {
                shown[0]++;
            }
        };
        ReflectionHelpers.setField(activity, "interstitialAd", ad);
        // Recreation does not count as leaving.
        controller.recreate();
        assertEquals(0, shown[0]);
        // The recreated activity is a new object, so the fake is set again before finishing and
        // teardown.
        ReflectionHelpers.setField(controller.get(), "interstitialAd", ad);
        controller.get().finish();
        controller.pause().stop().destroy();
        // Leaving for good shows the ad exactly once.
        assertEquals(1, shown[0]);
    }
}

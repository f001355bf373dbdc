/*
 * Drives SettingsActivity under Robolectric and checks what each setting does. Each test starts
 * the activity, taps preferences through the shared click helper and presses dialog buttons found
 * by fragment tag. It then checks switch state, stored preferences, the intents the activity
 * started and the local broadcasts it sent. setUp grants the overlay and notification permissions,
 * so each test turns off only what it examines. It also records every update and stop broadcast in
 * sent, so assertions on sent count broadcasts since the test began.
 */
package jp.garlevio.mukacho.overlaybutton;

import static jp.garlevio.mukacho.overlaybutton.PremiumAndAdsTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import app.intent.OverlayConstants;
import jp.garlevio.mukacho.overlaybutton.service.MyAccessibilityService;
import jp.garlevio.mukacho.overlaybutton.service.NonAccessibilityService;
import jp.garlevio.mukacho.overlaybutton.util.SeekBarPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order with duplicates kept, so its size is the number of broadcasts
     * received.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs the provider's setup under its authority before any activity is built, as an
        // installed app would at process start.
        Robolectric.setupContentProvider(FirebaseInitProvider.class,
                "jp.garlevio.mukacho.overlaybutton.firebaseinitprovider");
        // Defaults to granted so the overlay dialog stays hidden; a test that needs the dialog
        // turns this off before start().
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Only update and stop actions are recorded; other local broadcasts leave sent unchanged.
        IntentFilter filter = new IntentFilter(OverlayConstants.updateAction);
        filter.addAction(OverlayConstants.stopAction);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
    }

    private static void idle() {
        // Runs work queued on the main looper, including posted local broadcasts and pending
        // fragment and dialog transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity start() {
        // setup() takes the activity through create, start and resume; the idle afterwards flushes
        // work posted during startup, such as swapping the loading view for the list.
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return a;
    }

    private static SettingsFragment fragment(SettingsActivity a) {
        // Returns null if the activity has not added the fragment under this tag, and the helpers
        // below then throw.
        return (SettingsFragment) a.getSupportFragmentManager().findFragmentByTag("TAG_PREFERENCE_FRAGMENT");
    }

    private static boolean checked(SettingsActivity a, String key) {
        // Throws ClassCastException if the key belongs to a preference that is not a switch.
        return ((SwitchPreferenceCompat) fragment(a).findPreference(key)).isChecked();
    }

    private static void press(Activity a, String tag, int which) {
        // Looks only in the platform fragment manager, so it finds dialogs shown as
        // android.app.DialogFragment; which is an AlertDialog button constant.
        android.app.DialogFragment d = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) d.getDialog()).getButton(which).performClick();
        idle();
    }

    /** The next started activity with this action or class, skipping others (e.g. the welcome screens). */
    static Intent started(Activity a, String what) {
        // Consumes the started-activity queue: skipped intents are gone, so a later call sees only
        // later starts. Returns null when nothing matches.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            // && binds tighter than ||, so this matches either the action or the class name of an
            // explicit component.
            if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void launcherLeavesLoadingForListAndAsksForOverlay() {
        // Turned off before start so the activity shows the overlay permission dialog.
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.screen_wait).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_container).getVisibility());
        assertTrue(fragment(a).getListView().getAdapter().getItemCount() > 10);

        press(a, "TAG_DIALOG_OVERLAY", AlertDialog.BUTTON_POSITIVE);
        Intent request = started(a, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        assertEquals("package:" + a.getPackageName(), request.getDataString());
        // Granted before the result is delivered so that the activity's recheck finds the
        // permission.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        idle();
        assertFalse(a.isFinishing());
        assertTrue(sent.contains(OverlayConstants.updateAction));

        // A second screen, this time dismissed with the negative button, which closes it.
        ShadowSettings.setCanDrawOverlays(false);
        SettingsActivity b = start();
        press(b, "TAG_DIALOG_OVERLAY", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void deniedNotificationPermissionIsNotAskedAgainOnResume() {
        // Denied before setup so that the first lifecycle pass requests the permission.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Robolectric does not answer permission requests, so the denial is delivered by hand.
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        idle();
        // The same request object after pause and resume means no second request was made.
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void strokeColourFromPickerIsStoredShownAndSent() {
        SettingsActivity a = start();
        click(a, "OBJECT_STROKE_COLOR");
        DialogFragment picker = (DialogFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) picker.getDialog();
        // The neutral button switches the picker to its custom view, which holds the hex field.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // "Custom"
        idle();
        EditText hex = d.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hex.requestFocus();
        hex.setText("0A2196F3");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // An alpha below 0x10 keeps its leading zero.
        assertEquals("#0A2196F3", PreferenceManager.getDefaultSharedPreferences(a).getString("OBJECT_STROKE_COLOR", null));
        // The stored value and the summary are the same formatted string.
        assertEquals("#0A2196F3", fragment(a).findPreference("OBJECT_STROKE_COLOR").getSummary());
        assertTrue(sent.contains(OverlayConstants.updateAction));
    }

    @Test
    public void colourFromAnotherDialogIsNotStored() {
        SettingsActivity a = start();
        // Dialog id 1 is not the stroke colour picker's id, so the activity ignores the colour and
        // sends nothing.
        a.onColorSelected(1, 0xFF2196F3);
        assertNull(PreferenceManager.getDefaultSharedPreferences(a).getString("OBJECT_STROKE_COLOR", null));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void lookAndPlaceChangesTellTheOverlay() {
        SettingsActivity a = start();
        // Each click flips a default, so left side goes from off to on and the swipe area from on
        // to off, and each sends one broadcast.
        click(a, "IS_OBJECT_LEFT_SIDE");
        click(a, "IS_SHOW_SWIPE_AREA");
        assertTrue(checked(a, "IS_OBJECT_LEFT_SIDE"));
        assertFalse(checked(a, "IS_SHOW_SWIPE_AREA"));
        assertEquals(2, sent.size());
        for (String key : new String[]{"OBJECT_STROKE_WIDTH", "OBJECT_SIZE", "OBJECT_POSITION"}) {
            SeekBarPreference p = fragment(a).findPreference(key);
            // A bare row inflated from the seekbar layout lets the preference bind without the
            // list's recycler.
            PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                    View.inflate(a, R.layout.preference_widget_seekbar, null));
            p.onBindViewHolder(holder);
            SeekBar bar = (SeekBar) holder.findViewById(R.id.pref_seekbar);
            bar.setProgress(7);
            // Setting the progress and then ending the touch mimics a finished drag; the value is
            // saved when the touch stops.
            p.onStopTrackingTouch(bar);
            idle();
            assertEquals(7, PreferenceManager.getDefaultSharedPreferences(a).getInt(key, -1));
        }
        // The three seekbar saves add one broadcast each: 2 + 3 = 5.
        assertEquals(5, sent.size());

        // A row recycled from the 0-10 stroke width still shows a size of 30.
        SeekBarPreference size = fragment(a).findPreference("OBJECT_SIZE");
        PreferenceViewHolder row = PreferenceViewHolder.createInstanceForTests(
                View.inflate(a, R.layout.preference_widget_seekbar, null));
        SeekBar bar = (SeekBar) row.findViewById(R.id.pref_seekbar);
        size.onBindViewHolder(row);
        bar.setProgress(30);
        size.onStopTrackingTouch(bar);
        // SeekBar clamps progress to its max, so binding stroke width leaves the bar at 10 at
        // most. The assertion checks that rebinding size restores 30.
        fragment(a).findPreference("OBJECT_STROKE_WIDTH").onBindViewHolder(row);
        size.onBindViewHolder(row);
        assertEquals(30, bar.getProgress());
    }

    @Test
    public void accessibilitySwitchConfirmsThenOpensSettingsAndShowsServiceState() {
        SettingsActivity a = start();
        click(a, "IS_PERMIT_ACCESSIBILITY");
        // A click does not turn the switch on; it only opens the confirmation dialog.
        assertFalse(checked(a, "IS_PERMIT_ACCESSIBILITY"));
        press(a, "TAG_DIALOG_ACCESSIBILITY", AlertDialog.BUTTON_POSITIVE);
        assertNotNull(started(a, Settings.ACTION_ACCESSIBILITY_SETTINGS));

        // These are the secure settings the platform keeps for enabled services: a colon-separated
        // list of components. An unrelated entry comes first, so the check must look past it.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "a/b.C:" + app.getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName());
        SettingsActivity b = start();
        assertTrue(checked(b, "IS_PERMIT_ACCESSIBILITY"));
        // With the accessibility service on, the limited overlay switch is disabled.
        assertFalse(fragment(b).findPreference("IS_ENABLE_LIMITED_SERVICE").isEnabled());
    }

    @Test
    public void limitedOverlaySwitchStartsAndStopsService() {
        SettingsActivity a = start();
        click(a, "IS_ENABLE_LIMITED_SERVICE");
        assertTrue(checked(a, "IS_ENABLE_LIMITED_SERVICE"));
        assertEquals(NonAccessibilityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A screen opened with the switch on starts the service that is not running.
        start();
        assertEquals(NonAccessibilityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Turning the switch off tells the overlay to stop through the stop broadcast.
        click(a, "IS_ENABLE_LIMITED_SERVICE");
        assertFalse(checked(a, "IS_ENABLE_LIMITED_SERVICE"));
        assertTrue(sent.contains(OverlayConstants.stopAction));
    }

    @Test
    public void longTouchNeedsPremium() throws Exception {
        SettingsActivity a = start();
        click(a, "ENABLE_LONG_TOUCH");
        // Without premium the click is rejected: the switch and the stored value stay off, the
        // dependent seconds setting stays disabled and no broadcast is sent.
        assertFalse(checked(a, "ENABLE_LONG_TOUCH"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("ENABLE_LONG_TOUCH", false));
        assertFalse(fragment(a).findPreference("LONG_TOUCH_SEC").isEnabled());
        assertTrue(sent.isEmpty());
        // billing is unavailable here: the purchase flow ends in its error dialog
        assertNotNull(a.getFragmentManager().findFragmentByTag("SettingsActivity"));

        // Uses the helper from the premium tests; afterwards the same click turns the switch on
        // and enables the seconds setting.
        PremiumAndAdsTest.becomePremium(a);
        click(a, "ENABLE_LONG_TOUCH");
        assertTrue(checked(a, "ENABLE_LONG_TOUCH"));
        assertTrue(fragment(a).findPreference("LONG_TOUCH_SEC").isEnabled());
    }

    @Test
    public void loggingSwitchTurnsCollectionAndIdDialogMailsSupport() {
        // commit() writes at once, so the activity reads the id when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("INSTANCE_ID", "id-42").commit();
        SettingsActivity a = start();
        click(a, "LOGGING_ID");
        press(a, "TAG_DIALOG_LOGGING", AlertDialog.BUTTON_POSITIVE);
        Intent mail = started(a, Intent.ACTION_SENDTO);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{OverlayConstants.supportEmail}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail body carries the stored instance id.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("id-42"));
        // Switching logging off disables the id entry, and switching it back on enables it again.
        click(a, "PERMISSION_LOGGING");
        assertFalse(checked(a, "PERMISSION_LOGGING"));
        assertFalse(fragment(a).findPreference("LOGGING_ID").isEnabled());
        click(a, "PERMISSION_LOGGING");
        assertTrue(checked(a, "PERMISSION_LOGGING"));
        assertTrue(fragment(a).findPreference("LOGGING_ID").isEnabled());
    }

    @Test
    public void manualAndTutorialAgain() {
        SettingsActivity a = start();
        click(a, "OPEN_MANUAL");
        assertEquals(OverlayConstants.manualUrl, started(a, Intent.ACTION_VIEW).getDataString());

        click(a, "SHOW_TUTORIAL");
        // started() skips any other intents queued before the welcome activity.
        assertNotNull(started(a, MyWelcomeActivity.class.getName()));
    }
}

/*
 * Robolectric tests that drive MyAccessibilityService through its overlay. connect() creates the
 * service and calls onServiceConnected, after which the window manager holds the overlay object at
 * index 0. Swipes sent to that view must open a SectorView as a second window and close it on
 * release, and the chosen sector's KEY_TYPE preferences decide what runs: an activity or service
 * recorded by ShadowApplication, or a global action recorded by the service's shadow.
 * LocalBroadcastManager intents and direct onCommand calls change size, visibility, keep-screen-on
 * and clipboard history, and stopAction tears everything down. NonAccessibilityServiceTest reuses
 * the static views helper.
 */
package jp.garlevio.mukacho.overlaybutton.service;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.intent.AppUtils;
import app.intent.OverlayConstants;
import app.intent.SectorView;

import java.time.Duration;
import java.util.List;

import jp.garlevio.mukacho.overlaybutton.PremiumAndAdsTest;
import jp.garlevio.mukacho.overlaybutton.R;
import jp.garlevio.mukacho.overlaybutton.SettingsActivity;
import jp.garlevio.mukacho.overlaybutton.ShowClipBoardActivity;
import jp.garlevio.mukacho.overlaybutton.tasker.receiver.FireReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {
    /**
     * Both tests write preferences and read started intents through this application context;
     * getNextStartedActivity and getNextStartedService pop the shadow's queues one intent at a
     * time.
     */
    private final Context app = ApplicationProvider.getApplicationContext();
    private final ShadowApplication shadowApp = shadowOf((android.app.Application) app);

    /**
     * Returns the views added through the window manager, which the tests read by position: index
     * 0 is the overlay object and index 1 the SectorView while a swipe is held. It is static and
     * package-private so NonAccessibilityServiceTest can reuse it.
     */
    static List<View> views(Context context) {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Calls onServiceConnected by hand after create(), because the tests expect the overlay at
     * views(app).get(0) right after this returns.
     */
    private ServiceController<MyAccessibilityService> connect() {
        ServiceController<MyAccessibilityService> controller = Robolectric.buildService(MyAccessibilityService.class).create();
        controller.get().onServiceConnected();
        return controller;
    }

    /** A swipe from the object to the middle of a sector (right side, 4 areas, position 50, size 25). */
    private void swipe(View object, int area, long holdMs) {
        Point s = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(s);
        // Areas are 45 degrees wide and start at 180, which points straight down given the y
        // formula below, so area - 0.5 aims at a sector's middle. Example: area 1 gives 202.5
        // degrees, with sin about -0.38 and cos about -0.92, so the move ends about 38 px left of
        // the right edge and 92 px below the start; area 4 gives 337.5 degrees and ends 92 px
        // above it.
        double a = Math.toRadians(180 + (area - 0.5) * 45);
        float x = (float) (s.x + 100 * Math.sin(a));
        // s.y / 2 is integer division, so this centre matches the y of the ACTION_DOWN below
        // exactly.
        float y = (float) (s.y / 2 - 12 - 100 * Math.cos(a));
        // The touch starts near the right edge at the centre height, and one ACTION_MOVE then
        // jumps straight to the target point with no moves in between.
        object.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, s.x - 5, s.y / 2 - 12, 0));
        object.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        // Advancing the paused main looper by holdMs is what turns a swipe into a long touch; with
        // 0 the release follows at once on the same clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        // The sector window must already be showing before release, added after the overlay so it
        // sits at index 1.
        assertTrue(views(app).get(1) instanceof SectorView);
        object.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Releasing must remove the SectorView again and leave only the overlay, which the next
        // swipe relies on.
        assertEquals(1, views(app).size());
    }

    @Test
    public void swipeRunsTheSectorsFunction_longTouchTheSecondSlot() throws Exception {
        // Slots are keyed by area: KEY_TYPE for area 1, KEY_TYPE_2 to KEY_TYPE_4 for areas 2 to 4,
        // and KEY_TYPE_4_2 for the long-touch slot of area 4. They are written before the service
        // is created; a later change needs updateAction, as broadcastsAndCommands shows.
        AppUtils.putIntPref(app, "AREA_NUMBER", 4);
        AppUtils.putStringPref(app, "KEY_TYPE", "OPEN_APP");
        AppUtils.putStringPref(app, "OPEN_APP_PACKAGE", app.getPackageName());
        AppUtils.putStringPref(app, "KEY_TYPE_2", "CLIPBOARD_HISTORY");
        AppUtils.putStringPref(app, "KEY_TYPE_3", "BACK");
        AppUtils.putStringPref(app, "KEY_TYPE_4", "BACK");
        AppUtils.putStringPref(app, "KEY_TYPE_4_2", "HOME");
        // Long touch is turned on with the settings' switch by a premium user.
        ActivityController<SettingsActivity> settings = PremiumAndAdsTest.launch();
        PremiumAndAdsTest.becomePremium(settings.get());
        PremiumAndAdsTest.click(settings.get(), "ENABLE_LONG_TOUCH");
        settings.pause().stop().destroy();
        // getNextStartedActivity pops one intent per call, so looping until null empties the queue
        // and the checks below see only what the swipes start.
        while (shadowApp.getNextStartedActivity() != null) {
            // the welcome screens that the settings start
        }
        ServiceController<MyAccessibilityService> controller = connect();
        MyAccessibilityService service = controller.get();
        View object = views(app).get(0);

        // Area 1 opens this app's own package, which the test expects to land on SettingsActivity.
        swipe(object, 1, 0);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals("jp.garlevio.mukacho.overlaybutton.SettingsActivity", started.getComponent().getClassName());
        // Area 2 is clipboard history, which appears as ShowClipBoardActivity.
        swipe(object, 2, 0);
        assertEquals(ShowClipBoardActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        swipe(object, 3, 0);
        // BACK runs as a global action, not an activity; the null check after the tap later
        // confirms that areas 3 and 4 started no activity.
        assertEquals(List.of(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
        // Held shorter than LONG_TOUCH_SEC (0.5) runs the first slot, longer the second.
        swipe(object, 4, 300);
        // The recorded list accumulates: BACK from area 3, BACK for the 300 ms hold, then HOME for
        // the 600 ms hold.
        swipe(object, 4, 600);
        assertEquals(List.of(GLOBAL_ACTION_BACK, GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME),
                shadowOf(service).getGlobalActionsPerformed());
        // A tap that never enters a sector runs nothing.
        object.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        object.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(3, shadowOf(service).getGlobalActionsPerformed().size());
        assertNull(shadowApp.getNextStartedActivity());
        // Destroying the service must remove the overlay window as well.
        controller.destroy();
        assertTrue(views(app).isEmpty());
    }

    @Test
    public void broadcastsAndCommands() {
        MyAccessibilityService service = connect().get();
        View object = views(app).get(0);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);

        // The size is changed after connect, so it applies only once updateAction is delivered;
        // LocalBroadcastManager hands broadcasts to the main looper, which is why idle() comes
        // before each check.
        AppUtils.putIntPref(app, "OBJECT_SIZE", 40);
        lbm.sendBroadcast(new Intent(OverlayConstants.updateAction));
        shadowOf(Looper.getMainLooper()).idle();
        // The new size shows up directly as the overlay's layout width.
        assertEquals(40, object.getLayoutParams().width);

        // The plug-in fires as Tasker does; its command comes as an ordinary broadcast, the others
        // through LocalBroadcastManager.
        Bundle bundle = new Bundle();
        // FireReceiverTest shows that a bundle without this version int sends nothing.
        bundle.putInt("jp.garlevio.mukacho.overlaybutton.tasker.extra.INT_VERSION_CODE", 1);
        // The message is built from the same resource the edit screen returns, naming the open-app
        // key with the value "Settings, <package>"; the receiver parses it back into a command.
        bundle.putString("jp.garlevio.mukacho.overlaybutton.tasker.extra.STRING_MESSAGE", app.getString(
                R.string.tasker_return_message_with_value, app.getString(R.string.lbl_open_app_key), "Settings, " + app.getPackageName()));
        new FireReceiver().onReceive(app, new Intent(com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING)
                .setClass(app, FireReceiver.class).putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, bundle));
        // Two commands are queued before a single idle(): the open-app from the plug-in and a
        // screen capture.
        lbm.sendBroadcast(new Intent(OverlayConstants.commandAction).putExtra("KEY_TYPE", "SCREEN_CAPTURE"));
        shadowOf(Looper.getMainLooper()).idle();
        // The open-app command starts an activity of this package, and the capture starts
        // GetScreenCaptureService.
        assertEquals(app.getPackageName(), shadowApp.getNextStartedActivity().getComponent().getPackageName());
        assertEquals(GetScreenCaptureService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // After the capture command the overlay is GONE, and it returns to VISIBLE only once
        // hideKeyAction is delivered.
        assertEquals(View.GONE, object.getVisibility());
        lbm.sendBroadcast(new Intent(OverlayConstants.hideKeyAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, object.getVisibility());

        // The value is a count of seconds given as a string: the overlay is hidden now and visible
        // again once 3 seconds of looper time pass.
        service.onCommand("HIDE_TEMPORARILY", "3");
        assertEquals(View.GONE, object.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, object.getVisibility());

        // Each call flips the overlay's keep-screen-on flag, so two calls restore it.
        service.onCommand("TOGGLE_KEEP_SCREEN_ON", null);
        assertTrue(object.getKeepScreenOn());
        service.onCommand("TOGGLE_KEEP_SCREEN_ON", null);
        assertFalse(object.getKeepScreenOn());

        // Unparsable JSON must end in a toast rather than an exception, and a null key type must
        // be ignored without throwing.
        AppUtils.putStringPref(app, "JSON_FOR_INTENTS", "not json");
        service.onCommand("CUSTOM_INTENT", "any");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        service.onCommand(null, null);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Setting the primary clip is enough for it to be recorded; the history is a JSON array
        // string in CLIPBOARD_LIST, read here with "[]" as the empty default.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied"));
        assertEquals("[\"copied\"]", AppUtils.getStringPref(app, "CLIPBOARD_LIST", "[]"));

        // stopAction must remove every overlay window and make the service stop itself.
        lbm.sendBroadcast(new Intent(OverlayConstants.stopAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(views(app).isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

/*
 * Tests the screen capture service end to end. Starting the service opens
 * GetScreenCapturePermissionActivity, whose permission or consent result decides what the service
 * does. On denial the service broadcasts hideKeyAction and stops. On consent it saves the first
 * frame from its ImageReader as a PNG, broadcasts hideKeyAction, opens ShowCaptureImageActivity
 * with the file path and stops itself. The receiver and the behaviour-change delegate are removed
 * after each test so neither carries into the next.
 */
package jp.garlevio.mukacho.overlaybutton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.intent.AppUtils;
import app.intent.OverlayConstants;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.garlevio.mukacho.overlaybutton.GetScreenCapturePermissionActivity;
import jp.garlevio.mukacho.overlaybutton.R;
import jp.garlevio.mukacho.overlaybutton.ShowCaptureImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GetScreenCaptureServiceTest {
    private final Context app = ApplicationProvider.getApplicationContext();
    /**
     * Each test expects exactly one entry here, the hide action.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };

    @Before
    public void listenForHideKey() {
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(OverlayConstants.hideKeyAction));
    }

    @After
    public void clear() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The compatibility delegate is process-wide, so it is cleared to restore default answers
        // for later tests.
        Compatibility.clearBehaviorChangeDelegate();
    }

    @Test
    public void deniedPermissionEndsTheCaptureAndShowsTheObjectAgain() {
        AppUtils.putBooleanPref(app, "PERMISSION_LOGGING", false);
        // Flags 0 and start id 1; the start command makes the service open the permission
        // activity.
        ServiceController<GetScreenCaptureService> controller = Robolectric.buildService(GetScreenCaptureService.class).create().startCommand(0, 1);
        GetScreenCaptureService service = controller.get();
        Intent next = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(GetScreenCapturePermissionActivity.class.getName(), next.getComponent().getClassName());

        // The activity is built from the very intent the service started, so it gets the same
        // extras.
        GetScreenCapturePermissionActivity activity = Robolectric.buildActivity(GetScreenCapturePermissionActivity.class, next).setup().get();
        // A foreign action is ignored by the service's PermitReceiver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(OverlayConstants.updateAction));
        shadowOf(Looper.getMainLooper()).idle();
        // The service is still running because the foreign broadcast changed nothing.
        assertFalse(shadowOf(service).isStoppedBySelf());

        activity.onRequestPermissionsResult(1002, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied storage result closes the activity at once; the service stops only after the
        // looper delivers the outcome.
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(OverlayConstants.hideKeyAction), heard);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void grantedCaptureSavesThePngShowsItThenCloses() throws Exception {
        AppUtils.putBooleanPref(app, "PERMISSION_LOGGING", false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // API 35 has no storage write permission to ask for: consent is asked at once.
        // MEDIA_PROJECTION_REQUIRES_CALLBACK is on for targets 34+ only; Robolectric enables changes it does not know.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                // Reports every change as enabled except that one id.
                return changeId != 269849258L;
            }
        });
        ServiceController<GetScreenCaptureService> controller = Robolectric.buildService(GetScreenCaptureService.class).create().startCommand(0, 1);
        GetScreenCaptureService service = controller.get();
        GetScreenCapturePermissionActivity activity = Robolectric.buildActivity(GetScreenCapturePermissionActivity.class,
                shadowOf((Application) app).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The consent screen is started for a result with request code 1001.
        assertEquals(1001, consent.requestCode);
        // The consent carries the system's projection token; a stand-in IMediaProjection answers for it.
        Binder token = new Binder();
        // attachInterface makes the binder return the proxy for the IMediaProjection descriptor
        // locally. The proxy answers asBinder with the token, boolean calls with true, int calls
        // with 0 and everything else with null.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null), IMediaProjection.class.getName());
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        shadowOf(Looper.getMainLooper()).idle();
        // One frame drawn on the capture display's surface reaches the service's ImageReader.
        Surface surface = ReflectionHelpers.<ImageReader>getField(service, "imageReader").getSurface();
        // Locking and posting one canvas delivers exactly one frame to the reader.
        surface.unlockCanvasAndPost(surface.lockHardwareCanvas());
        // The frame is saved off the main thread, so the test polls until the service has stopped
        // itself.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isStoppedBySelf());

        Intent shown = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(ShowCaptureImageActivity.class.getName(), shown.getComponent().getClassName());
        File png = new File(shown.getStringExtra(OverlayConstants.screenCapturePathKey));
        // The path extra must name an existing file ending in .png.
        assertTrue(png.getName().endsWith(".png") && png.isFile());
        assertEquals(List.of(OverlayConstants.hideKeyAction), heard);
        controller.destroy();

        ShowCaptureImageActivity viewer = Robolectric.buildActivity(ShowCaptureImageActivity.class, shown).setup().get();
        assertTrue(((ImageView) viewer.findViewById(R.id.image_view)).getDrawable() != null);
        assertFalse(viewer.isFinishing());
        // The viewer closes itself after a delay, so the test waits for it.
        idleUntil(viewer::isFinishing);
        assertTrue(viewer.isFinishing());
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 100 ms for up to 10 s, idling the main looper after each sleep so posted
        // callbacks run. For example, a condition that becomes true after 350 ms passes the check
        // after the fourth round, at about 400 ms. On timeout it returns quietly, so callers
        // assert the condition again.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

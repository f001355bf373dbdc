package jp.garlevio.mukacho.overlaybutton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import app.intent.AppUtils;
import app.intent.OverlayConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import jp.garlevio.mukacho.overlaybutton.GetScreenCapturePermissionActivity;
import jp.garlevio.mukacho.overlaybutton.R;
import jp.garlevio.mukacho.overlaybutton.ShowCaptureImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GetScreenCaptureServiceTest {
    private final Context app = ApplicationProvider.getApplicationContext();

    @Test
    public void deniedPermissionEndsTheCaptureAndShowsTheObjectAgain() {
        AppUtils.putBooleanPref(app, "PERMISSION_LOGGING", false);
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(OverlayConstants.hideKeyAction));
        ServiceController<GetScreenCaptureService> controller = Robolectric.buildService(GetScreenCaptureService.class).create().startCommand(0, 1);
        GetScreenCaptureService service = controller.get();
        Intent next = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(GetScreenCapturePermissionActivity.class.getName(), next.getComponent().getClassName());

        GetScreenCapturePermissionActivity activity = Robolectric.buildActivity(GetScreenCapturePermissionActivity.class, next).setup().get();
        // A foreign action is ignored by the service's PermitReceiver.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(OverlayConstants.updateAction));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        activity.onRequestPermissionsResult(1002, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(OverlayConstants.hideKeyAction), heard);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void captureImageShownThenClosed() throws Exception {
        File png = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<ShowCaptureImageActivity> controller = Robolectric.buildActivity(ShowCaptureImageActivity.class,
                new Intent(app, ShowCaptureImageActivity.class).putExtra(OverlayConstants.screenCapturePathKey, png.getPath())).setup();
        ShowCaptureImageActivity activity = controller.get();
        assertTrue(((ImageView) activity.findViewById(R.id.image_view)).getDrawable() != null);
        assertFalse(activity.isFinishing());
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}

/*
 * Runs the same edge overlay as a started foreground service. onCreate creates the notification
 * channel, goes to the foreground and calls showOverlay with the app-overlay window type, because
 * onServiceConnected is not called for a plain started service. The static running flag lets other
 * screens check whether the service is up.
 */
package jp.garlevio.mukacho.overlaybutton.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import jp.garlevio.mukacho.overlaybutton.R;

/**
 * The overlay of MyAccessibilityService, started as a plain foreground service for users who do not
 * permit the accessibility service. Back, home and recents do nothing here.
 */
public class NonAccessibilityService extends MyAccessibilityService {
    private static boolean running = false;

    /**
     * The context is not used; the answer is the static flag, which onCreate sets and onDestroy
     * clears.
     */
    public static boolean isServiceRunning(Context context) {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        String channelId = "OVERLAY_SERVICE";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_thumb_up_white)
                .setContentTitle(getString(R.string.app_name))
                .build());
        // Overlays must use TYPE_APPLICATION_OVERLAY from API 26; earlier releases use TYPE_PHONE.
        showOverlay(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
    }

    @Override
    void runGlobalAction(int action) {
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}

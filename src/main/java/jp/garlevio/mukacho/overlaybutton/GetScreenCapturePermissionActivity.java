/*
 * Asks the user for screen-capture consent and hands the resulting MediaProjection to
 * GetScreenCaptureService through that service's static projection field. onCreate may first turn
 * on Crashlytics collection. It then either asks for storage permission under request 1002 or
 * opens the system capture dialog under request 1001. A 1002 answer either moves on to the capture
 * dialog or ends the screen, and a 1001 answer stores the projection only on success. The
 * permitAction broadcast tells receivers only that the flow ended, not whether consent was given.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.intent.AppUtils;
import app.intent.OverlayConstants;

import jp.garlevio.mukacho.overlaybutton.service.GetScreenCaptureService;

/**
 * Obtains screen-capture consent and, on API 23 to 32, storage permission first. Every path ends by
 * broadcasting permitAction and finishing, granted or not.
 */
public class GetScreenCapturePermissionActivity extends AppCompatActivity {

    /**
     * Assigned in requestScreenCapture and read in onActivityResult; the 1001 result can arrive
     * only after the assignment has run.
     */
    private MediaProjectionManager mediaProjectionManager;

    private void requestScreenCapture() {
        mediaProjectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);

        // The system consent dialog answers in onActivityResult under request code 1001.
        startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(),
                1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1001 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // getMediaProjection needs both the result code and the data Intent from the
                // consent screen. The projection goes into a static field, so the service reads it
                // without any Intent extra.
                GetScreenCaptureService.projection =
                        mediaProjectionManager.getMediaProjection(resultCode, data);
            } else {
                Toast.makeText(this, getString(R.string.msg_can_not_get_permission), Toast.LENGTH_SHORT).show();
            }
            // On a denial the static projection field is left as it was before the broadcast.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OverlayConstants.permitAction));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference defaults to true, so logging stays on until it is switched off.
        // ensureInstanceId runs only when logging is on.
        if (sharedPref.getBoolean("PERMISSION_LOGGING", true)) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            AppUtils.ensureInstanceId(this);
        }
        // Runtime permission requests exist only from API 23, and from API 33 the storage write
        // permission is always denied. Otherwise capture is requested directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The answer comes back in onRequestPermissionsResult under request code 1002.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            } else {
                requestScreenCapture();
            }
        } else {
            requestScreenCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored here.
        if (requestCode == 1002) {
            // An interrupted request delivers empty results; treat it as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestScreenCapture();
            } else {
                Toast.makeText(this, getString(R.string.msg_can_not_get_permission), Toast.LENGTH_SHORT).show();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OverlayConstants.permitAction));
                finish();
            }
        }
    }
}

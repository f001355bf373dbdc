/*
 * Takes one screenshot per start of the service. onStartCommand records the real display size,
 * registers a local receiver for the permit broadcast and opens the permission activity. When
 * onPermit fires with a non-null static projection, it waits briefly and mirrors the screen
 * through a virtual display into a one-image ImageReader. The first frame becomes a cropped
 * bitmap, which is saved as a PNG on external storage, scanned into the media store and opened in
 * ShowCaptureImageActivity. Every outcome ends with a hideKeyAction broadcast and stopSelf.
 */
package jp.garlevio.mukacho.overlaybutton.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.intent.OverlayConstants;

import app.intent.PermitReceiver;
import app.intent.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.garlevio.mukacho.overlaybutton.GetScreenCapturePermissionActivity;
import jp.garlevio.mukacho.overlaybutton.R;
import jp.garlevio.mukacho.overlaybutton.ShowCaptureImageActivity;

public class GetScreenCaptureService extends Service implements PermitReceiver.PermitListener {

    /**
     * 画面キャプチャに使用するMediaProjection
     */
    public static MediaProjection projection;

    /**
     * Created at the end of startCapture. It is released once the first frame arrives, and again
     * in onDestroy if it is still non-null.
     */
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private PermitReceiver captureReceiver;
    /**
     * Real pixel size of the default display from getRealSize, taken in onStartCommand. The
     * reader, the virtual display and the final crop all use it.
     */
    private int screenWidth, screenHeight;

    public GetScreenCaptureService() {
    }

    /*
     *  ====================
     *  private メソッド群
     *  ====================
     */

    private VirtualDisplay createCaptureDisplay() {
        // AUTO_MIRROR copies the default display's content onto the reader's surface. imageReader
        // must already exist, which is why startCapture calls this last.
        return projection.createVirtualDisplay("ScreenCapture",
                this.screenWidth, this.screenHeight,
                getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader.getSurface(), null, null);
    }

    private String generateTimestamp() {
        // Names are to the second, so two saves in the same second produce the same path, and
        // FileOutputStream then replaces the earlier file.
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        Date date = new Date();
        return timestamp.format(date);
    }

    /**
     *
     * @return スクリーンショットを保存するファイルのパス (例: /storage/emulated/0/VirtualKey/vk_screenshot_XXX.png)
     */
    private String createScreenshotPath() {

        // The path is built before the mount check but is only used after it passes.
        String path = Environment.getExternalStorageDirectory() + File.separator + "VirtualKey";

        // 外部ストレージがマウントされているか確認
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.msg_no_external_storage), Toast.LENGTH_SHORT).show();
            return null;
        }
        // ディレクトリ作成
        File dir = new File(path);

        // mkdir creates only the last directory level. A null return tells saveBitmap to skip
        // writing, not to fail.
        if (!dir.exists()) {
            if (!dir.mkdir()) {
                // ディレクトリの作成に失敗した場合
                Toast.makeText(this, getString(R.string.msg_can_not_create_directory), Toast.LENGTH_SHORT).show();
                return null;
            }
        }

        // 保存するファイル名は撮影日時から生成する
        String fileName = "vk_screenshot_" + generateTimestamp() + ".png";
        return path + File.separator + fileName;
    }

    @SuppressLint("WrongConstant")
    private void startCapture() {

        // The format is a PixelFormat, not an ImageFormat, hence the WrongConstant suppression.
        // maxImages is 1, so each frame must be closed before another can be acquired.
        imageReader = ImageReader.newInstance(this.screenWidth, this.screenHeight, PixelFormat.RGBA_8888, 1);
        // With a null handler, callbacks run on the looper of the thread calling startCapture.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();

                // Calculate rowPadding & captureWidth
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // The buffer's rows can be wider than the screen. For example, with a width of
                // 1080, a pixelStride of 4 and a rowStride of 4352, rowPadding is 32 bytes, so the
                // bitmap is 1088 pixels wide and copyPixelsFromBuffer reads each row with its
                // padding.
                int rowPadding = rowStride - pixelStride * GetScreenCaptureService.this.screenWidth;

                Bitmap bmp = Bitmap.createBitmap(
                        GetScreenCaptureService.this.screenWidth + rowPadding / pixelStride,
                        GetScreenCaptureService.this.screenHeight, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(buffer);
                // Only one frame is taken per start: the image, the reader, the projection and the
                // display are all shut down before the bitmap is even saved.
                image.close();
                GetScreenCaptureService.this.imageReader.close();
                GetScreenCaptureService.projection.stop();
                GetScreenCaptureService.this.virtualDisplay.release();
                // Crops off the padded columns, for example from 1088 back to 1080 wide.
                Bitmap cropBmp = Bitmap.createBitmap(bmp, 0, 0,
                        GetScreenCaptureService.this.screenWidth, GetScreenCaptureService.this.screenHeight);
                bmp.recycle();
                // saveBitmap also broadcasts hideKeyAction and stops the service, so nothing after
                // this point may rely on the service still running.
                GetScreenCaptureService.this.saveBitmap(cropBmp);
            }
        }, null);
        this.virtualDisplay = createCaptureDisplay();
    }

    private void launchPermissionActivity() {
        Intent permissionActivity = new Intent(this, GetScreenCapturePermissionActivity.class);
        permissionActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Serviceから起動するためこのフラグは必須
        startActivity(permissionActivity);
    }

    private void addImageToGallery(String filePath) {
        // The null callback means the scan finishes with no notice back to this service.
        MediaScannerConnection.scanFile(this, new String[]{filePath}, new String[]{"image/png"}, null);
    }

    /**
     * 許可通知を受け取るレシーバを未登録の場合に登録する。
     */
    private void registerCaptureReceiver() {
        // The guard keeps repeated starts from registering a second receiver. It only works
        // because unregisterCaptureReceiver sets the field back to null.
        if (captureReceiver == null) {
            captureReceiver = new PermitReceiver(this);
            IntentFilter permitFilter = new IntentFilter(OverlayConstants.permitAction);
            LocalBroadcastManager.getInstance(this).registerReceiver(captureReceiver, permitFilter);
        }
    }

    /**
     *
     * @param bmp Imageから作成した保存対象のBitmap
     */
    private void saveBitmap(Bitmap bmp) {
        // An IOException is logged and reported, then the code falls through to the same broadcast
        // and stopSelf as a successful save. A null path also reaches that tail, with the toast
        // already shown.
        try {
            String screenshotPath = createScreenshotPath();
            if (screenshotPath != null) {
                FileOutputStream fos = new FileOutputStream(screenshotPath);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                // ギャラリーにスクリーンショットを追加する
                addImageToGallery(screenshotPath);

                // 保存先を渡して、スクリーンショットを表示するためのアクティビティを呼び出す。
                Intent showCaptureImageIntent = new Intent(this, ShowCaptureImageActivity.class);
                // ShowCaptureImageActivity reads the saved file's location under
                // screenCapturePathKey.
                showCaptureImageIntent.putExtra(OverlayConstants.screenCapturePathKey, screenshotPath);
                showCaptureImageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(showCaptureImageIntent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppUtils.CrashlyticsLogger.recordException(e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OverlayConstants.hideKeyAction));
        stopSelf();
    }

    private void unregisterCaptureReceiver() {
        if (captureReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(captureReceiver);
        }
        // The field is cleared even when nothing was registered, so a later
        // registerCaptureReceiver always starts fresh.
        captureReceiver = null;
    }

    /*
     * ====================
     * PermitListener
     * ====================
     */

    /**
     * 許可通知を受け取った際に実行される。
     * この場合、MediaProjectionはstatic変数を用いた方法で扱う。
     */
    @Override
    public void onPermit() {
        // projectionがnullの場合はキャプチャせず、hideKeyActionをブロードキャストして終了する。
        if (projection == null) {
            // A null projection at this point means no capture happens. The overlay is still told
            // to hide, and the service ends just as it would after a save.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(OverlayConstants.hideKeyAction));
            stopSelf();
        }
        else {
            try {
                // This blocks the thread delivering the broadcast for shortDelayMs. An interrupt
                // cuts the wait short, but the capture still starts.
                Thread.sleep(OverlayConstants.shortDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            startCapture();
        }
    }

    /*
     *  ====================
     *  Overrideメソッド
     *  ====================
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // When PERMISSION_LOGGING has never been stored, it is read as true, so Crashlytics
        // collection is switched on and an instance id is ensured.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (sp.getBoolean("PERMISSION_LOGGING", true)) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            AppUtils.ensureInstanceId(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported. Binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        // This cleanup also runs after stopSelf from saveBitmap or onPermit. It stops and clears
        // the static projection so a later start cannot reuse it.
        if (captureReceiver != null) {
            unregisterCaptureReceiver();
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start discards any earlier projection, so a fresh one must be present by the time
        // onPermit runs.
        GetScreenCaptureService.projection = null;
        this.virtualDisplay = null;
        Point resolution = new Point();
        ((WindowManager) getSystemService(Service.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(resolution);
        // Real size means the size in the current orientation, including system bars, so the
        // capture covers the full screen.
        this.screenWidth = resolution.x;
        this.screenHeight = resolution.y;

        // The receiver is registered before the permission activity opens, so a permit broadcast
        // sent from that activity is not missed.
        registerCaptureReceiver();
        launchPermissionActivity();
        // If the process is killed, the system does not restart the service. The user has to
        // trigger a new capture.
        return START_NOT_STICKY;
    }
}

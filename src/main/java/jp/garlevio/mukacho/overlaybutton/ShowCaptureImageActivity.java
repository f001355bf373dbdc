/*
 * Shows a captured screen image whose file path comes in an intent extra, then closes itself once
 * a DelayTask of OverlayConstants.longDelayMs reports back through onCaptureTaskFinished. If the
 * extra is absent or the file does not exist, it only shows a load-error toast and no timer is
 * started.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import app.intent.OverlayConstants;

import task.DelayTask;

import java.io.File;

public class ShowCaptureImageActivity
        extends Activity
        implements DelayTask.DelayTaskListener {

    /**
     * タスク
     */
    private DelayTask captureTask;

    @Override
    public void onCaptureTaskFinished() {

        // Clearing the reference first means onDestroy, which runs after finish, does not try to
        // cancel a task that has already completed.
        captureTask = null;
        finish();
    }

    /**
     * Intentからデータを取得して、画面を構築する
     * @param savedInstanceState 状態
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コンテンツ部をセットする
        setContentView(R.layout.activity_screencapture);

        Intent intent = getIntent();
        if (intent.hasExtra(OverlayConstants.screenCapturePathKey)) {

            // 画像ファイルを読み込み、ImageViewにセットする
            String fileName = intent.getStringExtra(OverlayConstants.screenCapturePathKey);
            ImageView imageView = findViewById(R.id.image_view);
            File capturedFile = new File(fileName);
            if (capturedFile.exists()) {

                // 画像をそのまま表示し、一定時間後に終了
                imageView.setImageBitmap(BitmapFactory.decodeFile(capturedFile.getPath()));
                // Running on the thread pool lets this wait proceed alongside other AsyncTasks
                // instead of queuing behind them on the default serial executor.
                captureTask = new DelayTask(this, OverlayConstants.longDelayMs);
                captureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                Toast.makeText(this, getString(R.string.msg_load_error), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.msg_load_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 破棄された場合は、タスクをキャンセルする
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 各種タスクのキャンセルを行う
        if (captureTask != null) {

            // Cancelling stops a pending wait from later calling onCaptureTaskFinished, and so
            // finish, on an activity that is already destroyed.
            captureTask.cancel(true);
            captureTask = null;
        }
    }
}

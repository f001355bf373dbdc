/*
 * Background timer for one delayed event: doInBackground sleeps delayMs, then onPostExecute calls
 * onCaptureTaskFinished on the main thread.
 */
package task;

import android.os.AsyncTask;

import java.util.EventListener;

/**
 * Waits the given milliseconds in the background, then tells the listener unless cancelled.
 */
public class DelayTask extends AsyncTask<Void, Void, Void> {
    private final DelayTaskListener listener;
    private final long delayMs;

    public DelayTask(DelayTaskListener listener, long delayMs) {
        this.listener = listener;
        this.delayMs = delayMs;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A negative delay makes sleep throw IllegalArgumentException out of doInBackground.
            // An interrupt without cancel ends the wait early, and the listener is still called.
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            // cancel(true) interrupts the wait
        }
        return null;
    }

    /**
     * Not called for a cancelled task.
     */
    @Override
    protected void onPostExecute(Void result) {
        listener.onCaptureTaskFinished();
    }

    public interface DelayTaskListener extends EventListener {
        void onCaptureTaskFinished();
    }
}

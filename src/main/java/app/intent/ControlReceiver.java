/*
 * Receives overlay control broadcasts and turns each known action from OverlayConstants into one
 * call on the ControlListener given at construction. Other actions are ignored.
 */
package app.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.EventListener;
import java.util.Objects;

public class ControlReceiver extends BroadcastReceiver {
    private ControlListener listener;

    public ControlReceiver(ControlListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions are compared with Objects.equals, so an intent without an action matches
        // nothing. The listener is not null-checked and must be non-null.
        if (Objects.equals(intent.getAction(), OverlayConstants.updateAction)) {
            this.listener.onUpdate();
        } else if (Objects.equals(intent.getAction(), OverlayConstants.hideKeyAction)) {
            this.listener.onHideKey(false);
        } else if (Objects.equals(intent.getAction(), OverlayConstants.commandAction)) {
                // getStringExtra yields null for a missing extra, so onCommand must accept a null
                // type or null functions.
                this.listener.onCommand(intent.getStringExtra("KEY_TYPE"), intent.getStringExtra("KEY_FUNCTIONS"));
        } else if (Objects.equals(intent.getAction(), OverlayConstants.changeSwipeAreaAction)) {
            this.listener.onChangeSwipeArea();
        } else if (Objects.equals(intent.getAction(), OverlayConstants.stopAction)) {
            this.listener.onStop();
        }
    }

    public interface ControlListener extends EventListener {
        void onHideKey(boolean hideKey);

        void onChangeSwipeArea();

        void onUpdate();

        void onCommand(String commandType, String command);

        void onStop();
    }
}

/*
 * Forwards the permit broadcast to the PermitListener supplied at construction. Intents with any
 * other action, or with none, are ignored.
 */
package app.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.EventListener;
import java.util.Objects;

public class PermitReceiver extends BroadcastReceiver {
    private PermitListener listener;

    public PermitReceiver(PermitListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Objects.equals(intent.getAction(), OverlayConstants.permitAction)) {
            // The listener must be non-null, since no check is made here.
            this.listener.onPermit();
        }
    }

    public interface PermitListener extends EventListener {
        void onPermit();
    }
}

/*
 * Robolectric tests of the Tasker plug-in's FireReceiver. A setting bundle holding a version int
 * and a message is fired at the receiver directly, and the tests then look for the commandAction
 * broadcasts it sent. A message in the edit screen's format becomes one broadcast carrying
 * KEY_TYPE and KEY_FUNCTIONS. A bundle without the version, or a message naming no known key,
 * sends nothing, and the second case also shows a toast.
 */
package jp.garlevio.mukacho.overlaybutton.tasker.receiver;

import static com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING;
import static com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.intent.OverlayConstants;

import java.util.ArrayList;
import java.util.List;

import jp.garlevio.mukacho.overlaybutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FireReceiverTest {
    /**
     * These are extra keys inside the plug-in bundle; without the version int the receiver sends
     * nothing.
     */
    private static final String VERSION = "jp.garlevio.mukacho.overlaybutton.tasker.extra.INT_VERSION_CODE";
    private static final String MESSAGE = "jp.garlevio.mukacho.overlaybutton.tasker.extra.STRING_MESSAGE";

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds a bundle that always carries version 1, so only the message varies between cases.
     */
    private static Bundle bundle(String message) {
        Bundle bundle = new Bundle();
        bundle.putInt(VERSION, 1);
        bundle.putString(MESSAGE, message);
        return bundle;
    }

    // Fires through the SDK's entry point as Tasker does; returns every command sent so far.
    private List<Intent> fire(Bundle bundle) {
        // setClass names the receiver explicitly, and onReceive is then called directly rather
        // than through sendBroadcast.
        Intent intent = new Intent(ACTION_FIRE_SETTING).setClass(context, FireReceiver.class)
                .putExtra(EXTRA_BUNDLE, bundle);
        new FireReceiver().onReceive(context, intent);
        // Runs anything the receiver posted to the main looper before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> commands = new ArrayList<>();
        // getBroadcastIntents covers every broadcast since the test began, so the result is
        // cumulative across calls and filtered to commandAction only.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if (OverlayConstants.commandAction.equals(sent.getAction())) {
                commands.add(sent);
            }
        }
        return commands;
    }

    @Test
    public void validBundleBroadcastsCommand() {
        // This is the message the edit screen returns for HIDE_TEMPORARILY with 10 seconds; the
        // receiver must map the label back to the key name and put the value in KEY_FUNCTIONS.
        String message = context.getString(R.string.tasker_return_message_with_value,
                context.getString(R.string.lbl_hide_temporarily_key), "10");
        List<Intent> sent = fire(bundle(message));
        assertEquals(1, sent.size());
        assertEquals("HIDE_TEMPORARILY", sent.get(0).getStringExtra("KEY_TYPE"));
        assertEquals("10", sent.get(0).getStringExtra("KEY_FUNCTIONS"));
    }

    @Test
    public void invalidBundleOrMessageBroadcastsNothing() {
        Bundle noVersion = new Bundle();
        noVersion.putString(MESSAGE, "Run [Back]");
        // Because the results are cumulative, an empty list after both calls proves neither call
        // sent a command.
        assertTrue(fire(noVersion).isEmpty());

        // A versioned bundle whose message matches no key sends nothing and shows
        // tasker_can_not_find_task instead.
        assertTrue(fire(bundle("Run Back")).isEmpty());
        assertEquals(context.getString(R.string.tasker_can_not_find_task), ShadowToast.getTextOfLatestToast());
    }
}

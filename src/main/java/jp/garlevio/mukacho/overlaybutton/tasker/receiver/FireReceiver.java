/*
 * Runs the saved action when the host fires it. The base receiver checks the bundle with
 * TaskerBundle. The message's bracketed groups are then parsed: the first is a key label, mapped
 * to its key value through the key_list arrays, and the optional second is passed on as functions.
 * Both go out in one broadcast with the overlay command action.
 */
package jp.garlevio.mukacho.overlaybutton.tasker.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.intent.OverlayConstants;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garlevio.mukacho.overlaybutton.R;
import jp.garlevio.mukacho.overlaybutton.tasker.TaskerBundle;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public final class FireReceiver extends com.twofortyfouram.locale.sdk.client.receiver.AbstractPluginSettingReceiver {

    /**
     * @return true if the Bundle is perceived as valid.
     */
    @Override
    protected boolean isBundleValid(final Bundle bundle) {
        return TaskerBundle.isBundleValid(bundle);
    }

    @Override
    protected void firePluginSetting(final Context context, final Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction(OverlayConstants.commandAction);
        String message = TaskerBundle.getMessage(bundle);
        ArrayList<String> commands = new ArrayList<>();
        // Collect every "[...]" group of the message: key name first, then its functions.
        Matcher matcher = Pattern.compile("\\[(.+?)]").matcher(message);

        // The lazy match ends each group at the first "]". For example, "[Back] and [Home]" yields
        // "Back" and "Home".
        while (matcher.find()) {
            commands.add(matcher.group(1));
        }

        // With no group there is nothing to run, so a toast appears and nothing is broadcast.
        if (commands.size() == 0) {
            Toast.makeText(context, context.getString(R.string.tasker_can_not_find_task), Toast.LENGTH_SHORT).show();
            return;
        }

        String[] allKeyNames = context.getResources().getStringArray(R.array.key_list);
        String[] allKeyValues = context.getResources().getStringArray(R.array.key_list_values);
        String key = null;

        // Starts at 1, skipping the first entry just as the key list screen does. If no label
        // matches, key stays null and the extra is put as null.
        for (int i = 1; i < allKeyNames.length; i++) {
            if (allKeyNames[i].equals(commands.get(0))) {
                key = allKeyValues[i];
                break;
            }
        }

        intent.putExtra("KEY_TYPE", key);

        // Any groups after the second are ignored.
        if (commands.size() > 1) {
            intent.putExtra("KEY_FUNCTIONS", commands.get(1));
        }

        context.sendBroadcast(intent);
    }

    /**
     * Returning false makes the base receiver call firePluginSetting synchronously in onReceive.
     */
    @Override
    protected boolean isAsync() { return false; }
}

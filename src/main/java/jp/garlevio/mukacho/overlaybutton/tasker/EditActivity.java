/*
 * Builds the Tasker action this plug-in saves, as a message that names a key and sometimes a
 * value. Tapping a key in the list fragment stores its label in blurb. Keys that need no parameter
 * set the result and finish at once. Other keys open a dialog (app picker, custom intent list,
 * hide seconds, color choice) whose callback sets resultText and finishes. When the plug-in base
 * activity asks for the result, getResultBundle wraps resultText through TaskerBundle. blurb
 * survives recreation through the instance state, so a callback from a restored dialog still has
 * the key label.
 */
package jp.garlevio.mukacho.overlaybutton.tasker;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.intent.AppUtils;

import dialog.RadioButtonDialogFragment;
import dialog.ResolverListDialog;

import java.util.ArrayList;

import jp.garlevio.mukacho.overlaybutton.R;
import jp.garlevio.mukacho.overlaybutton.SettingsActivity;

import org.json.JSONArray;

import com.twofortyfouram.locale.sdk.client.ui.activity.AbstractAppCompatPluginActivity;

/**
 * This is the Edit Activity for the Tasker Action, which is fired to "edit" the Action's
 * settings.
 */
public final class EditActivity extends AbstractAppCompatPluginActivity implements KeyListFragment.OnKeySelectedListener, RadioButtonDialogFragment.RadioButtonDialogListener, ResolverListDialog.ResolverListener {

    /**
     * Label of the last key tapped. It fills the first placeholder of both result messages and is
     * written to and read from the instance state under "TAG_BLURB".
     */
    private String blurb = null;
    /**
     * Stays null until a key or dialog choice is made, and a null or empty value makes
     * getResultBundle return null.
     */
    private String resultText = null;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_with_fragment_container);

        // The fragment manager restores the existing list fragment on recreation, so it is added
        // only on first creation to avoid a second copy.
        if (null == icicle) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, KeyListFragment.newInstance())
                    .commit();
        } else {
            // A dialog restored with the activity still builds its result from the chosen key.
            blurb = icicle.getString("TAG_BLURB");
        }

        setTitle(getString(R.string.app_name));
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setSubtitle(getString(R.string.tasker_subtitle));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putString("TAG_BLURB", blurb);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // Up finishes without setting anything here, so the result depends only on what
            // resultText already holds.
            finish();
        } else if (R.id.menu_launch_virtual_key_app == item.getItemId()) {
            Intent activity = new Intent(this, SettingsActivity.class);
            // Opens the app's own settings screen in a new task and clears any activity above it
            // there. The base class's cancel flag is then set before finishing.
            activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activity);
            mIsCancelled = true;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onKeySelected(String text, String value) {
        // Set before any dialog opens, so every callback below formats its result with this label.
        blurb = text;

        switch (value) {
            case "OPEN_APP":
                ResolverListDialog dialog = new ResolverListDialog();
                // The dialogs cannot be dismissed, so the user has to pick an item, and each
                // handled pick finishes the activity.
                dialog.setCancelable(false);
                dialog.setTitle(getString(R.string.msg_title_app_list_dialog));
                dialog.show(getSupportFragmentManager(), "TAG_DIALOG_APP_LIST");
                break;

            case "CUSTOM_INTENT":
                // Names are read in stored order, so a dialog position maps back to the same entry
                // in onItemSelected. The "[]" default yields an empty list.
                String json = AppUtils.getStringPref(getApplicationContext(), "JSON_FOR_INTENTS", "[]");
                ArrayList<String> customIntentNames = new ArrayList<>();

                try {
                    JSONArray jsonArray = new JSONArray(json);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        customIntentNames.add(jsonArray.getJSONObject(i).getString("CUSTOM_INTENT_NAME"));
                    }
                } catch (Exception e) {
                    AppUtils.CrashlyticsLogger.recordException(e);
                }

                // When nothing is stored or the JSON fails to parse, the list is empty: a toast
                // appears and the activity stays open so another key can be picked.
                if (customIntentNames.size() > 0) {
                    String[] array = customIntentNames.toArray(new String[0]);
                    RadioButtonDialogFragment fragment = new RadioButtonDialogFragment();
                    fragment.setCancelable(false);
                    fragment.setRadioMode(false);
                    fragment.setTitleAndItems(
                            getString(R.string.msg_title_select_custom_intent_dialog),
                            array);
                    fragment.show(getSupportFragmentManager(), "TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT");
                } else {
                    Toast.makeText(this, getString(R.string.tasker_can_not_find_custom_intent), Toast.LENGTH_SHORT).show();
                }
                break;

            case "HIDE_TEMPORARILY":
                // Only the labels are shown here. onItemSelected reads the value at the same index
                // from hide_temporarily_sec_values.
                String[] secsLabels = getResources().getStringArray(R.array.hide_temporarily_sec);
                RadioButtonDialogFragment radioDialog = new RadioButtonDialogFragment();
                radioDialog.setCancelable(false);
                radioDialog.setRadioMode(false);
                radioDialog.setTitleAndItems(getString(R.string.lbl_seconds_to_keep_hidden), secsLabels);
                radioDialog.show(getSupportFragmentManager(), "TAG_DIALOG_RADIO_BUTTON_HIDE_TEMPORARILY");
                break;

            case "TOGGLE_KEEP_SCREEN_ON":
                // Index 0 is the reverse-color choice, which onItemSelected turns into true.
                String[] colorReverseChoices = {
                        getString(R.string.lbl_term_color_reverse),
                        getString(R.string.lbl_term_no_color_reverse)
                };
                RadioButtonDialogFragment dialogFragment = new RadioButtonDialogFragment();
                dialogFragment.setCancelable(false);
                dialogFragment.setRadioMode(false);
                dialogFragment.setTitleAndItems(getString(R.string.lbl_is_color_reverse), colorReverseChoices);
                dialogFragment.show(getSupportFragmentManager(), "TAG_DIALOG_RADIO_BUTTON_TOGGLE_KEEP_SCREEN_ON");
                break;

            default:
                // Keys with no parameter finish straight away with the plain message.
                setDefaultResult();
                finish();
                break;
        }
    }

    private void setDefaultResult() {
        // Result without a parameter. Only this and setResultWithValue make getResultBundle() return a bundle.
        resultText = getString(R.string.tasker_return_message, blurb);
    }

    private void setResultWithValue(String value) {
        // blurb is passed as the first format argument and value as the second.
        resultText = getString(R.string.tasker_return_message_with_value, blurb, value);
    }

    @Override
    public void onItemSelected(String tag, String label, String packageName) {
        // For example, label "Notes" and package "com.example.notes" give the value
        // "Notes, com.example.notes", which the overlay splits again.
        setResultWithValue(label + ", " + packageName);
        // The activity finishes right after the result is set, so the chosen app becomes the saved
        // value.
        finish();
    }

    /**
     * Left empty, because the app dialog is made non-cancelable in onKeySelected.
     */
    @Override
    public void onCancelled(String text) {

    }

    public void onDismissed(String text) {

    }

    @Override
    public void onItemSelected(String tag, int which) {
        switch (tag) {
            case "TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT":
                // The names are parsed again from preferences in stored order, so which picks the
                // entry at the position shown in the dialog.
                String json = AppUtils.getStringPref(getApplicationContext(), "JSON_FOR_INTENTS", "[]");
                ArrayList<String> customIntentNames = new ArrayList<>();

                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        customIntentNames.add(jsonArray.getJSONObject(i).getString("CUSTOM_INTENT_NAME"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.CrashlyticsLogger.recordException(e);
                }

                setResultWithValue(customIntentNames.get(which));
                finish();
                break;

            case "TAG_DIALOG_RADIO_BUTTON_HIDE_TEMPORARILY":
                // which indexes the values array that runs parallel to the labels shown in the
                // dialog.
                setResultWithValue(getResources().getStringArray(R.array.hide_temporarily_sec_values)[which]);
                finish();
                break;

            case "TAG_DIALOG_RADIO_BUTTON_TOGGLE_KEEP_SCREEN_ON":
                // The choice is written to preferences now and is not carried in the bundle. For
                // example, which 0 stores true and which 1 stores false, and both give the plain
                // message.
                AppUtils.putBooleanPref(this, "IS_REVERSE_COLOR_WHEN_KEEP_SCREEN_ON", which == 0);
                setDefaultResult();
                finish();
                break;

            default:
                // Unknown tags are ignored, and the activity stays open.
                break;
        }
    }

    @Override
    public void onPostCreateWithPreviousResult(Bundle previousBundle, String previousBlurb) {

    }

    @Override
    public boolean isBundleValid(final Bundle input) {
        return TaskerBundle.isBundleValid(input);
    }

    @Override
    public String getResultBlurb(final Bundle bundle) {
        return TaskerBundle.getMessage(bundle);
    }

    @Override
    public Bundle getResultBundle() {
        // A null bundle means the plug-in returns no result, for example when the user leaves
        // before choosing.
        if (TextUtils.isEmpty(resultText)) {
            return null;
        } else {
            // buildBundle asserts that the message is not empty, and the check above already
            // ensures that.
            return TaskerBundle.buildBundle(this.getApplicationContext(), resultText);
        }
    }
}

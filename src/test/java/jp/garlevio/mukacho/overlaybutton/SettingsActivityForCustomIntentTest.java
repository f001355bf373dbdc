/*
 * Drives the custom intent editor end to end. A premium settings screen is launched and its row
 * clicked, the started intent is replayed into SettingsActivityForCustomIntent, and the tests then
 * work through its list fragment, its preference form and its dialogs. The form edits
 * CUSTOM_INTENT_ preferences directly, and a back press asks whether to save. Saving writes
 * JSON_FOR_INTENTS and moves any slots that use a renamed intent. Pickers and menus are found by
 * tag in the support fragment manager, while the save, error and delete prompts come from the
 * framework manager.
 */
package jp.garlevio.mukacho.overlaybutton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Job 12, reached as a premium user reaches it: the settings' "Custom intent" row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityForCustomIntentTest {
    /**
     * Tags of the save prompt and of the long-press menu.
     */
    private static final String SAVE = "TAG_DIALOG_SAVE", MENU = "TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT";
    /**
     * Class name the CLASS picker is expected to offer for the app's own package.
     */
    private static final String RECEIVER = "jp.garlevio.mukacho.overlaybutton.tasker.receiver.FireReceiver";
    private SettingsActivityForCustomIntent activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // AsyncTask work runs at once on the calling thread, so loaders that fill pickers finish
        // within idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private void start() throws Exception {
        // SettingsActivityTest.started returns the intent the settings screen started for the
        // given class; that intent is then built into a real activity.
        SettingsActivity settings = PremiumAndAdsTest.launch().get();
        PremiumAndAdsTest.becomePremium(settings);
        PremiumAndAdsTest.click(settings, "CREATE_CUSTOM_INTENT");
        Intent intent = SettingsActivityTest.started(settings, SettingsActivityForCustomIntent.class.getName());
        activity = Robolectric.buildActivity(SettingsActivityForCustomIntent.class, intent).setup().get();
        idle();
    }

    private FragmentManager fm() {
        return activity.getSupportFragmentManager();
    }

    private ListView list() {
        return ((CustomIntentListFragment) fm().findFragmentByTag("FRAGMENT_LIST")).getListView();
    }

    /**
     * Calls the list's long-click listener directly, with no view and the position as id, then
     * idles so the menu dialog appears.
     */
    private void longClick(int position) {
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        idle();
    }

    private CustomIntentPreferenceFragment form() {
        return (CustomIntentPreferenceFragment) fm().findFragmentByTag("FRAGMENT_PREFERENCE");
    }

    /** Opens a picker field's editor and presses its list button. */
    private void pickFor(String key) {
        form().findPreference(key).performClick();
        idle();
        // The editor's text field is read by reflection; the second child of its parent is the
        // button that opens the list.
        EditText editText = ReflectionHelpers.getField(fm().findFragmentByTag("DIALOG_FRAGMENT_TAG"), "editText");
        ((ViewGroup) editText.getParent()).getChildAt(1).performClick();
        idle();
    }

    /** Types into a text field's own dialog, which offers no list, and presses OK; its value is its summary. */
    private void edit(String key, String text) {
        form().findPreference(key).performClick();
        idle();
        // A plain text field opens the standard preference dialog rather than the picker editor,
        // so no DIALOG_FRAGMENT_TAG fragment may exist.
        assertNull("no list button", fm().findFragmentByTag("DIALOG_FRAGMENT_TAG"));
        // That dialog is found under the androidx preference library's dialog tag.
        DialogFragment f = (DialogFragment) fm().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((EditText) f.getDialog().findViewById(android.R.id.edit)).setText(text);
        ((androidx.appcompat.app.AlertDialog) f.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text, form().findPreference(key).getSummary());
    }

    /** Picks row "n", or the row whose item has that label. */
    private void pick(String tag, String which) {
        DialogFragment f = (DialogFragment) fm().findFragmentByTag(tag);
        // Some dialogs use the app's single-choice layout; others keep their list in a listView
        // field.
        ListView list = f.getDialog().findViewById(R.id.singleChoiceListView);
        if (list == null) {
            list = ReflectionHelpers.getField(f, "listView");
        }
        // A single character is taken as a row number, so only rows 0 to 9 can be picked that way.
        // Anything longer is matched against each item's label field, and an unmatched label
        // leaves position at -1.
        int position = which.length() == 1 ? Integer.parseInt(which) : -1;
        for (int i = 0; position < 0 && i < list.getCount(); i++) {
            position = which.equals(ReflectionHelpers.getField(list.getItemAtPosition(i), "label")) ? i : -1;
        }
        list.performItemClick(null, position, position);
        idle();
    }

    private AlertDialog dialog(String tag) {
        // These prompts are read from the framework fragment manager.
        return (AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void backAndAnswer(int button) {
        // The toolbar's home item acts as back and opens the save prompt.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        dialog(SAVE).getButton(button).performClick();
        idle();
    }

    private String names() throws Exception {
        // Missing JSON reads as an empty array, so before anything is saved the result is "".
        JSONArray saved = new JSONArray(prefs.getString("JSON_FOR_INTENTS", "[]"));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < saved.length(); i++) {
            // Each name is followed by a space, for example "Site Copy ".
            names.append(saved.getJSONObject(i).getString("CUSTOM_INTENT_NAME")).append(' ');
        }
        return names.toString();
    }

    @Test
    public void createWithEveryPickerAndSave() throws Exception {
        start();
        // With nothing saved, row 0 is the list's only row, and it opens an empty form.
        list().performItemClick(null, 0, 0);
        idle();

        // Each picker fills its field; the app itself is the launchable app, its receiver a class.
        String[][] picks = {{"ACTION", "1"}, {"CATEGORY", "1"}, {"MIME_TYPE", "0"}, {"EXTRA_2_KEY", "0"},
                {"PACKAGE", "Overlay Button"}, {"CLASS", RECEIVER}};
        for (String[] p : picks) {
            pickFor("CUSTOM_INTENT_" + p[0]);
            pick("CUSTOM_INTENT_" + p[0], p[1]);
        }
        edit("CUSTOM_INTENT_DATA", "content://docs/7");
        edit("CUSTOM_INTENT_EXTRA_2_VALUE", "42");
        ListPreference type = form().findPreference("CUSTOM_INTENT_EXTRA_2_TYPE");
        // The extra type list offers no boolean types.
        assertArrayEquals(new CharSequence[]{"String", "int", "float", "String[]", "int[]", "float[]"}, type.getEntryValues());
        type.setValue("int");
        ListPreference target = form().findPreference("CUSTOM_INTENT_TARGET");
        target.setValue("Broadcast");
        assertEquals("int Broadcast", type.getSummary() + " " + target.getSummary());

        // Saving without a name shows the error and stays on the form.
        backAndAnswer(AlertDialog.BUTTON_POSITIVE);
        // The error dialog is tagged with the activity's simple name, and nothing has been written
        // to JSON_FOR_INTENTS.
        assertEquals(activity.getString(R.string.custom_intent_error_name_is_not_set),
                shadowOf(dialog("SettingsActivityForCustomIntent")).getMessage().toString());
        assertEquals("", names());

        edit("CUSTOM_INTENT_NAME", "Notes");
        backAndAnswer(AlertDialog.BUTTON_POSITIVE);
        // The record's fields sit in its CUSTOM_INTENT_PARAMETERS object, which repeats the name.
        JSONObject record = new JSONArray(prefs.getString("JSON_FOR_INTENTS", null)).getJSONObject(0)
                .getJSONObject("CUSTOM_INTENT_PARAMETERS");
        StringBuilder fields = new StringBuilder();
        for (String key : new String[]{"NAME", "TARGET", "ACTION", "CATEGORY", "DATA", "MIME_TYPE", "PACKAGE", "CLASS",
                "EXTRA_2_KEY", "EXTRA_2_VALUE", "EXTRA_2_TYPE"}) {
            fields.append(record.getString("CUSTOM_INTENT_" + key)).append(' ');
        }
        assertEquals("Notes Broadcast android.intent.action.SEND android.intent.category.BROWSABLE content://docs/7 text/plain "
                + activity.getPackageName() + " " + RECEIVER + " android.intent.extra.TEXT 42 int ", fields.toString());
        // One saved intent, and the list shows one row more than that here.
        assertEquals(2, list().getCount());
    }

    @Test
    public void renameExecuteCopyAndDelete() throws Exception {
        // One intent named Web, used by slot 1 and by the long-touch slot 2_2.
        prefs.edit().putString("JSON_FOR_INTENTS", "[{\"CUSTOM_INTENT_NAME\":\"Web\",\"CUSTOM_INTENT_PARAMETERS\":"
                + "{\"CUSTOM_INTENT_NAME\":\"Web\",\"CUSTOM_INTENT_ACTION\":\"android.intent.action.VIEW\","
                + "\"CUSTOM_INTENT_DATA\":\"https://example.com\"}}]")
                .putString("KEY_TYPE", "CUSTOM_INTENT").putString("CUSTOM_INTENT_1", "Web")
                .putString("KEY_TYPE_2_2", "CUSTOM_INTENT").putString("CUSTOM_INTENT_2_2", "Web").commit();
        start();

        // Renaming saves in place and moves the slots to the new name.
        list().performItemClick(null, 0, 0);
        idle();
        edit("CUSTOM_INTENT_NAME", "Site");
        backAndAnswer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Site ", names());
        // Both slots now name Site.
        assertEquals("Site Site", prefs.getString("CUSTOM_INTENT_1", null) + " " + prefs.getString("CUSTOM_INTENT_2_2", null));

        longClick(0);
        // Menu row 0 starts the intent, and its VIEW data reaches the started activity.
        pick(MENU, "0");
        assertEquals("https://example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        // A copy starts without a name; leaving without saving stores nothing.
        longClick(0);
        // Menu row 1 loads a copy into the form's preferences with the name cleared and the other
        // fields kept.
        pick(MENU, "1");
        assertEquals("", prefs.getString("CUSTOM_INTENT_NAME", null));
        assertEquals("https://example.com", prefs.getString("CUSTOM_INTENT_DATA", null));
        // The negative answer leaves without saving, so the list still holds only Site.
        backAndAnswer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Site ", names());
        longClick(0);
        pick(MENU, "1");
        edit("CUSTOM_INTENT_NAME", "Copy");
        backAndAnswer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Site Copy ", names());

        longClick(0);
        // Menu row 2 asks for confirmation. Deleting Site resets both of its slots to NOT_SET.
        pick(MENU, "2");
        dialog("TAG_DIALOG_DELETE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Copy ", names());
        assertEquals("NOT_SET NOT_SET", prefs.getString("KEY_TYPE", null) + " " + prefs.getString("KEY_TYPE_2_2", null));
        // Copy plus the one extra row.
        assertEquals(2, list().getCount());
    }
}

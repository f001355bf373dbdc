/*
 * Tests the custom intent helpers through the default preferences: validation of form fields
 * stored as CUSTOM_INTENT_ keys, removal of a named intent from JSON_FOR_INTENTS and from every
 * slot that uses it, and starting a stored intent with typed extras. Stored intents are a JSON
 * array of objects, each holding a CUSTOM_INTENT_NAME and a CUSTOM_INTENT_PARAMETERS object. Slots
 * pair a KEY_TYPE key with a CUSTOM_INTENT key of the same suffix, and started intents are read
 * back from Robolectric's shadow application.
 */
package app.intent;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.garlevio.mukacho.overlaybutton.R;

/** Job 20. */
@RunWith(RobolectricTestRunner.class)
public class CustomIntentUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Writes key/value pairs as CUSTOM_INTENT_ preferences and then validates. Values stay from
     * call to call within a test, so each call adds to the form built so far, and the array must
     * have an even length.
     */
    private String validate(boolean checkName, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            prefs.edit().putString("CUSTOM_INTENT_" + keyValues[i], keyValues[i + 1]).commit();
        }
        return CustomIntentUtils.validateCustomIntent(app, checkName);
    }

    /**
     * Joins the stored strings with spaces; a missing key shows as "null", and an empty string
     * leaves a double space.
     */
    private String values(String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            out.append(prefs.getString(key, null)).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void validateChecksInOrder() {
        // One intent named Web is already saved, so entering that name later must be refused.
        prefs.edit().putString("JSON_FOR_INTENTS", "[{\"CUSTOM_INTENT_NAME\":\"Web\"}]").commit();
        // A class without package and a half extra are set from the start: earlier checks win.
        assertEquals(app.getString(R.string.custom_intent_error_name_is_not_set),
                validate(true, "CLASS", "a.B", "EXTRA_2_KEY", "k"));
        // Each call fixes the error the previous one reported and exposes the next. First the name
        // is taken. Then, with the name check off, a required parameter is missing. After DATA the
        // class lacks a package, and after PACKAGE extra 2 has only its key, which the message
        // receives as the number 2.
        assertEquals(app.getString(R.string.custom_intent_error_name_already_exists), validate(true, "NAME", "Web"));
        assertEquals(app.getString(R.string.custom_intent_error_lack_of_necessary_parameter), validate(false));
        assertEquals(app.getString(R.string.custom_intent_error_lack_of_package), validate(false, "DATA", "tel:1"));
        assertEquals(app.getString(R.string.custom_intent_error_extra_is_insufficient, 2), validate(false, "PACKAGE", "a"));
        // With value and type given, extra 2 is complete and validation returns null.
        assertNull(validate(false, "EXTRA_2_VALUE", "v", "EXTRA_2_TYPE", "String"));
    }

    @Test
    public void removeResetsOnlyCustomIntentSlotsOfThatName() {
        // Slots 3 and 4_2 use A as a custom intent, slot 1 uses B, and slot 2 names A but has type
        // HOME.
        prefs.edit().putString("JSON_FOR_INTENTS", "[{\"CUSTOM_INTENT_NAME\":\"A\"},{\"CUSTOM_INTENT_NAME\":\"B\"}]")
                .putString("KEY_TYPE_3", "CUSTOM_INTENT").putString("CUSTOM_INTENT_3", "A")
                .putString("KEY_TYPE_4_2", "CUSTOM_INTENT").putString("CUSTOM_INTENT_4_2", "A")
                .putString("KEY_TYPE", "CUSTOM_INTENT").putString("CUSTOM_INTENT_1", "B")
                .putString("KEY_TYPE_2", "HOME").putString("CUSTOM_INTENT_2", "A").commit();
        CustomIntentUtils.removeCustomIntent(app, "A");
        // Only slots whose type is CUSTOM_INTENT and whose name is A are reset, to NOT_SET with an
        // empty name. B's slot and the HOME slot are untouched, and only B stays in the list.
        assertEquals("NOT_SET  NOT_SET  CUSTOM_INTENT B HOME A [{\"CUSTOM_INTENT_NAME\":\"B\"}]", values("KEY_TYPE_3",
                "CUSTOM_INTENT_3", "KEY_TYPE_4_2", "CUSTOM_INTENT_4_2", "KEY_TYPE", "CUSTOM_INTENT_1", "KEY_TYPE_2",
                "CUSTOM_INTENT_2", "JSON_FOR_INTENTS"));
    }

    /**
     * Saves one intent named X with a fixed action, package, data and MIME type; extras come as
     * key, value, type triples.
     */
    private void store(String target, String... extras) throws Exception {
        JSONObject parameters = new JSONObject().put("CUSTOM_INTENT_TARGET", target)
                .put("CUSTOM_INTENT_ACTION", "a.ACT").put("CUSTOM_INTENT_PACKAGE", "p")
                .put("CUSTOM_INTENT_DATA", "content://docs/7").put("CUSTOM_INTENT_MIME_TYPE", "application/pdf");
        for (int i = 0; i < extras.length; i++) {
            // Index i goes to extra i / 3 + 1, with the suffix chosen by i % 3, so i = 4 writes
            // CUSTOM_INTENT_EXTRA_2_VALUE.
            parameters.put("CUSTOM_INTENT_EXTRA_" + (i / 3 + 1) + new String[]{"_KEY", "_VALUE", "_TYPE"}[i % 3], extras[i]);
        }
        prefs.edit().putString("JSON_FOR_INTENTS", new JSONArray().put(new JSONObject()
                .put("CUSTOM_INTENT_NAME", "X").put("CUSTOM_INTENT_PARAMETERS", parameters)).toString()).commit();
    }

    @Test
    public void startSendsTypedExtrasToItsTarget() throws Exception {
        // The results show how values are parsed: "TRUE" gives true, "true,no" gives {true, false}
        // and "1.5,2" gives {1.5, 2}. "a, b" splits on the comma only, keeping the leading space
        // in " b".
        store("Activity", "i", "7", "int", "b", "TRUE", "boolean", "f", "1.5,2", "float[]",
                "z", "true,no", "boolean[]", "s", "a, b", "String[]");
        // Null means the start succeeded; an Activity target is started as an activity.
        assertNull(CustomIntentUtils.startCustomIntent(app, "X"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("a.ACT p content://docs/7 application/pdf 7 true", intent.getAction() + " " + intent.getPackage() + " "
                + intent.getDataString() + " " + intent.getType() + " "
                + intent.getIntExtra("i", 0) + " " + intent.getBooleanExtra("b", false));
        assertArrayEquals(new float[]{1.5f, 2f}, intent.getFloatArrayExtra("f"), 0f);
        assertArrayEquals(new boolean[]{true, false}, intent.getBooleanArrayExtra("z"));
        assertArrayEquals(new String[]{"a", " b"}, intent.getStringArrayExtra("s"));

        // Storing again replaces the whole list, so X now targets a service.
        store("Service", "n", "1.5", "float", "t", "x", "String");
        assertNull(CustomIntentUtils.startCustomIntent(app, "X"));
        intent = shadowOf(app).getNextStartedService();
        assertEquals("1.5 x", intent.getFloatExtra("n", 0f) + " " + intent.getStringExtra("t"));

        // A bad number is an error and nothing is sent; an unknown name sends nothing either.
        store("Broadcast", "k", "1, 2", "int[]");
        // The returned text begins with the generic error message.
        assertTrue(CustomIntentUtils.startCustomIntent(app, "X").startsWith(app.getString(R.string.msg_occur_error)));
        // An unknown name also returns null, so null alone does not prove something was sent.
        assertNull(CustomIntentUtils.startCustomIntent(app, "missing"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // A trailing comma is accepted: "1,2," gives {1, 2}.
        store("Broadcast", "k", "1,2,", "int[]");
        assertNull(CustomIntentUtils.startCustomIntent(app, "X"));
        assertArrayEquals(new int[]{1, 2}, shadowOf(app).getBroadcastIntents().get(0).getIntArrayExtra("k"));
    }
}

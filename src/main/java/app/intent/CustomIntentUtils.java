/*
 * Checks, launches, deletes and renames user-defined intents, which are saved as a JSON array
 * under the JSON_FOR_INTENTS preference, and keeps the eight key-binding slots that can point to
 * them in step. validateCustomIntent checks the draft fields, held as separate CUSTOM_INTENT_*
 * preferences, before they are saved. startCustomIntent looks up a saved entry by name, rebuilds
 * an Intent from its CUSTOM_INTENT_PARAMETERS object and sends it as an activity, service or
 * broadcast. removeCustomIntent and renameCustomIntentReference walk the same eight slot pairs, a
 * KEY_TYPE* value and a CUSTOM_INTENT_* name, so that bound slots follow a deleted or renamed
 * entry. Failures come back as localized strings, with null meaning success, rather than as thrown
 * exceptions.
 */
package app.intent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Objects;

import jp.garlevio.mukacho.overlaybutton.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields; all state lives in preferences reached through the context each method is given.
 */
public class CustomIntentUtils {

    /**
     * Returns null when the draft is valid, or else the message for the first failed rule, checked
     * in this order: a name is set, the name is unused (only when fConfirmDuplication is true),
     * one of action, data or package is set, a class has a package, and each of the five extras is
     * either complete or fully empty.
     */
    public static String validateCustomIntent(Context context, boolean fConfirmDuplication) {
        String intentName = AppUtils.getStringPref(context, "CUSTOM_INTENT_NAME", "");
        if (intentName.equals("")) {
            return context.getString(R.string.custom_intent_error_name_is_not_set);
        } else if (fConfirmDuplication) {
            // The default "[]" parses to an empty array, so with no saved intents any name counts
            // as new.
            String jsonData = AppUtils.getStringPref(context, "JSON_FOR_INTENTS", "[]");
            boolean isDuplication = false;
            try {
                JSONArray array = new JSONArray(jsonData);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // A malformed array, or an entry without CUSTOM_INTENT_NAME, throws. The catch
                    // below only records it and the scan stops, so isDuplication keeps the value
                    // it had and the field checks still run.
                    if (object.getString("CUSTOM_INTENT_NAME").equals(intentName)) {
                        isDuplication = true;
                        break;
                    }
                }
            } catch (Exception e) {
                AppUtils.CrashlyticsLogger.recordException(e);
            }

            if (isDuplication) {
                return context.getString(R.string.custom_intent_error_name_already_exists);
            }
        }

        // Category, MIME type and class are not counted here, so a draft with only those fields
        // fails this rule.
        String action = AppUtils.getStringPref(context, "CUSTOM_INTENT_ACTION", "");
        String data = AppUtils.getStringPref(context, "CUSTOM_INTENT_DATA", "");
        String pkg = AppUtils.getStringPref(context, "CUSTOM_INTENT_PACKAGE", "");

        if (action.equals("") && data.equals("") && pkg.equals("")) {
            return context.getString(R.string.custom_intent_error_lack_of_necessary_parameter);
        } else {
            String cls = AppUtils.getStringPref(context, "CUSTOM_INTENT_CLASS", "");
            // startCustomIntent uses a class only through setClassName, and only when a package is
            // also set, so this rule stops a class from being saved where it would have no effect.
            if (pkg.equals("") && !cls.equals("")) {
                return context.getString(R.string.custom_intent_error_lack_of_package);
            } else {
                String extraKey1 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_1_KEY", "");
                String extraKey2 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_2_KEY", "");
                String extraKey3 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_3_KEY", "");
                String extraKey4 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_4_KEY", "");
                String extraKey5 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_5_KEY", "");
                String extraValue1 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_1_VALUE", "");
                String extraValue2 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_2_VALUE", "");
                String extraValue3 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_3_VALUE", "");
                String extraValue4 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_4_VALUE", "");
                String extraValue5 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_5_VALUE", "");
                String extraType1 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_1_TYPE", "");
                String extraType2 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_2_TYPE", "");
                String extraType3 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_3_TYPE", "");
                String extraType4 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_4_TYPE", "");
                String extraType5 = AppUtils.getStringPref(context, "CUSTOM_INTENT_EXTRA_5_TYPE", "");

                // The first clause is true when any of key, value or type is set, and the second
                // when any is empty, so together they flag a partly filled extra. Example: key
                // "count", value "", type "int" makes both clauses true and returns the message
                // with 1. All three empty or all three set pass.
                if (((!extraKey1.equals("")) || (!extraValue1.equals("")) || (!extraType1.equals("")))
                 && ((extraKey1.equals("")) || (extraValue1.equals("")) || (extraType1.equals("")))) {
                    return context.getString(R.string.custom_intent_error_extra_is_insufficient, 1);
                } else if (((!extraKey2.equals("")) || (!extraValue2.equals("")) || (!extraType2.equals("")))
                        && ((extraKey2.equals("")) || (extraValue2.equals("")) || (extraType2.equals("")))) {
                    return context.getString(R.string.custom_intent_error_extra_is_insufficient, 2);
                } else if (((!extraKey3.equals("")) || (!extraValue3.equals("")) || (!extraType3.equals("")))
                        && ((extraKey3.equals("")) || (extraValue3.equals("")) || (extraType3.equals("")))) {
                    return context.getString(R.string.custom_intent_error_extra_is_insufficient, 3);
                } else if (((!extraKey4.equals("")) || (!extraValue4.equals("")) || (!extraType4.equals("")))
                        && ((extraKey4.equals("")) || (extraValue4.equals("")) || (extraType4.equals("")))) {
                    return context.getString(R.string.custom_intent_error_extra_is_insufficient, 4);
                } else if (((!extraKey5.equals("")) || (!extraValue5.equals("")) || (!extraType5.equals("")))
                        && ((extraKey5.equals("")) || (extraValue5.equals("")) || (extraType5.equals("")))) {
                    return context.getString(R.string.custom_intent_error_extra_is_insufficient, 5);
                } else {
                    // Reaching here means every rule passed; callers treat null as success.
                    return null;
                }
            }
        }
    }

    /**
     * Unbinds every slot that launches intentName, setting its type to NOT_SET and its name to
     * empty, then deletes the first entry with that name from the saved array. The slot resets are
     * written before the JSON step, so if parsing fails the slots stay cleared while the entry
     * stays in the list.
     */
    public static void removeCustomIntent(Context context, String intentName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The eight slot types are read once, before any write, and are compared to the
        // CUSTOM_INTENT marker below.
        String key_type_1        = pref.getString("KEY_TYPE",        "NOT_SET");
        String key_type_2        = pref.getString("KEY_TYPE_2",      "NOT_SET");
        String key_type_3        = pref.getString("KEY_TYPE_3",      "NOT_SET");
        String key_type_4        = pref.getString("KEY_TYPE_4",      "NOT_SET");
        String key_type_1_long   = pref.getString("KEY_TYPE_1_2",    "NOT_SET");
        String key_type_2_long   = pref.getString("KEY_TYPE_2_2",    "NOT_SET");
        String key_type_3_long   = pref.getString("KEY_TYPE_3_2",    "NOT_SET");
        String key_type_4_long   = pref.getString("KEY_TYPE_4_2",    "NOT_SET");

        // A slot is reset only when its type is CUSTOM_INTENT and its stored name equals
        // intentName. A slot of any other type keeps its CUSTOM_INTENT_1 value untouched.
        // Objects.equals also copes with a null intentName.
        if (Objects.equals(key_type_1, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_1", ""), intentName)) {
            // set default key type
            AppUtils.putStringPref(context, "KEY_TYPE", "NOT_SET");
            AppUtils.putStringPref(context, "CUSTOM_INTENT_1", "");
        }
        if (Objects.equals(key_type_2, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_2", ""), intentName)) {
            // set default key type
            AppUtils.putStringPref(context, "KEY_TYPE_2", "NOT_SET");
            AppUtils.putStringPref(context, "CUSTOM_INTENT_2", "");
        }
        if (Objects.equals(key_type_3, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_3", ""), intentName)) {
            // set default key type
            AppUtils.putStringPref(context, "KEY_TYPE_3", "NOT_SET");
            AppUtils.putStringPref(context, "CUSTOM_INTENT_3", "");
        }

        if (Objects.equals(key_type_4, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_4", ""), intentName)) {
            // set default key type
            AppUtils.putStringPref(context, "KEY_TYPE_4", "NOT_SET");
            AppUtils.putStringPref(context, "CUSTOM_INTENT_4", "");
        }

        // The same rule applies to the four *_2 slots, which have their own type and name keys.
        if (Objects.equals(key_type_1_long, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_1_2", ""), intentName)) {
            // set default key type
            AppUtils.putStringPref(context, "KEY_TYPE_1_2", "NOT_SET");
            AppUtils.putStringPref(context, "CUSTOM_INTENT_1_2", "");
        }

        if (Objects.equals(key_type_2_long, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_2_2", ""), intentName)) {
            AppUtils.putStringPref(context, "KEY_TYPE_2_2", "NOT_SET");
            AppUtils.putStringPref(context, "CUSTOM_INTENT_2_2", "");
        }

        if (Objects.equals(key_type_3_long, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_3_2", ""), intentName)) {
            AppUtils.putStringPref(context, "KEY_TYPE_3_2", "NOT_SET");
            AppUtils.putStringPref(context, "CUSTOM_INTENT_3_2", "");
        }

        if (Objects.equals(key_type_4_long, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_4_2", ""), intentName)) {
            AppUtils.putStringPref(context, "KEY_TYPE_4_2", "NOT_SET");
            AppUtils.putStringPref(context, "CUSTOM_INTENT_4_2", "");
        }

        // This step reads the array through the same default preferences that the slot checks
        // used.
        String jsonData = pref.getString("JSON_FOR_INTENTS", "[]");
        try {
            JSONArray array = new JSONArray(jsonData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String name = object.getString("CUSTOM_INTENT_NAME");
                if (name.equals(intentName)) {
                    // JSONArray.remove shifts later entries down one index. The break means only
                    // the first match is removed; without it, the loop would skip the element that
                    // moved into index i.
                    array.remove(i);
                    break;
                }
            }

            // The array is written back whether or not a match was found.
            AppUtils.putStringPref(context, "JSON_FOR_INTENTS", array.toString());
        } catch (Exception e) {
            // The toast shows the exception text after the generic error message, and the
            // exception is also recorded.
            Toast.makeText(context, context.getString(R.string.msg_occur_error) + ": " + e, Toast.LENGTH_SHORT).show();
            AppUtils.CrashlyticsLogger.recordException(e);
        }
    }

    /**
     * Returns null after sending, and also when no entry has this name. Returns the error message
     * plus the exception text when parsing, extra conversion or the send throws, for example a
     * NumberFormatException from putTypedExtra or an ActivityNotFoundException from startActivity.
     */
    public static String startCustomIntent(Context context, String intentName) {
        String jsonData = AppUtils.getStringPref(context, "JSON_FOR_INTENTS", "[]");
        try {
            JSONArray array = new JSONArray(jsonData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String name = object.getString("CUSTOM_INTENT_NAME");
                // The loop does not stop after a match, so every saved entry with this name is
                // built and sent in array order.
                if (name.equals(intentName)) {
                    Intent intent = new Intent();
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is
                    // not an Activity. It is set for all three targets.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Throws when the entry has no parameters object, which ends up as an error
                    // message in the catch.
                    JSONObject customParam = object.getJSONObject("CUSTOM_INTENT_PARAMETERS");

                    // For each field, a missing key and an empty string both leave the intent
                    // unchanged, and the same pattern repeats for every parameter below.
                    String action = "";
                    if (customParam.has("CUSTOM_INTENT_ACTION")) {
                        action = customParam.getString("CUSTOM_INTENT_ACTION");
                    }
                    if (!action.equals("")) {
                        intent.setAction(action);
                    }

                    String category = "";
                    if (customParam.has("CUSTOM_INTENT_CATEGORY")) {
                        category = customParam.getString("CUSTOM_INTENT_CATEGORY");
                    }
                    if (!category.equals("")) {
                        intent.addCategory(category);
                    }

                    String type = "";
                    if (customParam.has("CUSTOM_INTENT_MIME_TYPE")) {
                        type = customParam.getString("CUSTOM_INTENT_MIME_TYPE");
                    }
                    if (!type.equals("")) {
                        // On Android, setType clears any data and setData clears any type, which
                        // is why the data step below passes the type back in.
                        intent.setType(type);
                    }

                    String dataString = "";
                    if (customParam.has("CUSTOM_INTENT_DATA")) {
                        dataString = customParam.getString("CUSTOM_INTENT_DATA");
                    }
                    if (!dataString.equals("")) {
                        // Passing intent.getType() keeps the MIME type set above. When no type was
                        // given, getType() is null, so only the URI is set.
                        intent.setDataAndType(Uri.parse(dataString), intent.getType());
                    }

                    String pkg = "";
                    if (customParam.has("CUSTOM_INTENT_PACKAGE")) {
                        pkg = customParam.getString("CUSTOM_INTENT_PACKAGE");
                    }
                    String cls = "";
                    if (customParam.has("CUSTOM_INTENT_CLASS")) {
                        cls = customParam.getString("CUSTOM_INTENT_CLASS");
                    }
                    // A package with a class targets one exact component. A package alone only
                    // limits resolution to that app. A class without a package is ignored.
                    if (!pkg.equals("") && !cls.equals("")) {
                        intent.setClassName(pkg, cls);
                    } else if (!pkg.equals("")) {
                        intent.setPackage(pkg);
                    }

                    String extra1Key = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_1_KEY")) {
                        extra1Key = customParam.getString("CUSTOM_INTENT_EXTRA_1_KEY");
                    }
                    String extra1Value = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_1_VALUE")) {
                        extra1Value = customParam.getString("CUSTOM_INTENT_EXTRA_1_VALUE");
                    }
                    String extra1Type = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_1_TYPE")) {
                        extra1Type = customParam.getString("CUSTOM_INTENT_EXTRA_1_TYPE");
                    }
                    // putTypedExtra adds nothing unless key, value and type are all non-empty, so
                    // missing extras cost nothing.
                    putTypedExtra(intent, extra1Key, extra1Value, extra1Type);

                    String extra2Key = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_2_KEY")) {
                        extra2Key = customParam.getString("CUSTOM_INTENT_EXTRA_2_KEY");
                    }
                    String extra2Value = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_2_VALUE")) {
                        extra2Value = customParam.getString("CUSTOM_INTENT_EXTRA_2_VALUE");
                    }
                    String extra2Type = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_2_TYPE")) {
                        extra2Type = customParam.getString("CUSTOM_INTENT_EXTRA_2_TYPE");
                    }
                    putTypedExtra(intent, extra2Key, extra2Value, extra2Type);

                    String extra3Key = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_3_KEY")) {
                        extra3Key = customParam.getString("CUSTOM_INTENT_EXTRA_3_KEY");
                    }
                    String extra3Value = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_3_VALUE")) {
                        extra3Value = customParam.getString("CUSTOM_INTENT_EXTRA_3_VALUE");
                    }
                    String extra3Type = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_3_TYPE")) {
                        extra3Type = customParam.getString("CUSTOM_INTENT_EXTRA_3_TYPE");
                    }
                    putTypedExtra(intent, extra3Key, extra3Value, extra3Type);

                    String extra4Key = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_4_KEY")) {
                        extra4Key = customParam.getString("CUSTOM_INTENT_EXTRA_4_KEY");
                    }
                    String extra4Value = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_4_VALUE")) {
                        extra4Value = customParam.getString("CUSTOM_INTENT_EXTRA_4_VALUE");
                    }
                    String extra4Type = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_4_TYPE")) {
                        extra4Type = customParam.getString("CUSTOM_INTENT_EXTRA_4_TYPE");
                    }
                    putTypedExtra(intent, extra4Key, extra4Value, extra4Type);

                    String extra5Key = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_5_KEY")) {
                        extra5Key = customParam.getString("CUSTOM_INTENT_EXTRA_5_KEY");
                    }
                    String extra5Value = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_5_VALUE")) {
                        extra5Value = customParam.getString("CUSTOM_INTENT_EXTRA_5_VALUE");
                    }
                    String extra5Type = "";
                    if (customParam.has("CUSTOM_INTENT_EXTRA_5_TYPE")) {
                        extra5Type = customParam.getString("CUSTOM_INTENT_EXTRA_5_TYPE");
                    }
                    putTypedExtra(intent, extra5Key, extra5Value, extra5Type);

                    // Any target other than the three cases below matches no branch. Nothing is
                    // sent, yet null is still returned.
                    String target = "Activity";
                    if (customParam.has("CUSTOM_INTENT_TARGET")) {
                        target = customParam.getString("CUSTOM_INTENT_TARGET");
                    }

                    switch(target) {
                        case "Activity":
                            context.startActivity(intent);
                            break;
                        case "Service":
                            context.startService(intent);
                            break;
                        case "Broadcast":
                            context.sendBroadcast(intent);
                            break;
                    }
                }
            }
            // Null here covers both a successful send and a name that matched no entry.
            return null;
        } catch (Exception e) {
            AppUtils.CrashlyticsLogger.recordException(e);
            // The catch covers JSON errors, parse errors in extras and exceptions thrown by the
            // send itself.
            return context.getString(R.string.msg_occur_error) + " " + e;
        }
    }

    /**
     * Converts the text value to the type named by extraType and stores it under extraKey. Parse
     * errors are not caught here and reach the catch in startCustomIntent. An unrecognised type
     * falls through to a plain string.
     */
    private static void putTypedExtra(Intent intent, String extraKey, String extraValue, String extraType) {
        if (!extraKey.equals("") && !extraValue.equals("") && !extraType.equals("")) {
            switch(extraType) {
                case "int":
                    // A value such as "12" becomes the int 12. Text like " 12" or "1.5" throws
                    // NumberFormatException.
                    intent.putExtra(extraKey, Integer.parseInt(extraValue));
                    break;
                case "float":
                    intent.putExtra(extraKey, Float.parseFloat(extraValue));
                    break;
                case "boolean":
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, such as "yes" or "1", gives false.
                    intent.putExtra(extraKey, Boolean.valueOf(extraValue));
                    break;
                case "int[]": {
                    // String.split drops trailing empty pieces, so "1,2," gives {1, 2}. A leading
                    // or inner empty piece, as in ",1" or "1,,2", reaches parseInt as "" and
                    // throws. Spaces are not trimmed, so "1, 2" also throws.
                    String[] num_str = extraValue.split(",");
                    int[] arr = new int[num_str.length];
                    for (int l = 0; l < num_str.length; l++) {
                        arr[l] = Integer.parseInt(num_str[l]);
                    }
                    intent.putExtra(extraKey, arr);
                    break;
                }
                case "float[]": {
                    String[] num_str = extraValue.split(",");
                    float[] arr = new float[num_str.length];
                    // Element parsing follows the same rules as the int[] case, so "0.5,2" gives
                    // {0.5f, 2.0f}.
                    for (int l = 0; l < num_str.length; l++) {
                        arr[l] = Float.parseFloat(num_str[l]);
                    }
                    intent.putExtra(extraKey, arr);
                    break;
                }
                case "boolean[]": {
                    String[] num_str = extraValue.split(",");
                    boolean[] arr = new boolean[num_str.length];
                    for (int l = 0; l < num_str.length; l++) {
                        // Boolean.parseBoolean never throws: "true,no,TRUE" gives {true, false,
                        // true}.
                        arr[l] = Boolean.parseBoolean(num_str[l]);
                    }
                    intent.putExtra(extraKey, arr);
                    break;
                }
                case "String[]":
                    // Pieces are not trimmed, so "a, b" gives "a" and " b", with the leading space
                    // kept.
                    intent.putExtra(extraKey, extraValue.split(","));
                    break;
                case "String":
                default:
                    // any other type is passed as a plain string
                    intent.putExtra(extraKey, extraValue);
                    break;
            }
        }
    }

    /**
     * Points every slot bound to oldName at newName. Only the CUSTOM_INTENT_* name keys change.
     * The slot types and the CUSTOM_INTENT_NAME inside JSON_FOR_INTENTS are left as they are.
     */
    public static void renameCustomIntentReference(Context context, String oldName, String newName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // The types are read once before any write, the same way removeCustomIntent reads them.
        String key_type_1        = pref.getString("KEY_TYPE",        "NOT_SET");
        String key_type_2        = pref.getString("KEY_TYPE_2",      "NOT_SET");
        String key_type_3        = pref.getString("KEY_TYPE_3",      "NOT_SET");
        String key_type_4        = pref.getString("KEY_TYPE_4",      "NOT_SET");
        String key_type_1_long   = pref.getString("KEY_TYPE_1_2",    "NOT_SET");
        String key_type_2_long   = pref.getString("KEY_TYPE_2_2",    "NOT_SET");
        String key_type_3_long   = pref.getString("KEY_TYPE_3_2",    "NOT_SET");
        String key_type_4_long   = pref.getString("KEY_TYPE_4_2",    "NOT_SET");

        // The same match rule as removal applies: the type must be CUSTOM_INTENT and the stored
        // name must equal oldName. The type stays CUSTOM_INTENT, so the slot now launches newName.
        if (Objects.equals(key_type_1, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_1", ""), oldName)) {
            AppUtils.putStringPref(context, "CUSTOM_INTENT_1", newName);
        }
        if (Objects.equals(key_type_2, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_2", ""), oldName)) {
            AppUtils.putStringPref(context, "CUSTOM_INTENT_2", newName);
        }
        if (Objects.equals(key_type_3, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_3", ""), oldName)) {
            AppUtils.putStringPref(context, "CUSTOM_INTENT_3", newName);
        }

        if (Objects.equals(key_type_4, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_4", ""), oldName)) {
            AppUtils.putStringPref(context, "CUSTOM_INTENT_4", newName);
        }

        // The *_2 slots are renamed by the same rule, each through its own name key.
        if (Objects.equals(key_type_1_long, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_1_2", ""), oldName)) {
            AppUtils.putStringPref(context, "CUSTOM_INTENT_1_2", newName);
        }

        if (Objects.equals(key_type_2_long, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_2_2", ""), oldName)) {
            AppUtils.putStringPref(context, "CUSTOM_INTENT_2_2", newName);
        }

        if (Objects.equals(key_type_3_long, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_3_2", ""), oldName)) {
            AppUtils.putStringPref(context, "CUSTOM_INTENT_3_2", newName);
        }

        if (Objects.equals(key_type_4_long, "CUSTOM_INTENT")
                && Objects.equals(pref.getString("CUSTOM_INTENT_4_2", ""), oldName)) {
            AppUtils.putStringPref(context, "CUSTOM_INTENT_4_2", newName);
        }
    }
}

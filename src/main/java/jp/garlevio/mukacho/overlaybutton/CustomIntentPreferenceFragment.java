/*
 * Edits one custom intent's settings from the preferences_custom_intent resource, opening at the
 * given root key. For each of five extras, it keeps a type choice list whose options come from the
 * matching value text. onCreatePreferences builds those lists from stored values without touching
 * the chosen type. The shared-preference listener, registered only between onResume and onPause,
 * rebuilds one list and clears its choice whenever that extra's value changes. The host must
 * implement OnCustomIntentChangeListener and is told of every preference change, and custom
 * edit-text preferences open their own dialog, one at a time.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.intent.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.garlevio.mukacho.overlaybutton.util.EditTextWithButtonDialogFragment;
import jp.garlevio.mukacho.overlaybutton.util.EditTextWithButtonDialogPreference;

public class CustomIntentPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Set in onAttach and cleared in onDetach. The change listener calls it without a null check;
     * it is registered only while resumed, which falls between those two calls.
     */
    private OnCustomIntentChangeListener        listener;
    /**
     * Type choice lists for extras 1 to 5, found in onCreatePreferences and refilled by
     * setupTypePreference.
     */
    private ListPreference                      extra1TypePreference;
    private ListPreference                      extra2TypePreference;
    private ListPreference                      extra3TypePreference;
    private ListPreference                      extra4TypePreference;
    private ListPreference                      extra5TypePreference;

    /**
     * Package-private factory. ARG_PREFERENCE_ROOT makes the screen start at the preference with
     * key rootKey instead of the resource's top screen.
     */
    static CustomIntentPreferenceFragment newInstance(String rootKey) {

        // このFragmentのインスタンスを生成
        CustomIntentPreferenceFragment fragment = new CustomIntentPreferenceFragment();

        // Bundleにデータを保存
        Bundle args = new Bundle();
        // The screen opens at rootKey.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);

        // フラグメントにデータを渡す
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Every key change notifies the host, with true only for CUSTOM_INTENT_NAME. Registration
     * follows onResume and onPause below.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if (key.equals("CUSTOM_INTENT_NAME"))
                        listener.onCustomIntentNameChanged(true);
                    else
                        listener.onCustomIntentNameChanged(false);

                    // Only the five value keys trigger a rebuild. Writes to a type key, including
                    // the clears made inside setupTypePreference, come back through this listener,
                    // notify the host with false and match no case.
                    switch (key) {
                        case "CUSTOM_INTENT_EXTRA_1_VALUE":
                            setupTypePreference(extra1TypePreference, "CUSTOM_INTENT_EXTRA_1_TYPE", sharedPreferences.getString("CUSTOM_INTENT_EXTRA_1_VALUE", ""), true);
                            break;
                        case "CUSTOM_INTENT_EXTRA_2_VALUE":
                            setupTypePreference(extra2TypePreference, "CUSTOM_INTENT_EXTRA_2_TYPE", sharedPreferences.getString("CUSTOM_INTENT_EXTRA_2_VALUE", ""), true);
                            break;
                        case "CUSTOM_INTENT_EXTRA_3_VALUE":
                            setupTypePreference(extra3TypePreference, "CUSTOM_INTENT_EXTRA_3_TYPE", sharedPreferences.getString("CUSTOM_INTENT_EXTRA_3_VALUE", ""), true);
                            break;
                        case "CUSTOM_INTENT_EXTRA_4_VALUE":
                            setupTypePreference(extra4TypePreference, "CUSTOM_INTENT_EXTRA_4_TYPE", sharedPreferences.getString("CUSTOM_INTENT_EXTRA_4_VALUE", ""), true);
                            break;
                        case "CUSTOM_INTENT_EXTRA_5_VALUE":
                            setupTypePreference(extra5TypePreference, "CUSTOM_INTENT_EXTRA_5_TYPE", sharedPreferences.getString("CUSTOM_INTENT_EXTRA_5_VALUE", ""), true);
                            break;
                    }
                }
            };

    // 値から解釈できる型を選択肢として設定する
    private void setupTypePreference(
            ListPreference preference,
            String key,
            String value,
            boolean isReSetup
    ) {
        // isReSetup clears the current type so that a type picked for the old value is not left
        // selected after the value changes.
        if(isReSetup)
            preference.setValue("");

        // valueが空欄のときは型の入力選択ができないようにする
        if (!Objects.equals(value, "")) {
            // The list always starts with String and, for non-empty text, always includes
            // String[]; scalar checks run on the whole text, then array checks on its
            // comma-separated parts. For example, "3" gives String, int, float, String[], int[],
            // float[]; "1,2" gives String, String[], int[], float[]; "true" gives String, boolean,
            // String[], boolean[].
            List<String> types = new ArrayList<>();
            types.add("String");
            try {
                Integer.parseInt(value);
                types.add("int");
            } catch (Exception ignored) { }

            try {
                Float.parseFloat(value);
                types.add("float");
            } catch (Exception ignored) { }

            if (value.toUpperCase().equals("TRUE") || value.toUpperCase().equals("FALSE"))
                types.add("boolean");

            types.add("String[]");
            // split drops trailing empty parts, so "1,2," is checked as the two parts 1 and 2.
            // Float.parseFloat ignores surrounding spaces but Integer.parseInt does not, so "1, 2"
            // offers float[] but not int[].
            String[] valueArray = value.split(",");
            try {
                for (String item : valueArray)
                    Integer.parseInt(item);
                types.add("int[]");
            } catch (Exception ignored) {
            }

            try {
                for (String item : valueArray)
                    Float.parseFloat(item);
                types.add("float[]");
            } catch (Exception ignored) {
            }

            // One part that is neither TRUE nor FALSE, in any letter case, rules out boolean[].
            boolean isBoolValue = true;
            for (String item : valueArray) {
                if (!item.toUpperCase().equals("TRUE") && !item.toUpperCase().equals("FALSE"))
                    isBoolValue = false;
            }
            if (isBoolValue)
                types.add("boolean[]");

            // Entries and entry values are the same list, so the stored type is exactly the shown
            // label, such as int[].
            preference.setEntries(types.toArray(new String[0]));
            preference.setEntryValues(types.toArray(new String[0]));
            preference.setEnabled(true);
        }
        else {
            // An empty value disables the type list and blanks its stored type, so an extra with
            // no value keeps no type.
            preference.setEnabled(false);
            AppUtils.putStringPref(getContext(), key, "");
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.preferences_custom_intent);

        Context context = getContext();
        Objects.requireNonNull(context);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        extra1TypePreference = findPreference("CUSTOM_INTENT_EXTRA_1_TYPE");
        extra2TypePreference = findPreference("CUSTOM_INTENT_EXTRA_2_TYPE");
        extra3TypePreference = findPreference("CUSTOM_INTENT_EXTRA_3_TYPE");
        extra4TypePreference = findPreference("CUSTOM_INTENT_EXTRA_4_TYPE");
        extra5TypePreference = findPreference("CUSTOM_INTENT_EXTRA_5_TYPE");
        // isReSetup is false here, so types chosen earlier survive opening the screen. A value
        // missing from preferences reads as empty and disables its list.
        setupTypePreference(extra1TypePreference, "CUSTOM_INTENT_EXTRA_1_TYPE", sharedPref.getString("CUSTOM_INTENT_EXTRA_1_VALUE", ""), false);
        setupTypePreference(extra2TypePreference, "CUSTOM_INTENT_EXTRA_2_TYPE", sharedPref.getString("CUSTOM_INTENT_EXTRA_2_VALUE", ""), false);
        setupTypePreference(extra3TypePreference, "CUSTOM_INTENT_EXTRA_3_TYPE", sharedPref.getString("CUSTOM_INTENT_EXTRA_3_VALUE", ""), false);
        setupTypePreference(extra4TypePreference, "CUSTOM_INTENT_EXTRA_4_TYPE", sharedPref.getString("CUSTOM_INTENT_EXTRA_4_VALUE", ""), false);
        setupTypePreference(extra5TypePreference, "CUSTOM_INTENT_EXTRA_5_TYPE", sharedPref.getString("CUSTOM_INTENT_EXTRA_5_VALUE", ""), false);
    }

    /**
     * Package-private entry point for putting a value into one of the custom edit-text
     * preferences, found by its key in the loaded screen.
     */
    void setEditTextPreferenceValue(String key, String value) {
        EditTextWithButtonDialogPreference preference = findPreference(key);
        preference.setValue(value);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // 親アクティビティからの通信（リスナー）として使えるようにする
        if (context instanceof OnCustomIntentChangeListener) {
            // コンテキストをリスナーとして保持する
            listener = (OnCustomIntentChangeListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCustomIntentChangeListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped here because the host reference must not outlive the attachment.
        listener = null;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        // すでにダイアログが開かれている場合は何もしない
        if (getParentFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_TAG") != null) return;

        // ダイアログを開く
        EditTextWithButtonDialogFragment f = null;
        if (preference instanceof EditTextWithButtonDialogPreference) {
            f = EditTextWithButtonDialogFragment.newInstance(preference.getKey());
        }
        // Only EditTextWithButtonDialogPreference gets the custom dialog, with this fragment as
        // its target so the dialog can reach it through getTargetFragment. Any other preference
        // type falls back to the default dialog handling.
        if (f != null) {
            f.setTargetFragment(this,0);
            f.show(getParentFragmentManager(), "DIALOG_FRAGMENT_TAG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering on pause pairs with registering in onResume. Changes made while paused do
        // not rebuild type lists or notify the host.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnCustomIntentChangeListener {
        void onCustomIntentNameChanged(boolean isNameChanged);

    }



}

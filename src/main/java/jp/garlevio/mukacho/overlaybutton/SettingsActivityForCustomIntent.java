/*
 * Lets the user browse, edit, copy, run and delete saved custom intents by swapping a list
 * fragment and a preference fragment in one container. Editing goes through the default
 * SharedPreferences. storeParametersToPreferences unpacks the chosen entry's JSON parameters into
 * per-field CUSTOM_INTENT_* keys, which the preference fragment edits. saveCustomIntent then packs
 * those keys back into one JSON object inside the JSON_FOR_INTENTS array, finding the entry by
 * currentName. Dialogs report back by tag through onItemSelected, onConfirmed and onCancelled, and
 * currentFragment, currentName, currentParameters and the two change flags carry state between
 * these callbacks and across recreation.
 */
package jp.garlevio.mukacho.overlaybutton;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import dialog.AppListDialog;
import dialog.ConfirmDialogFragment;
import dialog.MessageDialogFragment;
import dialog.RadioButtonDialogFragment;
import dialog.ResolverListDialog;

import app.intent.AppUtils;
import app.intent.CustomIntentUtils;

import jp.garlevio.mukacho.overlaybutton.util.ValueDialog;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 設定処理を行うActivity（Intent追加/編集用）
 */
public class SettingsActivityForCustomIntent
        extends AppCompatActivity
        implements ValueDialog.ValueDialogListener, CustomIntentPreferenceFragment.OnCustomIntentChangeListener,
        CustomIntentListFragment.OnIntentSelectedListener, ConfirmDialogFragment.ConfirmDialogListener,
        RadioButtonDialogFragment.RadioButtonDialogListener, ResolverListDialog.ResolverListener,
        AppListDialog.AppListListener {

    /**
     * ダイアログのTag（保存確認用）
     */
    private final static String TAG_DIALOG_SAVE = "TAG_DIALOG_SAVE";

    /**
     * ダイアログのTag（ロングタップメニュー用）
     */
    private final static String TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT
            = "TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT";

    /**
     * ダイアログのTag（削除用）
     */
    private final static String TAG_DIALOG_DELETE = "TAG_DIALOG_DELETE";

    /**
     * ダイアログのTag（ユーザー補助設定表示用）
     */
    private final static String TAG_DIALOG_FINISH = "TAG_DIALOG_FINISH";

    /**
     * 設定変更を保存確認フラグ
     */
    private boolean isPreferenceChanged = false;

    /**
     * Intent名変更フラグ
     */
    private boolean isIntentNameChanged = false;

    /**
     * ロングタップメニュー項目
     */
    private String[] longClickItems;

    /**
     * 表示しているFragmentのTag
     */
    private String currentFragment;

    /**
     * 現在設定中のIntent名
     */
    private String currentName;

    /**
     * 現在設定中のIntentパラメーター
     */
    private String currentParameters;

    /**
     * IntentをPreferenceに展開する（一時保存の意味）
     */
    private void storeParametersToPreferences() {

        // The CUSTOM_INTENT_* keys written here act as a scratch copy of the intent being edited.
        // saveCustomIntent reads them back from this same default store, after the preference
        // fragment has changed them.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Every field falls back to "" when absent, except the target, which defaults to
        // "Activity". The name is also forced to "" whenever currentName is "", which is how the
        // copy action in showPreferenceFragment reuses an entry's parameters under a blank name.
        try {

            // currentParameters must hold JSON text, set by onIntentClick or onIntentLongClick. If
            // parsing or any getString throws, the catch below is reached before apply, so none of
            // the puts take effect and the scratch keys keep the values of the previous edit.
            JSONObject parameters = new JSONObject(currentParameters);

            // Intent名
            editor.putString("CUSTOM_INTENT_NAME",
                    currentName.equals("")
                            || !parameters.has("CUSTOM_INTENT_NAME")
                            ? "" : parameters.getString("CUSTOM_INTENT_NAME"));

            // ターゲット種別
            editor.putString("CUSTOM_INTENT_TARGET",
                    parameters.has("CUSTOM_INTENT_TARGET")
                            ? parameters.getString("CUSTOM_INTENT_TARGET")
                            : "Activity");

            // アクション
            editor.putString("CUSTOM_INTENT_ACTION",
                    parameters.has("CUSTOM_INTENT_ACTION")
                            ? parameters.getString("CUSTOM_INTENT_ACTION") : "");

            // カテゴリ
            editor.putString("CUSTOM_INTENT_CATEGORY",
                    parameters.has("CUSTOM_INTENT_CATEGORY")
                            ? parameters.getString("CUSTOM_INTENT_CATEGORY")
                            : "");

            // MIMEタイプ
            editor.putString("CUSTOM_INTENT_MIME_TYPE",
                    parameters.has("CUSTOM_INTENT_MIME_TYPE")
                            ? parameters.getString("CUSTOM_INTENT_MIME_TYPE")
                            : "");

            // データ
            editor.putString("CUSTOM_INTENT_DATA",
                    parameters.has("CUSTOM_INTENT_DATA")
                            ? parameters.getString("CUSTOM_INTENT_DATA") : "");

            // パッケージ
            editor.putString("CUSTOM_INTENT_PACKAGE",
                    parameters.has("CUSTOM_INTENT_PACKAGE")
                            ? parameters.getString("CUSTOM_INTENT_PACKAGE")
                            : "");

            // クラス
            editor.putString("CUSTOM_INTENT_CLASS",
                    parameters.has("CUSTOM_INTENT_CLASS")
                            ? parameters.getString("CUSTOM_INTENT_CLASS") : "");

            // 追加データのKEY
            editor.putString("CUSTOM_INTENT_EXTRA_1_KEY",
                    parameters.has("CUSTOM_INTENT_EXTRA_1_KEY")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_1_KEY")
                            : "");
            // There are exactly five extra slots, numbered 1 to 5. The same numbering appears in
            // saveCustomIntent and in the extra-key cases of onItemSelected.
            editor.putString("CUSTOM_INTENT_EXTRA_2_KEY",
                    parameters.has("CUSTOM_INTENT_EXTRA_2_KEY")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_2_KEY")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_3_KEY",
                    parameters.has("CUSTOM_INTENT_EXTRA_3_KEY")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_3_KEY")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_4_KEY",
                    parameters.has("CUSTOM_INTENT_EXTRA_4_KEY")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_4_KEY")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_5_KEY",
                    parameters.has("CUSTOM_INTENT_EXTRA_5_KEY")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_5_KEY")
                            : "");

            // 追加データの値
            editor.putString("CUSTOM_INTENT_EXTRA_1_VALUE",
                    parameters.has("CUSTOM_INTENT_EXTRA_1_VALUE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_1_VALUE")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_2_VALUE",
                    parameters.has("CUSTOM_INTENT_EXTRA_2_VALUE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_2_VALUE")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_3_VALUE",
                    parameters.has("CUSTOM_INTENT_EXTRA_3_VALUE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_3_VALUE")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_4_VALUE",
                    parameters.has("CUSTOM_INTENT_EXTRA_4_VALUE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_4_VALUE")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_5_VALUE",
                    parameters.has("CUSTOM_INTENT_EXTRA_5_VALUE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_5_VALUE")
                            : "");

            // 追加データの値タイプ
            editor.putString("CUSTOM_INTENT_EXTRA_1_TYPE",
                    parameters.has("CUSTOM_INTENT_EXTRA_1_TYPE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_1_TYPE")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_2_TYPE",
                    parameters.has("CUSTOM_INTENT_EXTRA_2_TYPE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_2_TYPE")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_3_TYPE",
                    parameters.has("CUSTOM_INTENT_EXTRA_3_TYPE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_3_TYPE")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_4_TYPE",
                    parameters.has("CUSTOM_INTENT_EXTRA_4_TYPE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_4_TYPE")
                            : "");
            editor.putString("CUSTOM_INTENT_EXTRA_5_TYPE",
                    parameters.has("CUSTOM_INTENT_EXTRA_5_TYPE")
                            ? parameters.getString("CUSTOM_INTENT_EXTRA_5_TYPE")
                            : "");

            // 最後に変更をcommitする
            editor.apply();
            editor.commit();

        } catch (Exception e) {
            // A failure here is only logged, and the user sees no dialog, unlike in
            // saveCustomIntent.
            AppUtils.CrashlyticsLogger.recordException(e);
        }
    }

    /**
     * Intentを個別に保存する
     */
    private void saveCustomIntent() {

        // Reads the fields back from the scratch keys. Missing keys become "", including the
        // target, even though storeParametersToPreferences would have written "Activity" in that
        // case.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String name = sharedPreferences.getString(
                "CUSTOM_INTENT_NAME", "");
        String target = sharedPreferences.getString(
                "CUSTOM_INTENT_TARGET", "");
        String action = sharedPreferences.getString(
                "CUSTOM_INTENT_ACTION", "");
        String category = sharedPreferences.getString(
                "CUSTOM_INTENT_CATEGORY", "");
        String mimeType = sharedPreferences.getString(
                "CUSTOM_INTENT_MIME_TYPE", "");
        String data = sharedPreferences.getString(
                "CUSTOM_INTENT_DATA", "");
        String packageName = sharedPreferences.getString(
                "CUSTOM_INTENT_PACKAGE", "");
        String className = sharedPreferences.getString(
                "CUSTOM_INTENT_CLASS", "");

        String extra1Key = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_1_KEY", "");
        String extra2Key = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_2_KEY", "");
        String extra3Key = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_3_KEY", "");
        String extra4Key = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_4_KEY", "");
        String extra5Key = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_5_KEY", "");

        String extra1Value = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_1_VALUE", "");
        String extra2Value = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_2_VALUE", "");
        String extra3Value = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_3_VALUE", "");
        String extra4Value = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_4_VALUE", "");
        String extra5Value = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_5_VALUE", "");

        String extra1Type = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_1_TYPE", "");
        String extra2Type = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_2_TYPE", "");
        String extra3Type = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_3_TYPE", "");
        String extra4Type = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_4_TYPE", "");
        String extra5Type = sharedPreferences.getString(
                "CUSTOM_INTENT_EXTRA_5_TYPE", "");

        try {

            // The name is stored both here and at the top level of the array entry. Lookups in the
            // loop below use only the top-level copy.
            JSONObject parameters = new JSONObject();

            parameters.put("CUSTOM_INTENT_NAME", name);
            parameters.put("CUSTOM_INTENT_TARGET", target);
            parameters.put("CUSTOM_INTENT_ACTION", action);
            parameters.put("CUSTOM_INTENT_CATEGORY", category);
            parameters.put("CUSTOM_INTENT_MIME_TYPE", mimeType);
            parameters.put("CUSTOM_INTENT_DATA", data);
            parameters.put("CUSTOM_INTENT_PACKAGE", packageName);
            parameters.put("CUSTOM_INTENT_CLASS", className);

            parameters.put("CUSTOM_INTENT_EXTRA_1_KEY", extra1Key);
            parameters.put("CUSTOM_INTENT_EXTRA_2_KEY", extra2Key);
            parameters.put("CUSTOM_INTENT_EXTRA_3_KEY", extra3Key);
            parameters.put("CUSTOM_INTENT_EXTRA_4_KEY", extra4Key);
            parameters.put("CUSTOM_INTENT_EXTRA_5_KEY", extra5Key);

            parameters.put("CUSTOM_INTENT_EXTRA_1_VALUE", extra1Value);
            parameters.put("CUSTOM_INTENT_EXTRA_2_VALUE", extra2Value);
            parameters.put("CUSTOM_INTENT_EXTRA_3_VALUE", extra3Value);
            parameters.put("CUSTOM_INTENT_EXTRA_4_VALUE", extra4Value);
            parameters.put("CUSTOM_INTENT_EXTRA_5_VALUE", extra5Value);

            parameters.put("CUSTOM_INTENT_EXTRA_1_TYPE", extra1Type);
            parameters.put("CUSTOM_INTENT_EXTRA_2_TYPE", extra2Type);
            parameters.put("CUSTOM_INTENT_EXTRA_3_TYPE", extra3Type);
            parameters.put("CUSTOM_INTENT_EXTRA_4_TYPE", extra4Type);
            parameters.put("CUSTOM_INTENT_EXTRA_5_TYPE", extra5Type);

            // 現在の登録状況を確認する
            String json = sharedPreferences.getString(
                    "JSON_FOR_INTENTS",
                    "[]");

            // JSON_FOR_INTENTS defaults to "[]", so the first save starts from an empty array.
            JSONArray intents = new JSONArray(json);
            JSONObject intent;

            boolean isFound = false;
            // The match uses currentName, the name the entry had when editing began, not the
            // edited name, so a rename overwrites the same entry in place. Only the first match is
            // replaced. An entry without CUSTOM_INTENT_NAME makes getString throw, which ends in
            // the error dialog below.
            for (int ii = 0; ii < intents.length(); ii++) {

                // 該当するIntentが存在するか
                intent = intents.getJSONObject(ii);
                if (intent.getString("CUSTOM_INTENT_NAME")
                        .equals(currentName)) {

                    isFound = true;
                    intent.put("CUSTOM_INTENT_NAME", name);
                    intent.put("CUSTOM_INTENT_PARAMETERS", parameters);
                    break;
                }
            }
            // No match means a new or copied intent, and it is appended at the end, so an array of
            // 3 entries becomes 4. On the copy path currentName is "", so a match happens only if
            // an entry was stored under an empty name.
            if (!isFound) {

                intent = new JSONObject();
                intent.put("CUSTOM_INTENT_NAME", name);
                intent.put("CUSTOM_INTENT_PARAMETERS", parameters);
                intents.put(intent);
            }

            // JSONを保存
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("JSON_FOR_INTENTS", intents.toString());
            editor.apply();
            editor.commit();

            // 名前を変更したとき
            if (!currentName.equals(name)) {
                // References held elsewhere are renamed only after the array has been written. On
                // the copy path currentName is "", so any non-empty name makes this call with ""
                // as the old name.
                CustomIntentUtils.renameCustomIntentReference(this, currentName, name);
            }

        } catch (Exception e) {
            // Any failure before the write leaves JSON_FOR_INTENTS as it was. A failure inside
            // renameCustomIntentReference comes after the write, so the saved entry stays.
            showErrorDialog(getString(R.string.msg_occur_error));
            AppUtils.CrashlyticsLogger.recordException(e);
        }
    }

    /**
     * エラー表示用のダイアログを表示する（共通処理）
     *
     * @param message エラーメッセージ
     */
    private void showErrorDialog(String message) {

        // Shown through the framework getFragmentManager with the class's simple name as tag. None
        // of the tag-routed callbacks handle that tag, so dismissing it triggers no branch here.
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setTitleAndMessage(null, message);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), getClass().getSimpleName());
    }

    /**
     * PreferenceFragmentを表示する（共通処理）
     */
    private void showPreferenceFragment() {

        // パラメーターの一時保存を実行する
        currentName = "";
        // currentName is cleared before storeParametersToPreferences runs. The copy therefore gets
        // a blank name, while currentParameters, still holding the long-tapped entry's JSON, fills
        // the other fields.
        currentFragment = "FRAGMENT_PREFERENCE";
        storeParametersToPreferences();

        // Both flags start true for a copy, so leaving the editor always asks to save.
        // validateCustomIntent is also passed true for the name, since the name is new. The
        // fragment is created with an empty name to match the blank name just stored.
        isPreferenceChanged = true;
        isIntentNameChanged = true;

        // 設定項目を表示する
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container,
                        CustomIntentPreferenceFragment.newInstance(""),
                        "FRAGMENT_PREFERENCE")
                .commit();
    }

    /**
     * The key is the tag the dialog was shown with: either the long-tap menu tag or a preference
     * key passed to show in onPickerRequested. For pickers, which indexes a values array that runs
     * parallel to the label array shown. For example, picking row 2 of custom_intent_action writes
     * custom_intent_action_values[2] into the field.
     */
    @Override
    public void onItemSelected(String key, int which) {

        switch (key) {

            case TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT:

                // Menu items are matched by their label text rather than by index, so this only
                // depends on the labels built in onCreate, not on their order.
                if (longClickItems[which].equals(getString(R.string.custom_intent_lbl_item_execute))) {

                    // startCustomIntent returns null on success. Otherwise it returns a message,
                    // which is shown as a long toast instead of the confirmation.
                    String result = CustomIntentUtils.startCustomIntent(this, currentName);
                    if (result != null) {
                        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this,
                                getString(R.string.custom_intent_msg_item_longclick_action,
                                        longClickItems[which], currentName),
                                Toast.LENGTH_SHORT).show();
                    }

                } else if (longClickItems[which].equals(getString(R.string.custom_intent_lbl_item_copy))) {

                    // The toast is built before showPreferenceFragment runs, because that call
                    // clears currentName and the toast still needs the copied entry's name.
                    Toast.makeText(this,
                            getString(R.string.custom_intent_msg_item_longclick_action,
                                    longClickItems[which], currentName),
                            Toast.LENGTH_SHORT).show();
                    showPreferenceFragment();

                } else if (longClickItems[which].equals(getString(R.string.custom_intent_lbl_item_delete))) {

                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitleAndText(getString(R.string.dialog_title_confirm),
                            getString(R.string.custom_intent_msg_confirm_delete));
                    dialog.setCancelable(false);
                    // Deletion waits for confirmation and continues in onConfirmed,
                    // which uses the currentName set on long-tap.
                    dialog.show(getFragmentManager(), TAG_DIALOG_DELETE);
                }
                break;

            // requireNonNull throws at once with NullPointerException if no fragment is registered
            // as FRAGMENT_PREFERENCE. That would happen if a picker result arrived while the list
            // is showing.
            case "CUSTOM_INTENT_ACTION":

                String[] actionValues = getResources().getStringArray(R.array.custom_intent_action_values);

                Fragment preferenceFragment = getSupportFragmentManager()
                        .findFragmentByTag("FRAGMENT_PREFERENCE");
                Objects.requireNonNull(preferenceFragment);
                ((CustomIntentPreferenceFragment)preferenceFragment).setEditTextPreferenceValue(key, actionValues[which]);

                break;

            case "CUSTOM_INTENT_CATEGORY":

                String[] categoryValues = getResources().getStringArray(R.array.custom_intent_category_values);

                preferenceFragment = getSupportFragmentManager()
                        .findFragmentByTag("FRAGMENT_PREFERENCE");
                Objects.requireNonNull(preferenceFragment);
                ((CustomIntentPreferenceFragment)preferenceFragment).setEditTextPreferenceValue(key, categoryValues[which]);

                break;

            // All five extra-key slots share one values array. The key passed through decides
            // which slot receives the value.
            case "CUSTOM_INTENT_EXTRA_1_KEY":
            case "CUSTOM_INTENT_EXTRA_2_KEY":
            case "CUSTOM_INTENT_EXTRA_3_KEY":
            case "CUSTOM_INTENT_EXTRA_4_KEY":
            case "CUSTOM_INTENT_EXTRA_5_KEY":

                String[] extraKeyValues = getResources().getStringArray(R.array.custom_intent_extra_key_values);

                preferenceFragment = getSupportFragmentManager()
                        .findFragmentByTag("FRAGMENT_PREFERENCE");
                Objects.requireNonNull(preferenceFragment);
                ((CustomIntentPreferenceFragment)preferenceFragment).setEditTextPreferenceValue(key, extraKeyValues[which]);
                break;

            case "CUSTOM_INTENT_MIME_TYPE":

                // The MIME type picker uses the same array for both the labels shown and the
                // values stored, so the chosen label itself is written.
                String[] mimeTypeValues = getResources().getStringArray(R.array.custom_intent_mime_type);

                preferenceFragment = getSupportFragmentManager()
                        .findFragmentByTag("FRAGMENT_PREFERENCE");
                Objects.requireNonNull(preferenceFragment);
                ((CustomIntentPreferenceFragment)preferenceFragment).setEditTextPreferenceValue(key, mimeTypeValues[which]);
                break;
        }
    }

    /**
     * Writes the class picked in AppListDialog into the preference field named by key. Like the
     * other picker results, this needs the preference fragment to be present.
     */
    @Override
    public void onAppSelected(String key, String value) {
        Fragment preferenceFragment = getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_PREFERENCE");
        Objects.requireNonNull(preferenceFragment);
        ((CustomIntentPreferenceFragment)preferenceFragment).setEditTextPreferenceValue(key, value);
    }

    /**
     * Result of the ResolverListDialog, which onPickerRequested opens only for
     * CUSTOM_INTENT_PACKAGE.
     */
    @Override
    public void onItemSelected(String key, String label, String packageName) {
        // label is not used. Only the package name reaches the fragment.
        Fragment preferenceFragment = getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_PREFERENCE");
        Objects.requireNonNull(preferenceFragment);
        ((CustomIntentPreferenceFragment)preferenceFragment).setEditTextPreferenceValue(key, packageName);
    }

    public void onDialogShown(String key) {
        // none
    }

    @Override
    public void onConfirmed(String key) {

        switch (key) {

            case TAG_DIALOG_SAVE:

                // 変更の保存を行う
                String result = CustomIntentUtils.validateCustomIntent(this, isIntentNameChanged);
                if (result != null) {
                    showErrorDialog(result);

                } else {

                    // The save runs before popping back to the list. saveCustomIntent reports its
                    // own errors, and the list is shown either way.
                    saveCustomIntent();

                    currentFragment = "FRAGMENT_LIST";
                    getSupportFragmentManager().popBackStack();
                }
                break;

            case TAG_DIALOG_DELETE:

                // 削除を行う
                CustomIntentUtils.removeCustomIntent(this, currentName);
                CustomIntentListFragment listFragment = (CustomIntentListFragment)getSupportFragmentManager()
                        .findFragmentByTag("FRAGMENT_LIST");
                listFragment.removeIntent(currentName);

                Toast.makeText(this,
                        getString(R.string.custom_intent_msg_item_longclick_action,
                                getString(R.string.custom_intent_lbl_item_delete), currentName),
                        Toast.LENGTH_SHORT).show();
                break;

            case TAG_DIALOG_FINISH:
                // Opens the system accessibility settings screen.
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
        }
    }

    public void onDialogNeutralClick(String key) {
        // 今の時点では、処理不要
    }

    public void onSaveDialogDismissed(String key) {
        // 今の時点では処理不要
    }

    @Override
    public void onCancelled(String key) {

        // Declining the save prompt drops the edits. The scratch preferences keep them only until
        // the next storeParametersToPreferences overwrites them. Other confirm dialogs that are
        // cancelled, such as delete, do nothing.
        if (key.equals(TAG_DIALOG_SAVE)) {
            currentFragment = "FRAGMENT_LIST";
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Remembers the entry so that the later menu choice in onItemSelected, and the delete
     * confirmation in onConfirmed, act on it.
     */
    @Override
    public void onIntentLongClick(String name, String parameters) {

        // インテント編集のメニューを表示する（実行、コピー、削除）
        currentName = name;
        currentParameters = parameters;

        RadioButtonDialogFragment dialog = new RadioButtonDialogFragment();
        dialog.setCancelable(false);
        dialog.setTitleAndItems(
                getApplicationContext().getString(R.string.custom_intent_title_select_action),
                longClickItems);
        dialog.setRadioMode(false);
        dialog.show(getSupportFragmentManager(), TAG_DIALOG_RADIO_BUTTON_CUSTOM_INTENT);
    }

    /**
     * Opening an existing entry starts with both flags false. Leaving without any edit therefore
     * returns to the list without a save prompt, and the name is validated as unchanged unless
     * onCustomIntentNameChanged reports otherwise.
     */
    @Override
    public void onIntentClick(String name, String parameters) {

        // 設定項目を表示する
        currentName = name;
        currentParameters = parameters;
        currentFragment = "FRAGMENT_PREFERENCE";
        storeParametersToPreferences();

        isPreferenceChanged = false;
        isIntentNameChanged = false;

        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragment_container,
                        CustomIntentPreferenceFragment.newInstance(name),
                        "FRAGMENT_PREFERENCE")
                .commit();
    }

    /**
     * Any edit marks the form as changed. This method sets isIntentNameChanged only from false to
     * true, so a name edited and then changed back still counts as changed until a new entry is
     * opened.
     */
    @Override
    public void onCustomIntentNameChanged(boolean isChanged) {

        if (isChanged) {
            isIntentNameChanged = true;
        }
        isPreferenceChanged = true;
    }

    @Override
    public void onPickerRequested(String key) {

        // The package picker opens a list of resolvers. The class picker needs a package already
        // chosen and does nothing while CUSTOM_INTENT_PACKAGE is empty.
        if (key.equals("CUSTOM_INTENT_PACKAGE")) {

            ResolverListDialog resolverListDialog = new ResolverListDialog();
            resolverListDialog.setCancelable(false);
            resolverListDialog.setTitle(getString(R.string.custom_intent_title_select_package));
            resolverListDialog.show(getSupportFragmentManager(), key);

        } else if (key.equals("CUSTOM_INTENT_CLASS")) {

            // Reads the package from the same default preferences that the preference fragment
            // writes to, so it sees the current unsaved edit.
            String packageName = AppUtils.getStringPref(
                    this, "CUSTOM_INTENT_PACKAGE", "");
            if (!packageName.equals("")) {

                AppListDialog appListDialog = new AppListDialog();
                appListDialog.setCancelable(false);
                appListDialog.setTitleAndPackage(getString(R.string.custom_intent_title_select_class),
                        packageName);
                appListDialog.show(getSupportFragmentManager(), key);
            }

        } else {

            // 標準の候補一覧を表示する
            String[] records;
            String title;
            switch (key) {

                case "CUSTOM_INTENT_ACTION":

                    records = getResources().getStringArray(R.array.custom_intent_action);
                    title = getString(R.string.custom_intent_title_standard_actions);
                    break;

                case "CUSTOM_INTENT_CATEGORY":

                    records = getResources().getStringArray(R.array.custom_intent_category);
                    title = getString(R.string.custom_intent_title_standard_categories);
                    break;

                case "CUSTOM_INTENT_MIME_TYPE":

                    records = getResources().getStringArray(R.array.custom_intent_mime_type);
                    title = getString(R.string.custom_intent_title_standard_mime_types);
                    break;

                // Every other key falls here. In onItemSelected these are the five extra-key
                // fields, which read custom_intent_extra_key_values.
                default:
                    records = getResources().getStringArray(R.array.custom_intent_extra_key);
                    title = getString(R.string.custom_intent_title_standard_extras);
                    break;
            }

            RadioButtonDialogFragment radioButtonDialogFragment = new RadioButtonDialogFragment();
            radioButtonDialogFragment.setCancelable(false);
            radioButtonDialogFragment.setTitleAndItems(title, records);
            radioButtonDialogFragment.setRadioMode(false);
            // The dialog is tagged with the preference key, so its result comes back to
            // onItemSelected under that key and is routed to the matching values array.
            radioButtonDialogFragment.show(getSupportFragmentManager(), key);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コンテンツのセット
        setContentView(R.layout.activity_with_fragment_container);

        // On a fresh start the list is added. On recreation the fragment manager restores the
        // fragments itself, so only the fields are read back. If a key is missing, currentFragment
        // stays null, and onKeyDown and onOptionsItemSelected would then throw when they compare
        // it.
        if (savedInstanceState == null) {

            // インテント一覧を表示する
            currentFragment = "FRAGMENT_LIST";
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container,
                            CustomIntentListFragment.newInstance(),
                            "FRAGMENT_LIST")
                    .commit();

        } else {

            if (savedInstanceState.containsKey("TAG_CURRENT_FRAGMENT")) {
                currentFragment = savedInstanceState.getString(
                        "TAG_CURRENT_FRAGMENT");
            }
            if (savedInstanceState.containsKey("TAG_CURRENT_NAME")) {
                currentName = savedInstanceState.getString("TAG_CURRENT_NAME");
            }
            if (savedInstanceState.containsKey("TAG_CURRENT_PARAMETERS")) {
                currentParameters = savedInstanceState.getString(
                        "TAG_CURRENT_PARAMETERS");
            }
            if (savedInstanceState.containsKey("TAG_IS_PREFERENCE_CHANGED")) {
                isPreferenceChanged = savedInstanceState.getBoolean(
                        "TAG_IS_PREFERENCE_CHANGED");
            }
            if (savedInstanceState.containsKey("TAG_IS_INTENT_NAME_CHANGED")) {
                isIntentNameChanged = savedInstanceState.getBoolean(
                        "TAG_IS_INTENT_NAME_CHANGED");
            }
        }

        // ロングタップメニューを定義
        longClickItems = new String[] {
                getString(R.string.custom_intent_lbl_item_execute),
                getString(R.string.custom_intent_lbl_item_copy),
                getString(R.string.custom_intent_lbl_item_delete)
        };

        // 戻るボタンの表示
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Preference用に定義。ハードウェアボタンをタップした場合に保存確認する
     *
     * @param keyCode  ハードウェアボタンの種別
     * @param keyEvent イベント情報
     * @return イベントの処理を行ったか
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

        // In the editor with changes, the save prompt consumes the key. Without changes, the flag
        // returns to the list and super handles back, which pops the back stack. On the list,
        // finish() is called and super still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            if (currentFragment.equals("FRAGMENT_PREFERENCE")) {

                // Preference変更時は保存確認ダイアログを表示する
                if (isPreferenceChanged) {

                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitleAndText(getString(R.string.dialog_title_confirm),
                            getString(R.string.custom_intent_msg_confirm_save));
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), TAG_DIALOG_SAVE);
                    return true;

                } else {
                    currentFragment = "FRAGMENT_LIST";
                }

            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Preference用に定義。戻るボタンをタップした場合に保存確認する
     *
     * @param item 選択項目の情報
     * @return イベントの処理を行ったか
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unlike onKeyDown, this pops the back stack itself in the no-prompt cases. That way Up
        // returns from an unchanged editor to the list, and on the list it accompanies finish().
        if (item.getItemId() == android.R.id.home) {
            if (currentFragment.equals("FRAGMENT_PREFERENCE")) {

                // Preference変更時は保存確認ダイアログを表示する
                if (isPreferenceChanged) {

                    ConfirmDialogFragment dialog = new ConfirmDialogFragment();
                    dialog.setTitleAndText(getString(R.string.dialog_title_confirm),
                            getString(R.string.custom_intent_msg_confirm_save));
                    dialog.setCancelable(false);
                    dialog.show(getFragmentManager(), TAG_DIALOG_SAVE);
                    return true;

                } else {
                    currentFragment = "FRAGMENT_LIST";
                }

            } else {
                finish();
            }
            getSupportFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves every field that onCreate restores, so the flags and the edited entry survive a
        // rotation or a process restart.
        super.onSaveInstanceState(outState);

        // 画面の状態を保存する
        outState.putString("TAG_CURRENT_FRAGMENT", currentFragment);
        outState.putString("TAG_CURRENT_NAME", currentName);
        outState.putString("TAG_CURRENT_PARAMETERS", currentParameters);
        outState.putBoolean("TAG_IS_PREFERENCE_CHANGED", isPreferenceChanged);
        outState.putBoolean("TAG_IS_INTENT_NAME_CHANGED", isIntentNameChanged);
    }
}

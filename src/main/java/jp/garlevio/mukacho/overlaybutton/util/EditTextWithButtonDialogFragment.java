/*
 * Edits a text preference in a dialog built in code. newInstance puts the preference key in the
 * arguments, where the base class looks up its preference. onCreateDialogView builds the field and
 * the pick button, onBindDialogView fills the field from the preference, and onDialogClosed writes
 * the text back on OK. The pick button hands the key to the hosting activity through
 * ValueDialogListener instead.
 */
package jp.garlevio.mukacho.overlaybutton.util;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.PreferenceDialogFragmentCompat;

import jp.garlevio.mukacho.overlaybutton.R;

/**
 * Dialog of an EditTextWithButtonDialogPreference: a text field for the value (OK stores it) and
 * a button that asks the activity for the field's list of candidates.
 */
public class EditTextWithButtonDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Created in onCreateDialogView; the base class calls onBindDialogView and onDialogClosed
     * later, and both read it.
     */
    private EditText editText;

    public static EditTextWithButtonDialogFragment newInstance(String key) {

        // このFragmentのインスタンスを生成
        EditTextWithButtonDialogFragment fragment = new EditTextWithButtonDialogFragment();

        // 対象のPreferenceのKeyを渡す
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View onCreateDialogView(Context context) {

        // 入力欄と候補ボタンを縦に並べる
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp on three sides, for example 32 px at density 2, and no bottom padding.
        layout.setPadding(padding, padding, padding, 0);

        editText = new EditText(context);
        editText.setSingleLine(true);
        layout.addView(editText);

        Button button = new Button(context);
        button.setText(R.string.custom_intent_btn_pick);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen candidate is stored through the preference by the activity, so this
                // dialog closes first without storing its text.
                String key = getPreference().getKey();
                // The host activity must implement ValueDialogListener, or the cast on the next
                // line throws ClassCastException.
                dismiss();
                ((ValueDialog.ValueDialogListener) requireActivity()).onPickerRequested(key);
            }
        });
        layout.addView(button);

        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // 現在の値を表示する
        editText.setText(((EditTextWithButtonDialogPreference) getPreference()).getValue());
        // Puts the cursor after the current text.
        editText.setSelection(editText.getText().length());
    }

    /**
     * Cancel, back and the pick button all give positiveResult false, so nothing is stored in
     * those cases.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {

        // OKのときだけ値を保存する
        if (positiveResult) {
            ((EditTextWithButtonDialogPreference) getPreference()).setValue(editText.getText().toString());
        }
    }
}

/*
 * Keeps one persisted string and mirrors it in the summary. setValue writes the string and updates
 * the summary, showing the not-set label for an empty string.
 */
package jp.garlevio.mukacho.overlaybutton.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.res.TypedArrayUtils;
import androidx.preference.DialogPreference;

import jp.garlevio.mukacho.overlaybutton.R;

public class EditTextWithButtonDialogPreference extends DialogPreference {
    @SuppressLint("RestrictedApi")
    public EditTextWithButtonDialogPreference(Context context, AttributeSet attrs) {
        // Uses the androidx dialogPreferenceStyle from the theme, or the platform one when the
        // theme lacks it.
        this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
    }

    public EditTextWithButtonDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public EditTextWithButtonDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    String getValue() {
        // Returns "" when nothing has been persisted.
        return getPersistedString("");
    }

    public void setValue(String value) {
        persistString(value);
        notifyChanged();
        // value must be non-null, since equals is called on it.
        if(value.equals("")) {
            setSummary(getContext().getString(R.string.lbl_key_not_set));
        } else {
            setSummary(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        final String value;
        value = getPersistedString((String) defaultValue);
        // An empty stored value keeps the summary from XML instead of the not-set label.
        if(!value.equals("")) {
            setSummary(value);
        }
    }
}

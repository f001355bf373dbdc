package jp.garlevio.mukacho.overlaybutton.util;

/**
 * Holds the listener through which the custom intent field editor
 * (EditTextWithButtonDialogFragment) talks to its activity.
 */
public class ValueDialog {

    /**
     * Implemented by the activity that shows the field editor.
     */
    public interface ValueDialogListener {
        /**
         * The user asked for the list of candidates of the field named key.
         */
        void onPickerRequested(String key);
    }
}

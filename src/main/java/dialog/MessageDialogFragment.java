/*
 * Shows a plain dialog with a title, a message and one positive button that just closes it. Both
 * strings are written to the saved state and read back in onCreateDialog, so a recreated dialog
 * keeps its text. Unlike the other dialogs it has no listener and no tag guard.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.garlevio.mukacho.overlaybutton.R;

public class MessageDialogFragment extends DialogFragment {
    private String title = "";
    private String message = "";

    /**
     * Call this before show. Otherwise both strings stay empty.
     */
    public void setTitleAndMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values override the fields only when their keys are present.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TAG_TITLE")) {
                title = savedInstanceState.getString("TAG_TITLE");
            }
            if (savedInstanceState.containsKey("TAG_MESSAGE")) {
                message = savedInstanceState.getString("TAG_MESSAGE");
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
               .setTitle(title)
               .setPositiveButton(getString(R.string.btn_dialog_positive),
               new DialogInterface.OnClickListener() {
                   // The handler is empty because AlertDialog already closes itself when the
                   // button is clicked.
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TAG_TITLE", title);
        outState.putString("TAG_MESSAGE", message);
    }
}

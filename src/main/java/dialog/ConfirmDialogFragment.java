/*
 * Shows a confirmation dialog whose title appears as the message line and whose body is HTML text
 * with tappable links. Positive and negative buttons report onConfirmed or onCancelled, with the
 * tag, to a ConfirmDialogListener. That listener is the target fragment when one is set, otherwise
 * the activity. Title and text survive recreation through the saved state. A static tag map blocks
 * duplicate shows until a button clears the tag.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import jp.garlevio.mukacho.overlaybutton.R;

public class ConfirmDialogFragment extends DialogFragment {
    public interface ConfirmDialogListener {
        void onConfirmed(String tag);
        void onCancelled(String tag);
    }

    /**
     * Resolved in onAttach and set back to null in onDetach.
     */
    private ConfirmDialogListener listener = null;
    /**
     * Holds one entry per tag currently shown. Either button removes its entry.
     */
    private static final HashMap<String,Integer> sShownTags = new HashMap<>();

    private String title = null;
    /**
     * Parsed as HTML when the dialog is built, and null until setTitleAndText is called.
     */
    private String text = null;

    public void setTitleAndText(String title, String text) {
        this.title = title;
        this.text = text;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment takes priority, so the activity is used as the listener only when no
        // target is set.
        Fragment f = getTargetFragment();
        try {
            if (f != null) {
                listener = (ConfirmDialogListener) f;
            } else {
                listener = (ConfirmDialogListener) activity;
            }
        } catch (ClassCastException e) {
            // A host that does not implement the interface fails here with a fixed message instead
            // of the default cast message.
            throw new ClassCastException("Don't implement ConfirmDialogListener.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TAG_TITLE")) {
                title = savedInstanceState.getString("TAG_TITLE");
            }
            if (savedInstanceState.containsKey("TAG_TEXT")) {
                text = savedInstanceState.getString("TAG_TEXT");
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // When no inflater is returned, the HTML body is left out and only the title line and
        // buttons appear.
        if (inflater != null) {
            View view = inflater.inflate(R.layout.dialog_confirm, null);
            TextView maintext = view.findViewById(R.id.confirm_text);
            maintext.setText(Html.fromHtml(text));
            // LinkMovementMethod makes links in the HTML respond to taps.
            maintext.setMovementMethod(LinkMovementMethod.getInstance());
            builder.setView(view);
        }
        // The title goes to setMessage rather than setTitle, so it appears in the dialog's message
        // area.
        builder.setMessage(title)
                .setPositiveButton(getString(R.string.btn_dialog_positive),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The tag is removed before notifying, so the listener can show
                                // the same tag again.
                                sShownTags.remove(getTag());
                                listener.onConfirmed(getTag());
                            }
                        })
                .setNegativeButton(getString(R.string.btn_dialog_negative),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sShownTags.remove(getTag());
                                listener.onCancelled(getTag());
                            }
                        });
        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TAG_TITLE", title);
        outState.putString("TAG_TEXT", text);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The marker goes in before super.show, so repeated calls with a tag that is still present
        // do nothing.
        if (sShownTags.get(tag) == null) {
            sShownTags.put(tag, 1);
            super.show(manager, tag);
        }
    }
}

/*
 * Robolectric tests of the Tasker plug-in's EditActivity. start() launches it with the Locale
 * EDIT_SETTING intent, keyList finds the ListView of its list fragment, and click performs an item
 * click and then idles the main looper so the dialogs and results it posts can run. assertResult
 * checks that a choice finishes the activity with RESULT_OK and the same text both as the blurb
 * and as the message TaskerBundle reads from the returned bundle. The tests cover a key that takes
 * a value from a radio-button dialog, a key that needs none, cancelling with the up button, and a
 * dialog banner that is added only once.
 */
package jp.garlevio.mukacho.overlaybutton.tasker;

import static com.twofortyfouram.locale.api.Intent.ACTION_EDIT_SETTING;
import static com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE;
import static com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.ads.AdView;

import dialog.RadioButtonDialogFragment;

import java.util.Collections;

import jp.garlevio.mukacho.overlaybutton.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    // Starts the plug-in as Tasker does: the Locale EDIT_SETTING intent.
    private static EditActivity start() {
        // setup() drives the activity through create, start and resume, so the list fragment is
        // attached before keyList looks it up.
        return Robolectric.buildActivity(EditActivity.class, new Intent(ACTION_EDIT_SETTING)).setup().get();
    }

    private static void click(ListView list, int position) {
        // A null view is enough for the list's click listener, and the position doubles as the id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView keyList(EditActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getListView();
    }

    private static void assertResult(EditActivity activity, String blurb) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(blurb, result.getStringExtra(EXTRA_STRING_BLURB));
        // The bundle's message must equal the blurb, because FireReceiver later parses that same
        // message back into a command.
        assertEquals(blurb, TaskerBundle.getMessage(result.getBundleExtra(EXTRA_BUNDLE)));
    }

    @Test
    public void hideTemporarilyWithSecondsReturnsBundleAndBlurb() {
        EditActivity activity = start();
        click(keyList(activity), 6); // HIDE_TEMPORARILY (the list skips NOT_SET)
        // The dialog's tag is TAG_DIALOG_RADIO_BUTTON_ followed by the key name.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_RADIO_BUTTON_HIDE_TEMPORARILY");
        click(dialog.getDialog().findViewById(R.id.singleChoiceListView), 2); // "10 seconds"

        // The expected blurb is the with-value message filled with the key's label and "10", the
        // value of the chosen item.
        assertResult(activity, activity.getString(R.string.tasker_return_message_with_value,
                activity.getString(R.string.lbl_hide_temporarily_key), "10"));
    }

    @Test
    public void dialogAddsItsBannerOnceAcrossResumes() {
        EditActivity activity = start();
        click(keyList(activity), 6);
        RadioButtonDialogFragment dialog = (RadioButtonDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("TAG_DIALOG_RADIO_BUTTON_HIDE_TEMPORARILY");
        ViewGroup root = dialog.getDialog().findViewById(R.id.single_choice_dialog_root);
        int banners = 0;
        // An empty purchase list is the answer that leads the dialog to show a banner. It is given
        // twice with a layout pass in between, and the banner must not be added a second time.
        for (int answer = 0; answer < 2; answer++) { // the store's answer after setup, then after a resume
            dialog.onPurchasesQueried(Collections.emptyList());
            root.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only direct children of the dialog root are counted, so a banner nested deeper would not
        // be seen.
        for (int i = 0; i < root.getChildCount(); i++) {
            banners += root.getChildAt(i) instanceof AdView ? 1 : 0;
        }
        assertEquals(1, banners);
        click(root.findViewById(R.id.singleChoiceListView), 2); // closes it, freeing its tag
    }

    @Test
    public void plainKeyFinishesAtOnceAndHomeReturnsNothing() {
        EditActivity activity = start();
        // A key without a value returns at once, with the plain message filled with "Back".
        click(keyList(activity), 0); // BACK needs no value
        assertResult(activity, activity.getString(R.string.tasker_return_message, "Back"));

        // A second, fresh activity checks the up button on its own.
        EditActivity left = start();
        // Up must cancel: the activity finishes with RESULT_CANCELED and no result intent.
        left.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(left.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        assertNull(shadowOf(left).getResultIntent());
    }
}

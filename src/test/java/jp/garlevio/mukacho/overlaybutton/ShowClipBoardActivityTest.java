/*
 * Checks the clipboard history screen. open() stores a JSON array of three entries in the default
 * preferences before creating the activity. The list then shows the entries newest first, and a
 * tap copies one and closes the screen. afterStoreAnswer feeds a purchase list to the activity to
 * show that the banner is added only without premium.
 */
package jp.garlevio.mukacho.overlaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 13: the clipboard history screen. */
@RunWith(RobolectricTestRunner.class)
public class ShowClipBoardActivityTest {

    private ShowClipBoardActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("CLIPBOARD_LIST", "[\"first\",\"second\",\"third\"]").commit();
        return Robolectric.buildActivity(ShowClipBoardActivity.class).setup().get();
    }

    private static ViewGroup root(ShowClipBoardActivity activity) {
        // The content view's first child is the screen's root: child 0 is the list and child 1,
        // when present, is the banner.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void newestFirstAndTapCopiesAndCloses() {
        ShowClipBoardActivity activity = open();
        ListView list = (ListView) root(activity).getChildAt(0);
        assertEquals("third", list.getAdapter().getItem(0));
        assertEquals("first", list.getAdapter().getItem(2));
        // Row 1 of the reversed list is "second".
        list.performItemClick(null, 1, 1);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(activity.isFinishing());
    }

    /** The screen's root after the store's answer and a layout pass. */
    private ViewGroup afterStoreAnswer(List<Purchase> purchases) {
        ShowClipBoardActivity activity = open();
        activity.onPurchasesQueried(purchases);
        // A layout request and an idle let views added or removed after the answer settle before
        // they are counted.
        root(activity).requestLayout();
        ShadowLooper.idleMainLooper();
        return root(activity);
    }

    @Test
    public void bannerOnlyWithoutPremium() throws Exception {
        // An acknowledged premium purchase leaves only the list, while an empty purchase list adds
        // a banner as the second child.
        assertEquals(1, afterStoreAnswer(Collections.singletonList(new Purchase(
                "{\"productId\":\"premium\",\"purchaseToken\":\"t1\",\"acknowledged\":true}", "sig"))).getChildCount());
        ViewGroup free = afterStoreAnswer(Collections.emptyList());
        assertEquals(2, free.getChildCount());
        assertTrue(free.getChildAt(1) instanceof AdView);
    }
}

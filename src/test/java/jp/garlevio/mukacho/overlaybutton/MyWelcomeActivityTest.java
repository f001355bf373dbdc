/*
 * Walks the welcome tutorial. Each page's title is looked up in the window, a click on the content
 * root advances, and after the last page the activity finishes with RESULT_OK.
 */
package jp.garlevio.mukacho.overlaybutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyWelcomeActivityTest {

    /**
     * True when findViewsWithText finds some view in the window whose text matches the resource
     * string.
     */
    private static boolean shows(Activity activity, int stringRes) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringRes), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void pagesFollowOneAnotherAndTheLastFinishesOk() {
        MyWelcomeActivity activity = Robolectric.buildActivity(MyWelcomeActivity.class).setup().get();
        // The first child of the content frame is the tutorial's root; clicking it moves to the
        // next page.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] titles = {R.string.tutorial_welcome_title, R.string.tutorial_usage_title, R.string.tutorial_accessibility_title};
        for (int title : titles) {
            assertTrue(shows(activity, title));
            // Each page must be shown while the activity is still running, before the click that
            // leaves it.
            assertTrue(!activity.isFinishing());
            root.performClick();
        }
        assertTrue(activity.isFinishing());
        // The result code is read through the shadow, since the finished activity only records it.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}

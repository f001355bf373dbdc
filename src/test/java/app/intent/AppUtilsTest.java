/*
 * Exercises the shared helper class against Robolectric's application context and its default
 * preferences, one test per concern: the asynchronously fetched instance id, a capped history list
 * kept as JSON text, colour inversion, version-change detection, the overlay permission check and
 * pixel-to-dp conversion. Within a test the preferences persist through the context, so each step
 * sees what the previous one stored.
 */
package app.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    /**
     * Every helper call takes this context, and Robolectric gives each test a fresh application
     * and fresh preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void instanceIdIsFetchedStoredAndDeleted() throws Exception {
        // Sets up the Firebase init provider under the app's authority, so the id fetch that
        // follows has an initialised Firebase app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.garlevio.mukacho.overlaybutton.firebaseinitprovider");
        AppUtils.ensureInstanceId(context);
        // The id arrives asynchronously: this polls up to 100 times with 50 ms sleeps, about 5 s,
        // idling the main looper each round so posted callbacks that store INSTANCE_ID get to run.
        for (int i = 0; i < 100 && AppUtils.getStringPref(context, "INSTANCE_ID", null) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String id = AppUtils.getStringPref(context, "INSTANCE_ID", null);
        assertNotNull(id);
        assertNotEquals("UnknownUser", id);
        assertEquals(id, AppUtils.getInstanceId(context));

        AppUtils.initInstanceId(context);
        // Deletion is asynchronous too, so the same bounded poll waits until the stored id is
        // gone.
        for (int i = 0; i < 100 && AppUtils.getStringPref(context, "INSTANCE_ID", null) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With no stored id, getInstanceId falls back to "UnknownUser".
        assertEquals("UnknownUser", AppUtils.getInstanceId(context));
    }

    @Test
    public void historyKeepsTenDistinctValues() throws Exception {
        // Eleven distinct values v0..v10 exceed the cap of ten, so v0 is dropped and v1..v10
        // remain.
        for (int i = 0; i < 11; i++) {
            AppUtils.addToHistory(context, "H", "v" + i);
        }
        // Adding v5 again keeps the length at 10 and leaves v5 at index 4 and v10 last, so a
        // repeat is not stored as a second entry.
        AppUtils.addToHistory(context, "H", "v5");
        JSONArray values = new JSONArray(AppUtils.getStringPref(context, "H", null));
        assertEquals(10, values.length());
        assertEquals("v1", values.getString(0));
        assertEquals("v5", values.getString(4));
        assertEquals("v10", values.getString(9));
    }

    @Test
    public void invertColorKeepsAlpha() {
        // Alpha is kept and each colour channel becomes 255 minus itself: 0x12 gives 0xED, 0x34
        // gives 0xCB and 0x56 gives 0xA9. The alpha keeps its case, while the channels come out in
        // upper case.
        assertEquals("#8000FFFF", AppUtils.invertColor("#80FF0000"));
        assertEquals("#ffEDCBA9", AppUtils.invertColor("#ff123456"));
        try {
            // A string too short for alpha plus three channels fails with
            // StringIndexOutOfBoundsException rather than being padded.
            AppUtils.invertColor("#FFF");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void versionChangeIsSeenOnce() {
        // First run: only an earlier saved KEY_TYPE counts as a change.
        assertFalse(AppUtils.isVersionChanged(context));
        assertFalse(AppUtils.isVersionChanged(context));
        // With settings present but no PREVIOUS_VERSION stored, the check reports a change.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().putString("KEY_TYPE", "BACK").commit();
        assertTrue(AppUtils.isVersionChanged(context));
        // A stored version of 0 is reported once: the call records a new PREVIOUS_VERSION, so the
        // next call returns false.
        AppUtils.putIntPref(context, "PREVIOUS_VERSION", 0);
        assertTrue(AppUtils.isVersionChanged(context));
        assertFalse(AppUtils.isVersionChanged(context));
        // A stored 5 is not reported as a change.
        AppUtils.putIntPref(context, "PREVIOUS_VERSION", 5);
        assertFalse(AppUtils.isVersionChanged(context));
    }

    @Test
    public void overlayPermissionAndDp() {
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(AppUtils.canDrawOverlaysCompat(context));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(AppUtils.canDrawOverlaysCompat(context));
        // 540 px divided by a density of 2 gives 270 dp.
        context.getResources().getDisplayMetrics().density = 2f;
        assertEquals(270f, AppUtils.pxToDp(540, context), 0f);
    }
}

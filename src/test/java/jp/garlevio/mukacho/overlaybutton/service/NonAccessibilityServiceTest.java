/*
 * Checks that creating NonAccessibilityService is enough to mark it running, post a foreground
 * notification and add its object as a TYPE_APPLICATION_OVERLAY window. A BACK command must
 * perform no global action, and destroying the service must clear the running state and the
 * overlay. It reuses MyAccessibilityServiceTest.views to read the windows.
 */
package jp.garlevio.mukacho.overlaybutton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.WindowManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NonAccessibilityServiceTest {
    @Test
    public void foregroundOverlayWithoutGlobalActions() {
        Context app = ApplicationProvider.getApplicationContext();
        assertFalse(NonAccessibilityService.isServiceRunning(app));
        // Unlike MyAccessibilityService, create() alone shows the overlay here, and no
        // onServiceConnected call is made.
        ServiceController<NonAccessibilityService> controller = Robolectric.buildService(NonAccessibilityService.class).create();
        NonAccessibilityService service = controller.get();

        assertTrue(NonAccessibilityService.isServiceRunning(app));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) MyAccessibilityServiceTest.views(app).get(0).getLayoutParams()).type);
        // BACK is accepted, but the shadow's list of global actions must stay empty.
        service.onCommand("BACK", null);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());

        controller.destroy();
        assertFalse(NonAccessibilityService.isServiceRunning(app));
        assertTrue(MyAccessibilityServiceTest.views(app).isEmpty());
    }
}

/*
 * Drives AdminReceiver with device-admin broadcasts and checks what it shows and what reaches the
 * event log. The first test sends the enable broadcast through the application and idles the main
 * looper so the receiver and its toast run. The second calls onReceive directly, with a model set
 * so that kiosk mode goes to the PosService from ShadowPosContext.
 */
package com.belvinia.deviceadministrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.belvinia.deviceadministrator.Admin.AdminReceiver;
import com.belvinia.deviceadministrator.Data.AdminEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubs.PosService;
import stubs.ShadowPosContext;

public class AdminReceiverTest extends AppTestBase {

    @Test
    public void enablingTheAdminIsLoggedAndShown() throws Exception {
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                .setComponent(new ComponentName(app, AdminReceiver.class)));
        // Broadcasts queued on the application are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Device admin enabled", ShadowToast.getTextOfLatestToast());
        List<AdminEvent> events = events(1);
        assertEquals(Arrays.asList("DeviceOwner: Device admin enabled"), texts(events));
        assertEquals(app.getPackageName(), events.get(0).getEventSource());
        // onDisableRequested returns the warning string shown before the admin is disabled.
        assertEquals(app.getString(R.string.admin_receiver_status_disable_warning),
                new AdminReceiver().onDisableRequested(app, new Intent()));
    }

    @Test
    public void lockTaskTurnsKioskModeOnAndOff() throws Exception {
        // Setting this model sends the lock-task changes to the pos service checked below.
        ShadowBuild.setModel("CHD6800");
        PosService pos = ShadowPosContext.getPosService();
        AdminReceiver receiver = new AdminReceiver();

        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_LOCK_TASK_ENTERING)
                .putExtra(DeviceAdminReceiver.EXTRA_LOCK_TASK_PACKAGE, "com.example.kiosk"));
        assertTrue(pos.getKioskMode());
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_LOCK_TASK_EXITING));
        assertFalse(pos.getKioskMode());

        List<AdminEvent> events = events(2);
        assertEquals(Arrays.asList("KioskMode: " + DeviceAdminReceiver.ACTION_LOCK_TASK_ENTERING,
                "KioskMode: " + DeviceAdminReceiver.ACTION_LOCK_TASK_EXITING), texts(events));
        // The entering event takes its source from the lock-task package extra of the intent.
        assertEquals("com.example.kiosk", events.get(0).getEventSource());
    }
}

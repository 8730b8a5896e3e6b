/*
 * Tests the three ways of setting and clearing the device owner, chosen by the model name each
 * test sets: the vendor activity started for a result, the dpm shell command, and the pos system
 * service. Each test starts with the admin password stored, the admin active and MainActivity set
 * up. Dialogs are opened, passed through the password gate, flipped and confirmed, and the outcome
 * is read from toasts, started intents, the shell log or the event log.
 */
package com.belvinia.deviceadministrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import com.belvinia.deviceadministrator.Admin.AdminReceiver;
import com.belvinia.deviceadministrator.Admin.DeviceOwnerManager;
import com.belvinia.deviceadministrator.Admin.PM500SystemManager;
import com.belvinia.deviceadministrator.ui.Dialogs.DeviceOwnerDialog;
import com.belvinia.deviceadministrator.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import admin.DeviceOwnerHelper;
import stubs.PosService;
import stubs.ShadowPosContext;

public class DeviceOwnerTest extends AppTestBase {
    /**
     * The package name the vendor intent and the shell commands must carry.
     */
    private static final String PACKAGE = "com.belvinia.deviceadministrator";
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        setPassword(PASSWORD);
        // The admin is active, so that waiting for it before setting the restrictions provider ends at once.
        dpm.setActiveAdmin(admin);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Flips the device owner switch of the open dialog and confirms. */
    private static void flipAndConfirm(Dialog dialog) {
        CompoundButton ownerSwitch = dialog.findViewById(R.id.dialog_kiosk_switch);
        // Flipping inverts whatever state the dialog opened with, so the same helper sets the
        // owner when none is set and clears it when one is.
        ownerSwitch.setChecked(!ownerSwitch.isChecked());
        dialog.findViewById(R.id.dialog_confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void vendorToolSetsOwnerAndItsResultIsLogged() throws Exception {
        ShadowBuild.setModel("PM500");
        activity.findViewById(R.id.button_device_owner).performClick();
        // The gate opens first; passGate returns the device-owner dialog it leads to.
        flipAndConfirm(passGate(PASSWORD));
        assertEquals("Device owner set", ShadowToast.getTextOfLatestToast());

        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("ex.dev.tool.SET_DEVOWNER", request.intent.getAction());
        assertEquals(4098, request.requestCode);
        assertEquals(PACKAGE, request.intent.getStringExtra("PM_EXTRA_PKG_NAME"));
        assertEquals(AdminReceiver.class.getName(), request.intent.getStringExtra("PM_EXTRA_REC_NAME"));
        // RESULT_OK here and RESULT_CANCELED after the second round give the two logged events
        // checked at the end; the toast above was shown before any result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);

        // The second round flips the switch on a new dialog and answers the new request with
        // RESULT_CANCELED.
        activity.findViewById(R.id.button_device_owner).performClick();
        flipAndConfirm(passGate(PASSWORD));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertEquals(Arrays.asList("DeviceOwner: Device owner set", "DeviceOwner: Setting device owner failed"),
                texts(events(2)));
    }

    @Test
    public void dpmCommandSetsAndRemovesOwner() throws Exception {
        // The file named by DPM_LOG collects one line per dpm call, as read below; deleting it
        // first leaves only this test's calls.
        File log = new File(System.getenv("DPM_LOG"));
        log.delete();
        ShadowBuild.setModel("CHD7A");
        // The dialog is opened directly, not through the button.
        DeviceOwnerDialog.openDeviceOwnerDialog(activity);
        flipAndConfirm(passGate(PASSWORD));

        // With the admin marked as owner, the next dialog opens in the owner state, so flipping it
        // clears the owner.
        dpm.setDeviceOwner(admin);
        DeviceOwnerDialog.openDeviceOwnerDialog(activity);
        flipAndConfirm(passGate(PASSWORD));
        assertEquals("Device owner cleared", ShadowToast.getTextOfLatestToast());

        List<String> calls = null;
        // The lines appear after the clicks have returned, so the log is polled up to 50 times,
        // 100 ms apart, until both are there.
        for (int i = 0; i < 50 && (calls == null || calls.size() < 2); i++) {
            Thread.sleep(100);
            calls = log.exists() ? Files.readAllLines(log.toPath()) : null;
        }
        // Setting is expected to run set-device-owner and clearing remove-active-admin, both for
        // user 0 and the receiver's short component name.
        assertEquals(Arrays.asList("set-device-owner --user 0 " + PACKAGE + "/.Admin.AdminReceiver",
                "remove-active-admin --user 0 " + PACKAGE + "/.Admin.AdminReceiver"), calls);
    }

    @Test
    public void posServiceSetsAndClearsOwner() throws Exception {
        ShadowBuild.setModel("CHD6800");
        PosService pos = ShadowPosContext.getPosService();
        // No dialog here: DeviceOwnerManager is called directly, and the pos service records the
        // owner as "package/receiver class".
        DeviceOwnerManager.setDeviceOwnerEnabled(activity, true);
        assertEquals(PACKAGE + "/" + AdminReceiver.class.getName(), pos.getDeviceOwner());

        dpm.setDeviceOwner(admin);
        DeviceOwnerManager.setDeviceOwnerEnabled(activity, false);
        assertNull(pos.getDeviceOwner());
        // Clearing also logs the kiosk-mode permissions being cleared, between the set and clear
        // events.
        assertEquals(Arrays.asList("DeviceOwner: Device owner set", "KioskMode: Kiosk mode permissions cleared",
                "DeviceOwner: Device owner cleared"), texts(events(3)));
    }

    @Test
    public void refreshAsksTheVendorToolAgainWhenNotOwner() {
        ShadowBuild.setModel("PM550");
        // With the admin not owner, refresh starts two activities: a request to clear, carrying
        // REMOVE_OWNER, then a new set request.
        DeviceOwnerManager.refreshDeviceOwner(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Latest first: the new request follows the request to clear.
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("ex.dev.tool.SET_DEVOWNER", set.getAction());
        // The set request carries no REMOVE_OWNER extra at all, not merely a false one.
        assertFalse(set.hasExtra("REMOVE_OWNER"));
        Intent clear = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(clear.getBooleanExtra("REMOVE_OWNER", false));
    }

    @Test
    public void pm500SystemManagerLogsTheSameOutcomes() throws Exception {
        // PM500SystemManager is driven directly by request code: the result for 4098 is expected
        // to log "Device owner set" and the result for 4099 "Device owner cleared".
        PM500SystemManager.setDeviceOwnerFromActivity(activity, AdminReceiver.class);
        assertEquals(4098, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        PM500SystemManager.onActivityResult(activity, 4098, Activity.RESULT_OK);
        PM500SystemManager.onActivityResult(activity, 4099, Activity.RESULT_OK);
        // After the clear result the admin is no longer active.
        assertFalse(policy.isAdminActive(admin));
        assertEquals(Arrays.asList("DeviceOwner: Device owner set", "DeviceOwner: Device owner cleared"),
                texts(events(2)));

        // From a context that is not an activity, the vendor tool starts in a new task.
        PM500SystemManager.setDeviceOwnerFromService(app, AdminReceiver.class);
        PM500SystemManager.removeDeviceOwnerFromService(app, AdminReceiver.class);
        // getNextStartedActivity returns the latest start first, so this is the remove request.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getBooleanExtra("REMOVE_OWNER", false));
    }

    @Test
    public void waitingForTheAdminLeavesTheMainThreadFree() {
        policy.removeActiveAdmin(admin);
        // With the admin inactive, handling a set result waits for the admin; both calls and the
        // idle must return within two seconds, so the waiting does not run on the main thread.
        long start = System.currentTimeMillis();
        DeviceOwnerHelper.onActivityResult(activity, 4098, Activity.RESULT_OK);
        PM500SystemManager.onActivityResult(activity, 4098, Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.currentTimeMillis() - start < 2000);
        dpm.setActiveAdmin(admin); // ends the waiting
    }
}

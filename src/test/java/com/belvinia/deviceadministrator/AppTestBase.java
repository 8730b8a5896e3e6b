/*
 * Shared base for Robolectric tests of the app: it holds the application, its admin component and
 * the device-policy shadow, and helpers to store the admin password, pass the password gate and
 * read the event log. AdminEventManager writes events on its own thread, so events polls the
 * provider until enough rows exist. stopApp stops the manager and the file monitor and clears
 * their static instance fields by reflection, so the next test's getInstance builds new ones.
 */
package com.belvinia.deviceadministrator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.belvinia.deviceadministrator.Admin.AdminReceiver;
import com.belvinia.deviceadministrator.ContentProvider.EventLogContract.EventLogRecords;
import com.belvinia.deviceadministrator.Data.AdminEvent;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import admin.AdminEventManager;
import admin.FileSystemEventMonitor;

/**
 * Each test runs on a new Application; the app's singletons outlive it, so they are stopped and
 * dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String PASSWORD = "246810";
    protected final Context app = RuntimeEnvironment.getApplication();
    protected final ComponentName admin = new ComponentName(app, AdminReceiver.class);
    protected final DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    protected final ShadowDevicePolicyManager dpm = shadowOf(policy);

    @After
    public void stopApp() throws InterruptedException {
        AdminEventManager.getInstance().stop();
        Thread.sleep(300); // the writer drains its queue into this test's log, not the next one's
        FileSystemEventMonitor.getInstance().stopWatchers();
        // With the field cleared, getInstance creates a fresh singleton bound to the next test's
        // Application.
        ReflectionHelpers.setStaticField(AdminEventManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FileSystemEventMonitor.class, "instance", null);
    }

    /** Stores the test's own admin password, as the app stores a changed one. */
    protected static void setPassword(String password) throws Exception {
        // The stored form is the SHA-1 of the password's ISO-8859-1 bytes as 40 lower-case hex
        // digits; %040x keeps leading zeros, so a digest starting with byte 0x0a gives "0a…", not
        // "a…".
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes("iso-8859-1"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ADMIN_PASSWORD", String.format("%040x", new BigInteger(1, digest))).commit();
    }

    /** Types the password into the open gate and confirms; returns the dialog shown then. */
    protected static Dialog passGate(String password) {
        Dialog gate = ShadowDialog.getLatestDialog();
        ((EditText) gate.findViewById(R.id.dialog_password_edittext)).setText(password);
        gate.findViewById(R.id.dialog_confirm_button).performClick();
        // The click's work is posted to the main looper; idling it lets the dialog the gate opens
        // become the latest one before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The events in the log, oldest first, once at least {@code count} are written. */
    protected static List<AdminEvent> events(int count) throws InterruptedException {
        List<AdminEvent> events = new ArrayList<>();
        // Polls up to 50 times, 100 ms apart after the first read, about five seconds in all; it
        // then returns whatever it found, so callers catch a short list with their own asserts.
        for (int i = 0; i < 50 && events.size() < count; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            // Each round rereads the whole table, so the list never mixes two reads.
            events.clear();
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EventLogRecords.CONTENT_URI,
                    EventLogRecords.PROJECTION_ALL, null, null, EventLogRecords.SORT_ORDER_DEFAULT)) {
                while (c.moveToNext()) {
                    events.add(AdminEvent.fromCursor(c));
                }
            }
        }
        // Idling delivers the broadcasts sent for these inserts, so cursors refresh before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    protected static List<String> texts(List<AdminEvent> events) {
        List<String> texts = new ArrayList<>();
        for (AdminEvent e : events) {
            // Events are compared as "category: description", e.g. "Test: first".
            texts.add(e.getEventCategory() + ": " + e.getEventDescription());
        }
        return texts;
    }
}

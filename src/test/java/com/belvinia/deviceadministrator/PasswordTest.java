/*
 * Checks, under Robolectric, the password gate in front of the main screen's admin buttons and the
 * flow that replaces the stored admin password. Each test sets a known password and starts
 * MainActivity. It then opens a gate with a button click and passes it with passGate. Last, it
 * asserts on the dialog that stays or follows, the latest toast, and the stored ADMIN_PASSWORD
 * preference. enterNew drives the two-step new-password dialog: the entry and its confirmation
 * each go through the latest AlertDialog.
 */
package com.belvinia.deviceadministrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belvinia.deviceadministrator.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class PasswordTest extends AppTestBase {
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The password is set before the activity starts, so every test begins with PASSWORD as
        // the admin password.
        setPassword(PASSWORD);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dialog openGate() {
        activity.findViewById(R.id.button_device_owner).performClick();
        // The gate is taken as the newest dialog, so no other dialog may open between the click
        // and this lookup.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the raw stored value, or null if none is set. Tests compare it before and after to
     * prove nothing was written, without relying on its form.
     */
    private static String storedDigest() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("ADMIN_PASSWORD", null);
    }

    /** Types into the open new-password dialog and presses its positive button. */
    private static void enterNew(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the toast and any next dialog
        // exist before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gateOpensOnlyForTheRightPassword() {
        Dialog gate = openGate();
        // A wrong password returns the same gate, still open, with a toast.
        assertSame(gate, passGate("111111"));
        assertTrue(gate.isShowing());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        Dialog next = passGate(PASSWORD);
        assertFalse(gate.isShowing());
        // Past the gate, the device-owner button leads to the dialog holding the kiosk switch.
        assertNotNull(next.findViewById(R.id.dialog_kiosk_switch));

        gate = openGate();
        gate.findViewById(R.id.dialog_cancel_button).performClick();
        assertFalse(gate.isShowing());
        // Cancel only dismisses: the latest dialog is still the gate, so nothing new opened.
        assertSame(gate, ShadowDialog.getLatestDialog());

        gate = openGate();
        EditText input = gate.findViewById(R.id.dialog_password_edittext);
        input.setText(PASSWORD);
        // The keyboard's Done action submits the gate just like its button.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(gate.isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_kiosk_switch));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        activity.findViewById(R.id.button_change_password).performClick();
        passGate(PASSWORD);
        // The same value is entered twice: once as the new password, then as its confirmation.
        enterNew("13572468");
        enterNew("13572468");
        assertEquals("Admin password changed", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Password: Password changed"), texts(events(1)));

        Dialog gate = openGate();
        // The old password now keeps the gate shut, and the new one opens it.
        assertSame(gate, passGate(PASSWORD));
        assertTrue(gate.isShowing());
        assertNotNull(passGate("13572468").findViewById(R.id.dialog_kiosk_switch));
    }

    @Test
    public void tooShortOrUnconfirmedPasswordIsNotStored() {
        String before = storedDigest();
        activity.findViewById(R.id.button_change_password).performClick();
        passGate(PASSWORD);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        enterNew("12345");
        assertEquals("Password too short: use at least 6 digits", ShadowToast.getTextOfLatestToast());
        // A 5-digit entry is refused at the first step: no confirmation dialog replaced it as the
        // latest AlertDialog.
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.button_change_password).performClick();
        passGate(PASSWORD);
        enterNew("123456");
        enterNew("654321");
        // Six digits pass the length check, but the mismatched confirmation leaves the stored
        // value as it was.
        assertEquals(before, storedDigest());
        assertEquals("Password too short: use at least 6 digits", ShadowToast.getTextOfLatestToast());
    }
}

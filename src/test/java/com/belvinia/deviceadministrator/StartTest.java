/*
 * Smoke test of app start. It checks that the Application is AdminApplication, that MainActivity's
 * event list is backed by AdminEventManager's cursor, that each of the three admin buttons first
 * shows a password gate, and that export asks to create a CSV document.
 */
package com.belvinia.deviceadministrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import com.belvinia.deviceadministrator.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import admin.AdminEventManager;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsEventListAndOpensEachScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AdminApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ListView list = activity.findViewById(R.id.event_list);
        // The adapter must equal the cursor that the singleton returns, not merely show the same
        // rows.
        assertEquals(AdminEventManager.getInstance().getEventCursor(), list.getAdapter());

        int[] gated = {R.id.button_device_owner, R.id.button_user_restrictions, R.id.button_change_password};
        for (int id : gated) {
            ((Button) activity.findViewById(id)).performClick();
            Dialog gate = ShadowDialog.getLatestDialog();
            assertTrue(gate.isShowing());
            assertNotNull(gate.findViewById(R.id.dialog_password_edittext));
            // Each gate is dismissed, so the next click's dialog becomes the latest one checked.
            gate.dismiss();
        }

        activity.findViewById(R.id.button_export).performClick();
        // Export starts an activity for a result instead of writing a file itself, so the started
        // intent is what gets checked.
        Intent export = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        assertEquals("text/csv", export.getType());
    }
}

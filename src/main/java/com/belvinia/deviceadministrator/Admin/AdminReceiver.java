/*
 * Handles device-admin callbacks by queuing each one as an AdminEvent on AdminEventManager, and
 * shows a toast on enable and disable. When lock task mode starts or ends on a device that
 * supports the POS service, it also drives that service's kiosk mode. On entry it turns kiosk mode
 * on if it is off, or starts the system UI if it is already on. On exit it turns kiosk mode off.
 */
package com.belvinia.deviceadministrator.Admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.belvinia.deviceadministrator.R;

import admin.AdminEventManager;
import device.DeviceOwnerCapabilities;
import com.belvinia.deviceadministrator.Data.AdminEvent;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) { // User is trying to disable the device administrator.
        // The returned text is shown to the user as a warning before the admin can be disabled.
        return context.getString(R.string.admin_receiver_status_disable_warning);
    }

    @Override
    public void onDisabled(Context context, Intent intent) { // Called when the app is disabled as a device admin app.
        // The event's source is the package of the intent's component, which assumes the intent
        // carries one.
        final AdminEvent e = new AdminEvent(context.getString(R.string.admin_receiver_status_disabled), AdminEvent.CATEGORY_ADMIN, intent.getComponent().getPackageName());
        AdminEventManager.getInstance().enqueueEvent(e);
        Toast.makeText(context, context.getString(R.string.admin_receiver_status_disabled), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) { // Called after administrative privileges are granted.
        final AdminEvent e = new AdminEvent(context.getString(R.string.admin_receiver_status_enabled), AdminEvent.CATEGORY_ADMIN, intent.getComponent().getPackageName());
        AdminEventManager.getInstance().enqueueEvent(e);
        Toast.makeText(context, context.getString(R.string.admin_receiver_status_enabled), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLockTaskModeEntering(Context context, Intent intent, String pkg) { // Device entering lock task mode for the given package.
        final String action = intent.getAction();
        if (DeviceOwnerCapabilities.supportsPosService()) {
            PosSystemManager posManager = new PosSystemManager(context);

            // Kiosk switching only happens when the POS service exposes setSystemUIOn; the event
            // below is queued either way.
            if (posManager.supportsSystemUi()) {
                if (!posManager.isKioskMode()) {
                    posManager.setKioskMode(true);
                } else {
                    posManager.startSystemUi();
                }
            }
        }

        // The event text is the intent action rather than a resource string, and its source is the
        // package entering lock task mode.
        final AdminEvent e = new AdminEvent(action, AdminEvent.CATEGORY_KIOSK_MODE, pkg);
        AdminEventManager.getInstance().enqueueEvent(e);
    }

    @Override
    public void onLockTaskModeExiting(final Context context, Intent intent) {
        final String action = intent.getAction();

        if (DeviceOwnerCapabilities.supportsPosService()) {
            PosSystemManager posManager = new PosSystemManager(context);
            posManager.setKioskMode(false);
        }

        // No package is passed on exit, so the device model is recorded as the source instead.
        final AdminEvent e = new AdminEvent(action, AdminEvent.CATEGORY_KIOSK_MODE, Build.MODEL);
        AdminEventManager.getInstance().enqueueEvent(e);
    }
}

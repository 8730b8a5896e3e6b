/*
 * Asks an external activity, through the action "ex.dev.tool.SET_DEVOWNER", to make this app the
 * device owner or to stop it being the owner. The request carries the package name and the admin
 * receiver class name; a true REMOVE_OWNER extra marks a removal. The Activity variants expect the
 * result back through onActivityResult. That method logs the outcome as an AdminEvent and, on
 * success, either sets the restrictions provider or removes the active admin. The service variants
 * start the same activity with no result. Setting the restrictions provider waits on a background
 * thread until the admin receiver is active.
 */
package com.belvinia.deviceadministrator.Admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;

import com.belvinia.deviceadministrator.Data.AdminEvent;
import com.belvinia.deviceadministrator.R;

import admin.AdminEventManager;

public class PM500SystemManager {
    /**
     * Both request codes are matched by onActivityResult and hasRequestCode; a host activity
     * forwards its own results here when hasRequestCode is true.
     */
    public static final int REQUEST_ID_ACTION_SET_DEVICE_OWNER = 4098;
    public static final int REQUEST_ID_ACTION_REMOVE_DEVICE_OWNER = 4099;

    // RUN FROM AN ACTIVITY
    public static void setDeviceOwnerFromActivity(Activity activity, Class adminReceiverClass) {
        Intent setDeviceOwnerIntent = new Intent("ex.dev.tool.SET_DEVOWNER");
        String packageName = activity.getPackageName();
        String androidAdminReceiverName = adminReceiverClass.getName();
        setDeviceOwnerIntent.putExtra("PM_EXTRA_PKG_NAME", packageName);
        setDeviceOwnerIntent.putExtra("PM_EXTRA_REC_NAME", androidAdminReceiverName);
        // The outcome reaches the activity's onActivityResult under code 4098.
        activity.startActivityForResult(setDeviceOwnerIntent, REQUEST_ID_ACTION_SET_DEVICE_OWNER);
    }

    // RUN FROM A SERVICE
    public static void setDeviceOwnerFromService(final Context context, final Class adminReceiverClass) {
        final Intent setDeviceOwnerIntent = new Intent("ex.dev.tool.SET_DEVOWNER");
        String packageName = context.getPackageName();
        String androidAdminReceiverName = adminReceiverClass.getName();
        setDeviceOwnerIntent.putExtra("PM_EXTRA_PKG_NAME", packageName);
        setDeviceOwnerIntent.putExtra("PM_EXTRA_REC_NAME", androidAdminReceiverName);

        // Starting an activity from a non-activity context such as a service needs
        // FLAG_ACTIVITY_NEW_TASK.
        setDeviceOwnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(setDeviceOwnerIntent);

        // No result comes back on this path, so the provider step starts right after the request,
        // unless a provider is already set. The polling in runSetRestrictionProvider covers the
        // time before the owner change takes effect.
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (!restrictionsManager.hasRestrictionsProvider()) {
            runSetRestrictionProvider(context, adminReceiverClass);
        }
    }

    // RUN FROM AN ACTIVITY
    public static void removeDeviceOwnerFromActivity(Activity activity, Class androidAdminReceiverClass) {

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // clearDeviceOwnerApp throws a SecurityException unless the caller is the device owner, so
        // it runs only after this check. The removal request is sent either way.
        boolean isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(activity.getPackageName());
        if (isDeviceOwner) {
            devicePolicyManager.clearDeviceOwnerApp(activity.getPackageName());
        }

        Intent removeDeviceOwnerIntent = new Intent("ex.dev.tool.SET_DEVOWNER");
        String packageName = activity.getPackageName();
        String androidAdminReceiverName = androidAdminReceiverClass.getName();

        removeDeviceOwnerIntent.putExtra("PM_EXTRA_PKG_NAME", packageName);
        removeDeviceOwnerIntent.putExtra("PM_EXTRA_REC_NAME", androidAdminReceiverName);
        // This extra is the only thing that tells a removal apart from a set request, since both
        // use the same action and extras.
        removeDeviceOwnerIntent.putExtra("REMOVE_OWNER", true);

        activity.startActivityForResult(removeDeviceOwnerIntent, REQUEST_ID_ACTION_REMOVE_DEVICE_OWNER);
    }

    // RUN FROM A SERVICE
    public static void removeDeviceOwnerFromService(final Context context, Class androidAdminReceiverClass) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean isDeviceOwner = devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
        if (isDeviceOwner) {
            devicePolicyManager.clearDeviceOwnerApp(context.getPackageName());
        }


        Intent removeDeviceOwnerIntent = new Intent("ex.dev.tool.SET_DEVOWNER");
        String packageName = context.getPackageName();
        String androidAdminReceiverName = androidAdminReceiverClass.getName();

        removeDeviceOwnerIntent.putExtra("PM_EXTRA_PKG_NAME", packageName);
        removeDeviceOwnerIntent.putExtra("PM_EXTRA_REC_NAME", androidAdminReceiverName);
        removeDeviceOwnerIntent.putExtra("REMOVE_OWNER", true);

        // No result returns here, so clearActiveAdmin, which the Activity path runs on success, is
        // not run on this path.
        removeDeviceOwnerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(removeDeviceOwnerIntent);
    }

    /**
     * The requested owner change may not have taken effect yet. Admin status is checked up to 10
     * times, 500 ms apart, so up to about 5 s, on a thread of its own. If the receiver
     * never becomes active, no provider is set and nothing is reported.
     */
    private static void runSetRestrictionProvider(final Context context, final Class adminReceiverClass) {

        Runnable setRestrictionProviderRunnable = new Runnable() {
            @Override
            public void run() {
                // try 10 times to see if the app is a device admin and if so set the restrictions provider
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName androidDeviceAdminComponentName = new ComponentName(context, adminReceiverClass);
                int sleepTime = 500;
                int maxRetries = 10;

                for (int retry = 0; retry < maxRetries; retry++) {
                    // The check runs before the sleep, so an admin that is already active gets its
                    // provider at once. The break stops further polling after the first success.
                    if (devicePolicyManager.isAdminActive(androidDeviceAdminComponentName)) {
                        setRestrictionProvider(context);
                        break;
                    }

                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };

        // Polling on a separate thread keeps the up-to-5-second wait off the caller, which may be
        // the main thread.
        new Thread(setRestrictionProviderRunnable).start();

    }

    /**
     * Request codes other than the two here are ignored. Any result other than RESULT_OK,
     * including a cancel, is logged as a failure.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        if (requestCode == REQUEST_ID_ACTION_SET_DEVICE_OWNER) {
            AdminEvent adminEvent;
            if (resultCode == Activity.RESULT_OK) {
                adminEvent = new AdminEvent(activity.getString(R.string.device_owner_set), AdminEvent.CATEGORY_DEVICE_OWNER, activity.getPackageName());
                // Success starts the provider polling for AdminReceiver, not a class chosen by the
                // caller.
                runSetRestrictionProvider(activity, AdminReceiver.class);
            } else {
                adminEvent = new AdminEvent(activity.getString(R.string.device_owner_set_failed), AdminEvent.CATEGORY_DEVICE_OWNER, activity.getPackageName());
            }
            AdminEventManager.getInstance().enqueueEvent(adminEvent);
        } else if (requestCode == REQUEST_ID_ACTION_REMOVE_DEVICE_OWNER) {
            AdminEvent adminEvent;
            if (resultCode == Activity.RESULT_OK) {
                adminEvent = new AdminEvent(activity.getString(R.string.device_owner_cleared), AdminEvent.CATEGORY_DEVICE_OWNER, activity.getPackageName());
                // Removing the active admin follows only a reported successful owner removal.
                clearActiveAdmin(activity);
            } else {
                adminEvent = new AdminEvent(activity.getString(R.string.device_owner_clear_failed), AdminEvent.CATEGORY_DEVICE_OWNER, activity.getPackageName());
            }

            AdminEventManager.getInstance().enqueueEvent(adminEvent);
        }
    }

    public static boolean hasRequestCode(int requestCode) {
        return requestCode == REQUEST_ID_ACTION_SET_DEVICE_OWNER || requestCode == REQUEST_ID_ACTION_REMOVE_DEVICE_OWNER;
    }

    private static void setRestrictionProvider(Context context) {
        DevicePolicyManager androidDevicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName androidDeviceAdminComponentName = new ComponentName(context, AdminReceiver.class);
        ComponentName androidAppRestrictionsReceiverComponentName = new ComponentName(context, AppRestrictionsReceiver.class);
        // Makes AppRestrictionsReceiver the restrictions provider, set through the AdminReceiver
        // admin component. DevicePolicyManager allows this only for a device or profile owner, so
        // it is called only once the admin is active.
        androidDevicePolicyManager.setRestrictionsProvider(androidDeviceAdminComponentName, androidAppRestrictionsReceiverComponentName);
    }


    private static void clearActiveAdmin(Activity activity) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName androidDeviceAdminComponentName = new ComponentName(activity, AdminReceiver.class);
        // Deactivates the AdminReceiver admin component for this app.
        devicePolicyManager.removeActiveAdmin(androidDeviceAdminComponentName);
    }
}

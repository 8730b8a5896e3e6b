/*
 * Asks an external activity, addressed by the action string ex.dev.tool.SET_DEVOWNER, to make or
 * unmake this package's receiver the device owner, then records the outcome in the admin event
 * log. Activity callers use startActivityForResult with the two PM500SystemManager request codes
 * and must route their onActivityResult here. That callback logs success or failure and, after a
 * successful set, polls on a background thread for the admin to turn active before setting the
 * restrictions provider. Context callers start the activity in a new task and get no result, so no
 * event is logged for them.
 */
package admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;

import com.belvinia.deviceadministrator.Admin.AdminReceiver;
import com.belvinia.deviceadministrator.Admin.AppRestrictionsReceiver;
import com.belvinia.deviceadministrator.Admin.PM500SystemManager;
import com.belvinia.deviceadministrator.R;

import com.belvinia.deviceadministrator.Data.AdminEvent;

public class DeviceOwnerHelper {

    /**
     * Deactivates the AdminReceiver component; it is called only after a successful clear result.
     */
    private static void clearAdmin(Activity activity) {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(activity, AdminReceiver.class);
        dpm.removeActiveAdmin(admin);
    }

    /**
     * The set and the clear request; these are the codes passed to startActivityForResult below.
     */
    public static boolean isDeviceOwnerRequest(int requestCode) {
        return requestCode == PM500SystemManager.REQUEST_ID_ACTION_SET_DEVICE_OWNER || requestCode == PM500SystemManager.REQUEST_ID_ACTION_REMOVE_DEVICE_OWNER;
    }

    /**
     * Maps the request and result pair to one of four event texts; any other request code leaves
     * the event null, and nothing is queued. Events reach storage only if AdminEventManager has
     * been started, since enqueueEvent drops them otherwise.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode) {
        AdminEvent event = null;
        if (requestCode == PM500SystemManager.REQUEST_ID_ACTION_SET_DEVICE_OWNER) {
            if (resultCode == Activity.RESULT_OK) {
                // set device owner successfully
                event = new AdminEvent(activity.getString(R.string.device_owner_set), AdminEvent.CATEGORY_ADMIN, activity.getPackageName());
                // This runs on its own thread, so the callback returns at once while the admin
                // becomes active.
                waitForAdminThenRestrict(activity, AdminReceiver.class);
            } else {
                event = new AdminEvent(activity.getString(R.string.device_owner_set_failed), AdminEvent.CATEGORY_ADMIN, activity.getPackageName());
            }
        } else if (requestCode == PM500SystemManager.REQUEST_ID_ACTION_REMOVE_DEVICE_OWNER) {
            if (resultCode == Activity.RESULT_OK) {
                // clear device owner successfully
                clearAdmin(activity);
                event = new AdminEvent(activity.getString(R.string.device_owner_cleared), AdminEvent.CATEGORY_ADMIN, activity.getPackageName());
            } else {
                event = new AdminEvent(activity.getString(R.string.device_owner_clear_failed), AdminEvent.CATEGORY_ADMIN, activity.getPackageName());
            }
        }
        if (event != null) {
            AdminEventManager.getInstance().enqueueEvent(event);
        }
    }

    public static void requestClearDeviceOwner(Activity activity, Class cls) {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Device-owner status is cleared here, before the external activity is even asked, so it
        // is gone whatever result comes back.
        if (dpm.isDeviceOwnerApp(activity.getPackageName())) {
            dpm.clearDeviceOwnerApp(activity.getPackageName());
        }

        Intent intent = new Intent("ex.dev.tool.SET_DEVOWNER");
        intent.putExtra("PM_EXTRA_PKG_NAME", activity.getPackageName());
        intent.putExtra("PM_EXTRA_REC_NAME", cls.getName());
        // This extra is what marks the request as a removal; the set request sends the same action
        // and names without it.
        intent.putExtra("REMOVE_OWNER", true);
        activity.startActivityForResult(intent, PM500SystemManager.REQUEST_ID_ACTION_REMOVE_DEVICE_OWNER);
    }

    public static void requestClearDeviceOwnerFromContext(Context context, Class cls) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isDeviceOwnerApp(context.getPackageName())) {
            dpm.clearDeviceOwnerApp(context.getPackageName());
        }

        Intent intent = new Intent("ex.dev.tool.SET_DEVOWNER");
        intent.putExtra("PM_EXTRA_PKG_NAME", context.getPackageName());
        intent.putExtra("PM_EXTRA_REC_NAME", cls.getName());
        intent.putExtra("REMOVE_OWNER", true);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, and startActivity returns no result.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Polls up to 10 times, every 500 ms, on a thread of its own, until the admin is active, then sets the restrictions provider.
    private static void waitForAdminThenRestrict(final Context context, final Class c) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName admin = new ComponentName(context, c);
                for(int i=0;i<10; i++) {
                    if (dpm.isAdminActive(admin)) {
                        setRestrictionsProvider(context);
                        break;
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }).start();

    }

    public static void requestSetDeviceOwner(Activity activity, Class cls) {
        Intent intent = new Intent("ex.dev.tool.SET_DEVOWNER");
        intent.putExtra("PM_EXTRA_PKG_NAME", activity.getPackageName());
        intent.putExtra("PM_EXTRA_REC_NAME", cls.getName());
        activity.startActivityForResult(intent, PM500SystemManager.REQUEST_ID_ACTION_SET_DEVICE_OWNER);
    }

    public static void requestSetDeviceOwnerFromContext(Context context, Class cls) {
        Intent intent = new Intent("ex.dev.tool.SET_DEVOWNER");
        intent.putExtra("PM_EXTRA_PKG_NAME", context.getPackageName());
        intent.putExtra("PM_EXTRA_REC_NAME", cls.getName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity returns at once, so the polling below starts while the external activity
        // may still be working. Up to ten checks over about five seconds give it that long to
        // finish.
        context.startActivity(intent);
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (!restrictionsManager.hasRestrictionsProvider()) {
            //only call when necessary
            waitForAdminThenRestrict(context, cls);
        }
    }

    private static void setRestrictionsProvider(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        // Uses AdminReceiver as the admin even when a different class was polled for.
        dpm.setRestrictionsProvider(admin, new ComponentName(context, AppRestrictionsReceiver.class));
    }
}

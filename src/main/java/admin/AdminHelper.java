/*
 * Static helpers that make or unmake this app as device owner by running dpm shell commands for
 * user 0. After making it owner, they set up a restrictions provider once the admin component
 * turns active. The set path checks RestrictionsManager first and only starts polling when no
 * provider exists; the polling is posted to the main looper and hands off to
 * setRestrictionsProvider. The Activity and Context variants do the same work and differ only in
 * the type they take.
 */
package admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvinia.deviceadministrator.Admin.AdminReceiver;
import com.belvinia.deviceadministrator.Admin.AppRestrictionsReceiver;

import java.io.IOException;

public class AdminHelper {

    public static void removeAdmin(Activity activity, Class cls) {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Device-owner status is dropped through the API first, and only when this package holds
        // it, before the shell command removes the active admin. An IOException from starting the
        // command is rethrown unchecked.
        if (dpm.isDeviceOwnerApp(activity.getPackageName())) {
            dpm.clearDeviceOwnerApp(activity.getPackageName());
        }
        try {
            Runtime.getRuntime().exec("dpm remove-active-admin --user 0 com.belvinia.deviceadministrator/.Admin.AdminReceiver");
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static void removeAdminFromContext(Context context, Class admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm.isDeviceOwnerApp(context.getPackageName())) {
            dpm.clearDeviceOwnerApp(context.getPackageName());
        }
        try {
            Runtime.getRuntime().exec("dpm remove-active-admin --user 0 com.belvinia.deviceadministrator/.Admin.AdminReceiver");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Polls up to 10 times, every 500 ms, until the admin is active, then sets the restrictions provider.
    public static void setRestrictionsWhenActive(final Context context, final Class c) {
        // Posting to the main looper means the checks run on the main thread after the caller's
        // current work returns, not inside this call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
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
        });

    }

    private static void setRestrictionsProvider(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        // The admin component is always AdminReceiver, whatever class the polling checked, and the
        // provider is AppRestrictionsReceiver.
        dpm.setRestrictionsProvider(admin, new ComponentName(context, AppRestrictionsReceiver.class));
        Log.d("CHD7ASystemManager", "Set Restriction provider");
    }


    public static void setDeviceOwner(Activity activity, Class c) {
        try {
            // A failure to start the command is only printed, so the restrictions check below
            // still runs. Runtime.exec does not wait for the command to finish.
            Runtime.getRuntime().exec("dpm set-device-owner --user 0 com.belvinia.deviceadministrator/.Admin.AdminReceiver");
        } catch (IOException e) {
            e.printStackTrace();
        }

        RestrictionsManager restrictionsManager = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
        // The provider is set only once: if one already exists, no polling starts.
        if (!restrictionsManager.hasRestrictionsProvider()) {
            setRestrictionsWhenActive(activity, c);
        }
    }


    public static void setDeviceOwnerFromContext(Context context, Class admin) {
        try {
            Runtime.getRuntime().exec("dpm set-device-owner --user 0 com.belvinia.deviceadministrator/.Admin.AdminReceiver");
        } catch (IOException e) {
            e.printStackTrace();
        }

        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (!restrictionsManager.hasRestrictionsProvider()) {
            setRestrictionsWhenActive(context, admin);
        }
    }

}

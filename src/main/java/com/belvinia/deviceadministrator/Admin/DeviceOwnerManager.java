/*
 * Static operations that make this app device owner, switch user restrictions and manage lock task
 * packages, queuing each outcome as an AdminEvent. Every DevicePolicyManager call names
 * AdminReceiver as the admin component. Setting or clearing ownership uses the first supported
 * mechanism, checked in this order: DeviceOwnerHelper, AdminHelper, then the POS service.
 * Restriction setters go through applyRestriction to add or clear. The is...Blocked getters read
 * the current user's restriction bundle, except safe boot below API 23, which lives in a private
 * preference.
 */
package com.belvinia.deviceadministrator.Admin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;

import com.belvinia.deviceadministrator.R;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import admin.AdminEventManager;
import admin.AdminHelper;
import admin.DeviceOwnerHelper;
import device.DeviceOwnerCapabilities;
import com.belvinia.deviceadministrator.Data.AdminEvent;

public class DeviceOwnerManager {
    /**
     * On success it queues a device_owner_set event and, one second later, registers
     * AppRestrictionsReceiver as restrictions provider; on failure it queues only the failure
     * event. The no-argument Handler binds to the calling thread's looper, so this must run on a
     * thread that has one.
     */
    private static void setupDeviceOwner(final Context context){ // Sets the application as the device owner through the POS service.
        AdminEvent e;
        PosSystemManager posManager = new PosSystemManager(context);

        if (posManager.setDeviceOwnerService(context.getPackageName(), AdminReceiver.class)) {
            e = new AdminEvent(context.getString(R.string.device_owner_set), AdminEvent.CATEGORY_ADMIN, context.getPackageName());
            // Set the restrictions provider after a short delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRestrictionsProvider(context);
                }
            }, 1000);
        }
        else {
            e = new AdminEvent(context.getString(R.string.device_owner_set_failed), AdminEvent.CATEGORY_ADMIN, context.getPackageName());
        }
        AdminEventManager.getInstance().enqueueEvent(e);
    }

    public static void setFactoryResetBlocked(Context context, boolean block) {
        applyRestriction(context, UserManager.DISALLOW_FACTORY_RESET, block);
    }

    public static void setInstallAppsBlocked(Context context, boolean block) {
        applyRestriction(context, UserManager.DISALLOW_INSTALL_APPS, block);
    }

    /**
     * Adds the named user restriction and logs the key followed by the restriction_set text.
     * DevicePolicyManager throws if the app is not an owner; of the callers, only
     * applyRestrictions catches that.
     */
    private static void addRestriction(Context context, String key){ // Adds a restriction
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName admin = new ComponentName(context, AdminReceiver.class);
        dpm.addUserRestriction(admin, key);
        final AdminEvent e = new AdminEvent(key + " " + context.getString(R.string.restriction_set), AdminEvent.CATEGORY_RESTRICTION, context.getPackageName());
        AdminEventManager.getInstance().enqueueEvent(e);
    }

    /**
     * true adds the restriction and false clears it; both paths queue an event.
     */
    private static void applyRestriction(Context context, String restriction, boolean enabled) {
        if (enabled) {
            addRestriction(context, restriction);
        } else {
            clearRestriction(context, restriction);
        }
    }

    /**
     * Registers AppRestrictionsReceiver so app permission requests reach RestrictionsHelper.
     */
    private static void setRestrictionsProvider(Context context){
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName who = new ComponentName(context, AdminReceiver.class);
        dpm.setRestrictionsProvider(who, new ComponentName(context, AppRestrictionsReceiver.class));
    }

    /**
     * Each entry is applied on its own, so a failure such as a null value (unboxing throws) is
     * printed and the loop moves on. For example, {DISALLOW_FACTORY_RESET: true,
     * DISALLOW_DEBUGGING_FEATURES: false} adds the first and clears the second, in HashMap order.
     */
    public static void applyRestrictions(Context context, HashMap<String, Boolean> restrictions) {
        for (Map.Entry<String, Boolean> entry : restrictions.entrySet()) {
            try {
                applyRestriction(context, entry.getKey(), entry.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Below API 23 the flag is only stored; isSafeModeBlocked reads it and disableSafeModeBoot
     * acts on it.
     */
    public static void setSafeModeBlocked(Context context, boolean block) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No safe boot user restriction below API 23, so the setting is stored in preferences.
            context.getSharedPreferences("DEVICE_OWNER_PREFS", Context.MODE_PRIVATE).edit().putBoolean("SAFE_MODE_BOOT", block).commit();
        } else {
            applyRestriction(context, UserManager.DISALLOW_SAFE_BOOT, block);
        }
    }

    public static void setUninstallBlocked(Context context, boolean block) {
        applyRestriction(context, UserManager.DISALLOW_UNINSTALL_APPS, block);
    }

    /**
     * Returns true when the package was already permitted or was appended to the lock task list,
     * and false on any exception. The existing list is fetched by reflection and copied one slot
     * longer, so ["a"] becomes ["a", pkg]. A null list throws inside the try and ends in false.
     */
    static boolean enableKioskPackage(Context context, String pkg){ // Permits the package to use lock task mode.
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName who = new ComponentName(context, AdminReceiver.class);
        try {
            if (!dpm.isLockTaskPermitted(pkg)) {
                String[] packages = (String[]) dpm.getClass().getMethod("getLockTaskPackages", ComponentName.class).invoke(dpm, who);
                packages = Arrays.copyOf(packages, packages.length + 1);
                packages[packages.length - 1] = pkg;
                dpm.setLockTaskPackages(who, packages);
                final AdminEvent e = new AdminEvent(context.getString(R.string.kiosk_mode_permitted), AdminEvent.CATEGORY_KIOSK_MODE, pkg);
                AdminEventManager.getInstance().enqueueEvent(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deactivates AdminReceiver. It is called only after the POS service has cleared device
     * ownership.
     */
    private static void removeDeviceAdmin(Context context){ // Removes this app as an active device admin.
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        ComponentName who = new ComponentName(context, AdminReceiver.class);
        dpm.removeActiveAdmin(who);
    }

    /**
     * Does nothing unless the app is device owner. The restrictions provider and the lock task
     * list are cleared first, while the app still holds the owner rights those calls need, and
     * only then is ownership dropped.
     */
    private static void clearDeviceOwner(Activity a){ // Removes the application as the device owner
        if (isDeviceOwner(a)) {
            clearRestrictionsProvider(a);
            clearLockTaskPackages(a);
            if (DeviceOwnerCapabilities.supportsDeviceOwnerHelper()){
                DeviceOwnerHelper.requestClearDeviceOwner(a, AdminReceiver.class);
            } else if (DeviceOwnerCapabilities.supportsAdminHelper()){
                AdminHelper.removeAdmin(a, AdminReceiver.class);
            } else if (DeviceOwnerCapabilities.supportsPosService()) {
                PosSystemManager posManager = new PosSystemManager(a);
                AdminEvent e;

                // Only the POS path also removes the active admin, and only after the clear
                // succeeded.
                if (posManager.clearDeviceOwnerService()) {
                    e = new AdminEvent(a.getString(R.string.device_owner_cleared), AdminEvent.CATEGORY_ADMIN, a.getPackageName());

                    removeDeviceAdmin(a);
                }
                else {
                    e = new AdminEvent(a.getString(R.string.device_owner_clear_failed), AdminEvent.CATEGORY_ADMIN, a.getPackageName());
                }
                AdminEventManager.getInstance().enqueueEvent(e);
            }
        }
    }

    /**
     * Withdraws kiosk permission from each package on the lock task list, then empties the list
     * and queues one event with the device model as source. The revocation does nothing unless
     * RestrictionsHelper has a Context set. Any exception is printed, and it skips the remaining
     * steps.
     */
    static void clearLockTaskPackages(Context context) {
        final DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final ComponentName admin = new ComponentName(context, AdminReceiver.class);

        try {
            /*
             * Revoke kiosk mode access for every package that currently has lock task permission.
             */
            Method getLockTaskPackages = dpm.getClass().getMethod("getLockTaskPackages", ComponentName.class);
            if (getLockTaskPackages != null) {
                String[] packages = (String[]) getLockTaskPackages.invoke(dpm, admin);
                if (packages != null && packages.length > 0) {
                    for (int i = 0; i < packages.length; ++i) {
                        String pkg = packages[i];
                        RestrictionsHelper.getInstance().revokeKioskMode(pkg);
                    }
                }
            }
            // The list is emptied only after each package's kiosk restriction has been withdrawn.
            dpm.setLockTaskPackages(admin, new String[] {});

            final AdminEvent e = new AdminEvent( context.getString(R.string.kiosk_mode_permitions_cleared), AdminEvent.CATEGORY_KIOSK_MODE, Build.MODEL);
            AdminEventManager.getInstance().enqueueEvent(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of addRestriction: clears the key and logs it with the restriction_cleared text.
     */
    private static void clearRestriction(Context context, String key){
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName who = new ComponentName(context, AdminReceiver.class);
        dpm.clearUserRestriction(who, key);
        final AdminEvent e = new AdminEvent(key + " " + context.getString(R.string.restriction_cleared), AdminEvent.CATEGORY_RESTRICTION, context.getPackageName());
        AdminEventManager.getInstance().enqueueEvent(e);
    }

    /**
     * Passing null unregisters the restrictions provider.
     */
    private static void clearRestrictionsProvider(Context context){
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName who = new ComponentName(context, AdminReceiver.class);
        dpm.setRestrictionsProvider(who, null);
    }

    /**
     * Context-based counterpart of clearDeviceOwner, without its ownership check and without
     * clearing the provider or lock task list first.
     */
    private static void removeDeviceOwner(Context context){ //Removes the device owner role
        if (DeviceOwnerCapabilities.supportsDeviceOwnerHelper()){
            DeviceOwnerHelper.requestClearDeviceOwnerFromContext(context, AdminReceiver.class);
        } else if (DeviceOwnerCapabilities.supportsAdminHelper()){
            AdminHelper.removeAdminFromContext(context, AdminReceiver.class);
        } else if (DeviceOwnerCapabilities.supportsPosService()){
            clearPosDeviceOwner(context);
        }
    }

    /**
     * Unlike the Activity path, this does not remove the active admin after a successful clear.
     */
    private static void clearPosDeviceOwner(Context context){
        PosSystemManager posManager = new PosSystemManager(context);

        AdminEvent e;

        if (posManager.clearDeviceOwnerService()) {
            e = new AdminEvent(context.getString(R.string.device_owner_cleared), AdminEvent.CATEGORY_ADMIN, context.getPackageName());
        }
        else {
            e = new AdminEvent(context.getString(R.string.device_owner_clear_failed), AdminEvent.CATEGORY_ADMIN, context.getPackageName());
        }
        AdminEventManager.getInstance().enqueueEvent(e);
    }

    /**
     * When the app is not owner, it runs the removal path and then the setup path through the
     * first supported mechanism. When it is owner, it only restores a missing restrictions
     * provider through AdminHelper.
     */
    public static void refreshDeviceOwner(Context context) {
        if (!isDeviceOwner(context)){
            removeDeviceOwner(context);
            ensureDeviceOwnerMode(context);
        }
        else {
            RestrictionsManager rm = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (!rm.hasRestrictionsProvider()) {
                AdminHelper.setRestrictionsWhenActive(context, AdminReceiver.class);
            }
        }
    }

    /**
     * Acts only below API 23 when the stored flag says safe boot is blocked; it runs setprop to
     * set persist.sys.safemode to 0. Failures are printed and ignored.
     */
    public static void disableSafeModeBoot(Context context) {
        try{
            // Resets the persistent safe mode property when safe boot is blocked below API 23.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) && (isSafeModeBlocked(context))) {
                Runtime.getRuntime().exec("setprop persist.sys.safemode 0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isModifyAccountsBlocked(Context context) {
        return hasUserRestriction(context, UserManager.DISALLOW_MODIFY_ACCOUNTS);
    }

    public static boolean isAppControlBlocked(Context context) {
        return hasUserRestriction(context, UserManager.DISALLOW_APPS_CONTROL);
    }

    public static boolean isDebuggingBlocked(Context context) {
        return hasUserRestriction(context, UserManager.DISALLOW_DEBUGGING_FEATURES);
    }

    public static boolean isDeviceOwner(Context a) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) a.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(a.getPackageName());
    }

    public static boolean isFactoryResetBlocked(Context context) {
        return hasUserRestriction(context, UserManager.DISALLOW_FACTORY_RESET);
    }

    public static boolean isInstallAppsBlocked(Context context) {
        return hasUserRestriction(context, UserManager.DISALLOW_INSTALL_APPS);
    }

    /**
     * Reads the calling user's restrictions; a key that is absent reads as false.
     */
    private static boolean hasUserRestriction(Context context, String restrictionName) {
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        Bundle restrictions = um.getUserRestrictions();

        return restrictions.getBoolean(restrictionName);
    }

    public static boolean isSafeModeBlocked(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No safe boot user restriction below API 23, so the setting is read from preferences.
            return
                    context.getSharedPreferences("DEVICE_OWNER_PREFS", Context.MODE_PRIVATE).getBoolean("SAFE_MODE_BOOT", false);
        } else {
            return hasUserRestriction(context, UserManager.DISALLOW_SAFE_BOOT);
        }
    }

    public static boolean isUninstallBlocked(Context context) {
        return hasUserRestriction(context, UserManager.DISALLOW_UNINSTALL_APPS);
    }

    /**
     * Blocking accounts also blocks adding and removing users, yet isModifyAccountsBlocked checks
     * only DISALLOW_MODIFY_ACCOUNTS.
     */
    public static void setAccountsBlocked(Context context, boolean block) {
        applyRestriction(context, UserManager.DISALLOW_MODIFY_ACCOUNTS, block);
        applyRestriction(context, UserManager.DISALLOW_ADD_USER, block);
        applyRestriction(context, UserManager.DISALLOW_REMOVE_USER, block);
    }

    public static void setAppControlBlocked(Context context, boolean block) {
        applyRestriction(context, UserManager.DISALLOW_APPS_CONTROL, block);
    }

    public static void setDebuggingBlocked(Context context, boolean block) {
        applyRestriction(context, UserManager.DISALLOW_DEBUGGING_FEATURES, block);
    }

    /**
     * Activity-based setup; ensureDeviceOwnerMode is the Context-based equivalent with the same
     * order of mechanisms.
     */
    private static void activateDeviceOwner(Activity a){ // Activates the application as device owner using the method the device supports.

        if (DeviceOwnerCapabilities.supportsDeviceOwnerHelper()){
            DeviceOwnerHelper.requestSetDeviceOwner(a, AdminReceiver.class);
        } else if (DeviceOwnerCapabilities.supportsAdminHelper()){
            AdminHelper.setDeviceOwner(a, AdminReceiver.class);
        } else if (DeviceOwnerCapabilities.supportsPosService()){
            setupDeviceOwner(a);
        }
    }

    public static void setDeviceOwnerEnabled(Activity a, boolean enable){ // Enables or disables device owner mode
        if (enable) activateDeviceOwner(a);
        else clearDeviceOwner(a);
    }

    /**
     * Used by refreshDeviceOwner, which has only a Context; the POS branch shares setupDeviceOwner
     * with activateDeviceOwner.
     */
    private static void ensureDeviceOwnerMode(Context context){
        if (DeviceOwnerCapabilities.supportsDeviceOwnerHelper()){
            DeviceOwnerHelper.requestSetDeviceOwnerFromContext(context, AdminReceiver.class);
        }
        else if (DeviceOwnerCapabilities.supportsAdminHelper()){
            AdminHelper.setDeviceOwnerFromContext(context, AdminReceiver.class);
        }
        else if (DeviceOwnerCapabilities.supportsPosService()){
            setupDeviceOwner(context);
        }
    }

}

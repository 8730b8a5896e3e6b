/*
 * Singleton that answers apps' permission requests and withdraws kiosk permission, both through
 * the kiosk_mode_permitted application restriction. respondToPermissionRequest receives its
 * Context on each call and does its work on a new thread. revokeKioskMode instead uses a weakly
 * held Context set through setContext, and returns without acting when none is available.
 */
package com.belvinia.deviceadministrator.Admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.lang.ref.WeakReference;

public class RestrictionsHelper {

    private static RestrictionsHelper instance;
    private static String kioskModeKey = "kiosk_mode_permitted";
    private WeakReference<Context> contextRef = new WeakReference<Context>(null);

    public static RestrictionsHelper getInstance() {
        if (instance == null) {
            instance = new RestrictionsHelper();
        }
        return instance;
    }

    /**
     * Approves only approval-type requests whose bundle holds the kiosk key, whose package
     * declares that key among its manifest restrictions, and for which enableKioskPackage
     * succeeds. Example: the request has the key but the manifest lacks it, so an empty bundle is
     * applied and the answer is RESULT_DENIED. The reply reuses the request bundle with the id and
     * result added.
     */
    void respondToPermissionRequest(final Context context, final String packageName, final String requestType, final String requestId, final PersistableBundle request) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final RestrictionsManager restrictionsManager =
                        (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
                boolean approved = false;

                if (requestType.equals(RestrictionsManager.REQUEST_TYPE_APPROVAL) &&
                        request.containsKey(kioskModeKey)) {
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    ComponentName admin = new ComponentName(context, AdminReceiver.class);
                    Bundle permBundle = new Bundle();

                    // The flag is written only when the package itself declares the kiosk
                    // restriction in its manifest.
                    for (final RestrictionEntry entry : restrictionsManager.getManifestRestrictions(packageName)) {
                        if (entry.getKey().equals(kioskModeKey)) {
                            approved = DeviceOwnerManager.enableKioskPackage(context, packageName);
                            permBundle.putBoolean(entry.getKey(), approved);
                            break;
                        }
                    }
                    // Apply the approved restrictions to the package.
                    dpm.setApplicationRestrictions(admin, packageName, permBundle);
                }

                // Answer approved only when kiosk mode was permitted, else denied.
                request.putString(RestrictionsManager.REQUEST_KEY_ID, requestId);
                request.putInt(RestrictionsManager.RESPONSE_KEY_RESULT, approved ? RestrictionsManager.RESULT_APPROVED : RestrictionsManager.RESULT_DENIED);
                restrictionsManager.notifyPermissionResponse(packageName, request);
            }
        });
        t.start();
    }

    /**
     * If the package declares the kiosk key, the bundle carries it as false; otherwise it stays
     * empty. setApplicationRestrictions replaces whatever restrictions the package had, so an
     * empty bundle clears them all.
     */
    void revokeKioskMode(String packageName) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        final RestrictionsManager restrictionsManager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, AdminReceiver.class);
        Bundle permBundle = new Bundle();


        for (final RestrictionEntry entry : restrictionsManager.getManifestRestrictions(packageName)) {
            if (entry.getKey().equals(kioskModeKey)) {
                permBundle.putBoolean(entry.getKey(), false);
                break;
            }
        }
        // Apply the revoked restrictions to the package.
        dpm.setApplicationRestrictions(admin, packageName, permBundle);
    }

    /**
     * The Context is held weakly, so once it is collected revokeKioskMode quietly does nothing
     * until a new one is set.
     */
    public void setContext(Context c) {
        contextRef = new WeakReference<Context>(c);
    }

    public void clearContext() {
        contextRef = new WeakReference<Context>(null);

    }
}

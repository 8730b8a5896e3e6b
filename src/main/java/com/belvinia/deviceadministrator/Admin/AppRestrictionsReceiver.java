/*
 * Passes every permission request that reaches this restrictions provider to the
 * RestrictionsHelper singleton, which decides it and answers on a background thread.
 */
package com.belvinia.deviceadministrator.Admin;

import android.content.Context;
import android.os.PersistableBundle;
import android.service.restrictions.RestrictionsReceiver;

public class AppRestrictionsReceiver extends RestrictionsReceiver { // Restrictions provider receiving permission requests from apps

    @Override
    public void onRequestPermission(Context context, String packageName, String requestType, String requestId, PersistableBundle request) {
        RestrictionsHelper.getInstance().respondToPermissionRequest(context, packageName, requestType, requestId, request);
    }
}

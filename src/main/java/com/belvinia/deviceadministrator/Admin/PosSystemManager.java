/*
 * Wraps the system service registered as "pos" and calls each of its methods by reflection. Every
 * call logs and swallows failures, returning false or doing nothing; a null service lands in the
 * same catch because getClass throws inside the try. startSystemUi is the one asynchronous path. A
 * static flag shared by all instances lets only one background thread at a time enable the system
 * UI, wait three seconds and show it.
 */
package com.belvinia.deviceadministrator.Admin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

class PosSystemManager {
    private static final String TAG = "POSSystemManager";

    private Object posService;
    /**
     * Static so that separate instances, such as those created on each lock task callback, do not
     * start overlapping threads. It is set before the thread starts and cleared when the task
     * ends.
     */
    private static boolean systemUiStarting;

    void startSystemUi() {
        if (!systemUiStarting) {
            systemUiStarting = true;
            Thread t = new Thread(enableSystemUiTask);
            t.start();
        }
    }

    boolean isKioskMode() {
        try {
            Log.d(TAG, "get Kiosk mode");
            Method getKioskModeMethod = posService.getClass().getMethod("getKioskMode");
            // A non-boolean or null result throws on unboxing and falls through to false.
            return (boolean)getKioskModeMethod.invoke(posService);
        } catch (Exception e) {
            Log.e(TAG, "Failed to get Kiosk mode");
            e.printStackTrace();
        }
        return false;
    }

    boolean clearDeviceOwnerService() {
        try {
            Log.d(TAG, "Removing device owner");
            Method clearDeviceOwnerMethod = posService.getClass().getMethod("clearDeviceOwner");
            clearDeviceOwnerMethod.invoke(posService);
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to clear device owner");
            e.printStackTrace();
            return false;
        }
    }

    boolean setDeviceOwnerService(String pkg, Class adminReceiverClass) {
        try {
            // Builds the flattened component name, for example
            // com.belvinia.deviceadministrator/com.belvinia.deviceadministrator.Admin.AdminReceiver.
            final String fullReceiverName = pkg + "/" + adminReceiverClass.getCanonicalName();

            Log.d(TAG, "Adding device owner");
            Method setDeviceOwnerMethod = posService.getClass().getMethod("setDeviceOwner", String.class);
            setDeviceOwnerMethod.invoke(posService, fullReceiverName);
            return true;
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to set device owner");
            e.printStackTrace();
            return false;
        }
    }

    void setKioskMode(boolean enable) {
        try {
            Log.d(TAG, "setting Kiosk mode : " + (enable ? "on" : "off"));
            Method setKioskModeMethod = posService.getClass().getMethod("setKioskModeWithoutReboot", boolean.class);
            setKioskModeMethod.invoke(posService, enable);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to set Kiosk mode");
            e.printStackTrace();
        }
    }

    /**
     * Only checks that setSystemUIOn exists; nothing is invoked.
     */
    boolean supportsSystemUi() {
        try {
            posService.getClass().getMethod("setSystemUIOn");
            return true;
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private Handler handler = new Handler();

    private Runnable enableSystemUiTask = new Runnable() {
        @Override
        public void run() {
            try {
                Log.d(TAG, "enabling System UI ");
                Method setSystemUiOnMethod = posService.getClass().getMethod("setSystemUIOn");
                setSystemUiOnMethod.invoke(posService);

                Log.d(TAG, "waiting some time to finish POS initialization after enabling System UI to start it");

                // Give the POS service time to initialize before showing the system UI.
                Thread.sleep(3000);

                Method showSystemUiMethod = posService.getClass().getMethod("showSystemUI");
                showSystemUiMethod.invoke(posService);
            } catch (Exception e) {
                Log.e(TAG, "Failed to enable system UI");
                e.printStackTrace();
            }
            // Cleared whether or not the calls succeeded, so a later startSystemUi can try again.
            systemUiStarting = false;
        }
    };

    /**
     * The service is looked up once; a null result is only logged, and every later call then fails
     * inside its try.
     */
    PosSystemManager(Context context) {
        posService = context.getSystemService("pos");

        if (posService == null) {
            Log.e(TAG, "Null POS Service");
        }
    }
}

/*
 * Chooses the device-owner mechanism from the device model: two checks compare Build.MODEL with
 * one constant each, and the third is left to DeviceSpecificsHelper.
 */
package device;

import android.os.Build;

import com.belvinia.deviceadministrator.Util.DeviceSpecificsHelper;
import com.belvinia.deviceadministrator.Util.DeviceSpecificsHelper.DeviceSpecifics;

/**
 * Tells which mechanism this device model offers to set or clear the device owner.
 */
public class DeviceOwnerCapabilities {
    /**
     * The vendor's SET_DEVOWNER activity (admin.DeviceOwnerHelper).
     */
    public static boolean supportsDeviceOwnerHelper() {
        return DeviceSpecificsHelper.isModelPM500Compatible();
    }

    /**
     * The dpm shell command (admin.AdminHelper).
     */
    public static boolean supportsAdminHelper() {
        // equals is called on the constant, so a null Build.MODEL yields false rather than an
        // exception.
        return DeviceSpecifics.MODEL_CHD7A.equals(Build.MODEL);
    }

    /**
     * The "pos" system service (Admin.PosSystemManager).
     */
    public static boolean supportsPosService() {
        return DeviceSpecifics.MODEL_CHD6800.equals(Build.MODEL);
    }
}

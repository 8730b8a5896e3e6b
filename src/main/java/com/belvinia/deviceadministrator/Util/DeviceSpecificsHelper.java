/*
 * Checks the running device's Build.MODEL against a fixed list of model names.
 */
package com.belvinia.deviceadministrator.Util;

import android.os.Build;

public class DeviceSpecificsHelper {
    public static boolean isModelPM500Compatible(){
        // Matching is exact and case-sensitive: only PM500 and PM550 return true, and the CHD
        // constants are not used here.
        switch(Build.MODEL){
            case DeviceSpecifics.MODEL_PM500:
            case DeviceSpecifics.MODEL_PM550:
                return true;
            default:
                return false;
        }
    }

    public static class DeviceSpecifics{
        public static final String MODEL_PM500 = "PM500";
        public static final String MODEL_PM550 = "PM550";
        public static final String MODEL_CHD7A = "CHD7A";
        public static final String MODEL_CHD6800 = "CHD6800";
    }
}

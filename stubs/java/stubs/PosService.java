/*
 * Records in plain fields what the app asks of the pos service. showSystemUI marks the UI shown
 * only after setSystemUIOn.
 */
package stubs;

/**
 * STAND-IN for the vendor's "pos" system service of the CHD6800 (a device service, not rebuilt).
 * It holds the members that Admin.PosSystemManager calls by reflection and keeps their state, so
 * that a test or the host can read what the app asked of the device. ShadowPosContext serves it as
 * getSystemService("pos") under Robolectric.
 */
public class PosService {
    private boolean kioskMode;
    private String deviceOwner;
    private boolean systemUiOn;
    private boolean systemUiShown;

    public boolean getKioskMode() {
        return kioskMode;
    }

    public void setKioskModeWithoutReboot(boolean enable) {
        kioskMode = enable;
    }

    /**
     * @param component "package/receiver class"
     */
    public void setDeviceOwner(String component) {
        deviceOwner = component;
    }

    public void clearDeviceOwner() {
        deviceOwner = null;
    }

    public void setSystemUIOn() {
        systemUiOn = true;
    }

    public void showSystemUI() {
        systemUiShown = systemUiOn;
    }

    public String getDeviceOwner() {
        return deviceOwner;
    }
}

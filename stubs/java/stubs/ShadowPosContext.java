/*
 * Gives one shared PosService for "pos" from every context, and each reset between tests replaces
 * it.
 */
package stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * STAND-IN part of the host: Robolectric's context, which also serves the device's "pos" service
 * (one PosService for every context of the app, new for each test). Registered in
 * robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowPosContext extends ShadowContextImpl {
    private static PosService posService = new PosService();

    public static PosService getPosService() {
        return posService;
    }

    @Override
    @Implementation
    protected Object getSystemService(String name) {
        return "pos".equals(name) ? posService : super.getSystemService(name);
    }

    @Resetter
    public static void reset() {
        ShadowContextImpl.reset();
        posService = new PosService();
    }
}

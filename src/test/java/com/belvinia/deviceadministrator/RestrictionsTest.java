/*
 * Tests how the app, as device owner, grants kiosk (lock task) mode to other apps on request,
 * applies user restrictions picked in its dialogs, and blocks safe mode. installKioskApp registers
 * a package whose restrictions come from a prebuilt resource file. requestKioskMode sends a
 * permission request through AppRestrictionsReceiver and polls the same bundle for the answer.
 * flip toggles dialog switches, and blocked reads back the restrictions in force as a sorted list.
 * Every test starts with the admin component already made device owner by becomeOwner.
 */
package com.belvinia.deviceadministrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.UserManager;
import android.widget.CompoundButton;

import com.belvinia.deviceadministrator.Admin.AppRestrictionsReceiver;
import com.belvinia.deviceadministrator.Admin.DeviceOwnerManager;
import com.belvinia.deviceadministrator.ui.Dialogs.OwnerSettingsDialog;
import com.belvinia.deviceadministrator.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class RestrictionsTest extends AppTestBase {
    private static final String KIOSK_APP = "com.example.kiosk";
    private static final String SECOND_KIOSK_APP = "com.example.kiosk.second";

    @Before
    public void becomeOwner() {
        dpm.setDeviceOwner(admin);
    }

    /** Installs another app, whose manifest restrictions declare kiosk_mode_permitted. */
    private void installKioskApp(String packageName) throws Exception {
        AssetManager assets = AssetManager.class.newInstance();
        // addAssetPath is hidden, so it is reached by reflection. target/kiosk-app.ap_ must exist
        // when the test runs, or getIdentifier below finds nothing and returns 0.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, "target/kiosk-app.ap_");
        Resources resources = new Resources(assets, app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        // The XML is looked up under KIOSK_APP's package even when SECOND_KIOSK_APP is installed,
        // so both packages declare the same restrictions resource from the same file.
        info.applicationInfo.metaData.putInt(RestrictionsManager.META_DATA_APP_RESTRICTIONS,
                resources.getIdentifier("kiosk_restrictions", "xml", KIOSK_APP));
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registering these Resources for the package lets package-manager lookups of that
        // package's resources reach the compiled restrictions XML.
        ShadowPackageManager.resources.put(packageName, resources);
    }

    /** The app asks for kiosk mode; returns the answer once it is given. */
    private PersistableBundle requestKioskMode(String packageName) throws InterruptedException {
        PersistableBundle request = new PersistableBundle();
        request.putBoolean("kiosk_mode_permitted", true);
        // The receiver is called directly. The answer is expected to be written into this same
        // request bundle, later rather than before the call returns.
        new AppRestrictionsReceiver().onRequestPermission(app, packageName, RestrictionsManager.REQUEST_TYPE_APPROVAL, "request-1", request);
        // Polls up to 50 times at 100 ms, about 5 seconds. After that the bundle is returned
        // without a result and the caller's asserts fail.
        for (int i = 0; i < 50 && !request.containsKey(RestrictionsManager.RESPONSE_KEY_RESULT); i++) {
            Thread.sleep(100);
        }
        return request;
    }

    @Test
    public void providerGrantsKioskModeAndClearingOwnerRevokesIt() throws Exception {
        installKioskApp(KIOSK_APP);
        installKioskApp(SECOND_KIOSK_APP);
        PersistableBundle request = requestKioskMode(KIOSK_APP);
        // The answer echoes the request id that was passed in.
        assertEquals("request-1", request.getString(RestrictionsManager.REQUEST_KEY_ID));
        assertEquals(RestrictionsManager.RESULT_APPROVED, request.getInt(RestrictionsManager.RESPONSE_KEY_RESULT));
        assertTrue(policy.isLockTaskPermitted(KIOSK_APP));
        assertTrue(policy.getApplicationRestrictions(admin, KIOSK_APP).getBoolean("kiosk_mode_permitted"));
        // A second app is permitted beside the first.
        assertEquals(RestrictionsManager.RESULT_APPROVED, requestKioskMode(SECOND_KIOSK_APP).getInt(RestrictionsManager.RESPONSE_KEY_RESULT));
        assertTrue(policy.isLockTaskPermitted(KIOSK_APP));
        assertTrue(policy.isLockTaskPermitted(SECOND_KIOSK_APP));

        // Device owner is turned off through the app's own call, which must revoke both grants and
        // clear the restrictions.
        DeviceOwnerManager.setDeviceOwnerEnabled(Robolectric.buildActivity(MainActivity.class).setup().get(), false);
        assertFalse(policy.isLockTaskPermitted(KIOSK_APP));
        assertFalse(policy.isLockTaskPermitted(SECOND_KIOSK_APP));
        // The default of true makes this fail when the key is absent, so the restriction must be
        // present and explicitly false.
        assertFalse(policy.getApplicationRestrictions(admin, KIOSK_APP).getBoolean("kiosk_mode_permitted", true));
        assertFalse(policy.getApplicationRestrictions(admin, SECOND_KIOSK_APP).getBoolean("kiosk_mode_permitted", true));
        // Three events in order: one grant for each app, then a single entry for clearing them
        // all.
        assertEquals(Arrays.asList("KioskMode: Kiosk mode permitted", "KioskMode: Kiosk mode permitted",
                "KioskMode: Kiosk mode permissions cleared"), texts(events(3)));
    }

    /**
     * Inverts each listed switch once, so a checked switch ends unchecked. Returning the dialog
     * lets the caller chain the confirm or cancel click.
     */
    private static Dialog flip(Dialog dialog, int... switches) {
        for (int id : switches) {
            CompoundButton restriction = dialog.findViewById(id);
            restriction.setChecked(!restriction.isChecked());
        }
        return dialog;
    }

    /** The user restrictions in force, sorted. */
    private List<String> blocked() {
        Bundle restrictions = ((UserManager) app.getSystemService(Context.USER_SERVICE)).getUserRestrictions();
        List<String> blocked = new ArrayList<>();
        // The TreeSet sorts keys so lists compare in a fixed order, e.g. no_add_user,
        // no_modify_accounts, no_remove_user. Keys stored as false are left out.
        for (String key : new TreeSet<>(restrictions.keySet())) {
            if (restrictions.getBoolean(key)) {
                blocked.add(key);
            }
        }
        return blocked;
    }

    @Test
    public void dialogAppliesOnlyTheFlippedRestrictions() throws Exception {
        // Factory reset is already blocked before the activity starts, so the dialog must open
        // with its switch checked.
        policy.addUserRestriction(admin, UserManager.DISALLOW_FACTORY_RESET);
        setPassword(PASSWORD);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_user_restrictions).performClick();
        Dialog dialog = passGate(PASSWORD);
        assertTrue(((CompoundButton) dialog.findViewById(R.id.switch_factory_reset)).isChecked());
        assertFalse(((CompoundButton) dialog.findViewById(R.id.switch_install_apps)).isChecked());

        // Install apps goes from off to on and factory reset from on to off. Only these two
        // changes are expected to be applied and logged.
        flip(dialog, R.id.switch_install_apps, R.id.switch_factory_reset).findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals(Arrays.asList(UserManager.DISALLOW_INSTALL_APPS), blocked());
        assertEquals(Arrays.asList("Restriction: no_install_apps restriction set",
                "Restriction: no_factory_reset restriction cleared"), texts(events(2)));
    }

    @Test
    public void ownerSettingsDialogBlocksAccountsAndUsersTogetherAndCancelAppliesNothing() throws Exception {
        setPassword(PASSWORD);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        OwnerSettingsDialog.openOwnerSettingsDialog(activity);
        // Confirming the single account-control switch must block three restrictions at once: add
        // user, modify accounts and remove user.
        flip(passGate(PASSWORD), R.id.switch_account_control).findViewById(R.id.dialog_confirm_button).performClick();
        OwnerSettingsDialog.openOwnerSettingsDialog(activity);
        // The apps-control flip is cancelled, so nothing it controls may appear in the list below.
        flip(passGate(PASSWORD), R.id.switch_apps_control).findViewById(R.id.dialog_cancel_button).performClick();

        assertEquals(Arrays.asList(UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_MODIFY_ACCOUNTS,
                UserManager.DISALLOW_REMOVE_USER), blocked());
    }

    @Test
    public void safeBootIsARestrictionFromApi23AndAPreferenceBelow() {
        HashMap<String, Boolean> map = new HashMap<>();
        map.put(UserManager.DISALLOW_SAFE_BOOT, true);
        DeviceOwnerManager.applyRestrictions(app, map);
        // At the run's SDK level, DISALLOW_SAFE_BOOT applied as a user restriction reads back as
        // safe mode blocked.
        assertTrue(DeviceOwnerManager.isSafeModeBlocked(app));

        // Below API 23, isSafeModeBlocked ignores the restriction set above and reads the
        // SAFE_MODE_BOOT flag in DEVICE_OWNER_PREFS instead, which setSafeModeBlocked writes.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertFalse(DeviceOwnerManager.isSafeModeBlocked(app));
            DeviceOwnerManager.setSafeModeBlocked(app, true);
            assertTrue(app.getSharedPreferences("DEVICE_OWNER_PREFS", 0).getBoolean("SAFE_MODE_BOOT", false));
            assertTrue(DeviceOwnerManager.isSafeModeBlocked(app));
        } finally {
            // SDK_INT is static and seen by later tests, so it is put back to 35 in finally, even
            // when an assert fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}

/*
 * Shows seven user-restriction switches after a password check: app control, installing apps,
 * uninstalling apps, factory reset, debugging features, account changes and safe boot. Each
 * restriction is read once from DeviceOwnerManager when the dialog is created, kept as a boolean
 * baseline and shown on its switch. On confirm, only the restrictions whose switch now differs
 * from the baseline are written back, each through its own DeviceOwnerManager setter. Cancel
 * writes nothing.
 */
package com.belvinia.deviceadministrator.ui.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import androidx.appcompat.widget.SwitchCompat;

import com.belvinia.deviceadministrator.Admin.DeviceOwnerManager;
import com.belvinia.deviceadministrator.R;

public class OwnerSettingsDialog extends Dialog implements android.view.View.OnClickListener{

    private SwitchCompat mSwitchAppsControl;

    private SwitchCompat mSwitchInstallApps;
    private SwitchCompat mSwitchUninstallApps;
    private SwitchCompat mSwitchFactoryReset;
    private SwitchCompat mSwitchDebugFeatures;
    private SwitchCompat mSwitchAccountControl;
    private SwitchCompat mSwitchSafeBoot;

    private boolean mAppsControlRestrictionEnabled;
    private boolean mInstallAppsRestrictionEnabled;
    private boolean mUninstallAppsRestrictionEnabled;
    private boolean mFactoryResetRestrictionEnabled;
    private boolean mDebugFeaturesRestrictionEnabled;
    private boolean mAccountControlRestrictionEnabled;
    private boolean mSafeBootRestrictionEnabled;


    /**
     * Unlike the other dialogs, no owner activity is set; every DeviceOwnerManager call here uses
     * getContext().
     */
    private OwnerSettingsDialog(Context context) {
        super(context);
    }

    /**
     * The PasswordDialog gates access: this dialog is built only when the callback reports
     * accessGranted as true, using the activity that the callback passes.
     */
    public static void openOwnerSettingsDialog(final Activity context) {
        PasswordDialog dialog = new PasswordDialog(context);
        dialog.setOnPasswordDialogResultListener(new PasswordDialog.OnPasswordDialogResultListener() {
            @Override
            public void onPasswordDialogResult(Activity context, boolean accessGranted) {
                if (accessGranted) {
                    new OwnerSettingsDialog(context).show();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getContext().getResources().getString(R.string.manage_user_restrictions));
        setContentView(R.layout.dialog_admin_settings);
        // setContentView must run before this lookup and before setupControls, or the views are
        // not inflated yet and findViewById returns null.
        final View v = findViewById(R.id.id_settings_root);
        setupControls(v);

    }


    /**
     * Buttons are found through the dialog, while switches are found under root, so the switches
     * must lie inside id_settings_root in the layout. Each baseline flag is stored at the same
     * time its switch is set, so onClick compares against the state at the moment the dialog
     * opened.
     */
    private void setupControls(View root) {
        Button confirmButton = (Button) findViewById(R.id.dialog_confirm_button);
        Button cancelButton = (Button) findViewById(R.id.dialog_cancel_button);


        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        mSwitchAppsControl = (SwitchCompat)root.findViewById(R.id.switch_apps_control);
        mSwitchInstallApps = (SwitchCompat)root.findViewById(R.id.switch_install_apps);
        mSwitchUninstallApps = (SwitchCompat)root.findViewById(R.id.switch_uninstall_apps);
        mSwitchFactoryReset = (SwitchCompat)root.findViewById(R.id.switch_factory_reset);
        mSwitchDebugFeatures = (SwitchCompat)root.findViewById(R.id.switch_debug_features);
        mSwitchAccountControl = (SwitchCompat)root.findViewById(R.id.switch_account_control);
        mSwitchSafeBoot = (SwitchCompat)root.findViewById(R.id.switch_safe_boot);


        // Every pair follows one pattern: read the blocked state, store it and check the switch to
        // match. For example, if factory reset is blocked, mFactoryResetRestrictionEnabled is true
        // and its switch starts on.
        mAppsControlRestrictionEnabled = DeviceOwnerManager.isAppControlBlocked(getContext());
        mSwitchAppsControl.setChecked(mAppsControlRestrictionEnabled);

        mInstallAppsRestrictionEnabled = DeviceOwnerManager.isInstallAppsBlocked(getContext());
        mSwitchInstallApps.setChecked(mInstallAppsRestrictionEnabled);

        mUninstallAppsRestrictionEnabled = DeviceOwnerManager.isUninstallBlocked(getContext());
        mSwitchUninstallApps.setChecked(mUninstallAppsRestrictionEnabled);

        mFactoryResetRestrictionEnabled = DeviceOwnerManager.isFactoryResetBlocked(getContext());
        mSwitchFactoryReset.setChecked(mFactoryResetRestrictionEnabled);

        mDebugFeaturesRestrictionEnabled = DeviceOwnerManager.isDebuggingBlocked(getContext());
        mSwitchDebugFeatures.setChecked(mDebugFeaturesRestrictionEnabled);

        // The read uses isModifyAccountsBlocked, while onClick writes with setAccountsBlocked;
        // both apply to this one switch.
        mAccountControlRestrictionEnabled = DeviceOwnerManager.isModifyAccountsBlocked(getContext());
        mSwitchAccountControl.setChecked(mAccountControlRestrictionEnabled);

        mSafeBootRestrictionEnabled = DeviceOwnerManager.isSafeModeBlocked(getContext());
        mSwitchSafeBoot.setChecked(mSafeBootRestrictionEnabled);


    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.dialog_cancel_button:
                dismiss();
                break;
            case R.id.dialog_confirm_button:
                // Dismissing first does not lose the choices, because the switch objects stay in
                // fields and keep their checked state.
                dismiss();
                // Comparing against the baseline skips the setters for untouched switches: turning
                // on only the debugging switch leads to a single setDebuggingBlocked(context,
                // true) call and no other writes.
                if(mAppsControlRestrictionEnabled!=mSwitchAppsControl.isChecked()){
                    DeviceOwnerManager.setAppControlBlocked(getContext(),mSwitchAppsControl.isChecked());
                }
                if(mInstallAppsRestrictionEnabled!=mSwitchInstallApps.isChecked()){
                    DeviceOwnerManager.setInstallAppsBlocked(getContext(),mSwitchInstallApps.isChecked());
                }
                if(mUninstallAppsRestrictionEnabled!=mSwitchUninstallApps.isChecked()){
                    DeviceOwnerManager.setUninstallBlocked(getContext(),mSwitchUninstallApps.isChecked());
                }
                if(mFactoryResetRestrictionEnabled!=mSwitchFactoryReset.isChecked()){
                    DeviceOwnerManager.setFactoryResetBlocked(getContext(),mSwitchFactoryReset.isChecked());
                }
                if(mDebugFeaturesRestrictionEnabled!=mSwitchDebugFeatures.isChecked()){
                    DeviceOwnerManager.setDebuggingBlocked(getContext(),mSwitchDebugFeatures.isChecked());
                }
                if(mAccountControlRestrictionEnabled!=mSwitchAccountControl.isChecked()){
                    DeviceOwnerManager.setAccountsBlocked(getContext(),mSwitchAccountControl.isChecked());
                }
                if(mSafeBootRestrictionEnabled!=mSwitchSafeBoot.isChecked()){
                    DeviceOwnerManager.setSafeModeBlocked(getContext(),mSwitchSafeBoot.isChecked());
                }

                break;
        }
    }
}

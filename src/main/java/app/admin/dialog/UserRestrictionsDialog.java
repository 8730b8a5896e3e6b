/*
 * Lets an admin toggle seven device restrictions after passing the password prompt.
 * showUserRestrictionsDialog opens a PasswordDialog and builds this dialog only on a granted
 * result. onCreate sets the layout, and bindSwitches wires the buttons. bindSwitches then reads
 * each restriction's current blocked state from DeviceOwnerManager into its matching initial field
 * and presets its switch. Confirm dismisses and, per restriction, calls the DeviceOwnerManager
 * setter only if the switch differs from its snapshot, so untouched restrictions are never
 * rewritten. Cancel discards all changes.
 */
package app.admin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import com.belvinia.deviceadministrator.Admin.DeviceOwnerManager;
import com.belvinia.deviceadministrator.R;

public class UserRestrictionsDialog extends Dialog implements View.OnClickListener {

	private SwitchCompat appsControlSwitch;
	private SwitchCompat installAppsSwitch;
	private SwitchCompat uninstallAppsSwitch;
	private SwitchCompat factoryResetSwitch;
	private SwitchCompat debugFeaturesSwitch;
	private SwitchCompat accountControlSwitch;
	private SwitchCompat safeBootSwitch;

	/**
	 * One snapshot per switch, filled in bindSwitches before the user can toggle anything, because
	 * onClick compares against them.
	 */
	private boolean initialAppsControl;
	private boolean initialInstallApps;
	private boolean initialUninstallApps;
	private boolean initialFactoryReset;
	private boolean initialDebugFeatures;
	private boolean initialAccountControl;
	private boolean initialSafeBoot;

	/**
	 * No owner activity is set here. Every DeviceOwnerManager call in this dialog takes the
	 * dialog's context instead.
	 */
	private UserRestrictionsDialog(Context context) {
		super(context);
	}

	public static void showUserRestrictionsDialog(final Activity context) {
		PasswordDialog dialog = new PasswordDialog(context);
		dialog.setListener(new PasswordDialog.PasswordCallback() {

			@Override
			public void onResult(Activity activity, boolean granted) {
				if (granted) {
					new UserRestrictionsDialog(activity).show();
				}
			}
		});
		dialog.show();
	}

	/**
	 * Buttons are looked up on the dialog, and switches inside settingsView, the root passed from
	 * onCreate. This must run after setContentView so that the views exist.
	 */
	private void bindSwitches(View settingsView) {

		Button confirm = (Button) findViewById(R.id.dialog_confirm_button);
		Button cancel = (Button) findViewById(R.id.dialog_cancel_button);

		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);

		appsControlSwitch = (SwitchCompat) settingsView.findViewById(R.id.switch_apps_control);
		installAppsSwitch = (SwitchCompat) settingsView.findViewById(R.id.switch_install_apps);
		uninstallAppsSwitch = (SwitchCompat) settingsView.findViewById(R.id.switch_uninstall_apps);
		factoryResetSwitch = (SwitchCompat) settingsView.findViewById(R.id.switch_factory_reset);
		debugFeaturesSwitch = (SwitchCompat) settingsView.findViewById(R.id.switch_debug_features);
		accountControlSwitch = (SwitchCompat) settingsView.findViewById(R.id.switch_account_control);
		safeBootSwitch = (SwitchCompat) settingsView.findViewById(R.id.switch_safe_boot);

		// A checked switch means the restriction is blocked, so each switch mirrors its isXBlocked
		// result directly.
		initialAppsControl = DeviceOwnerManager.isAppControlBlocked(getContext());
		appsControlSwitch.setChecked(initialAppsControl);

		initialInstallApps = DeviceOwnerManager.isInstallAppsBlocked(getContext());
		installAppsSwitch.setChecked(initialInstallApps);

		initialUninstallApps = DeviceOwnerManager.isUninstallBlocked(getContext());
		uninstallAppsSwitch.setChecked(initialUninstallApps);

		initialFactoryReset = DeviceOwnerManager.isFactoryResetBlocked(getContext());
		factoryResetSwitch.setChecked(initialFactoryReset);

		initialDebugFeatures = DeviceOwnerManager.isDebuggingBlocked(getContext());
		debugFeaturesSwitch.setChecked(initialDebugFeatures);

		initialAccountControl = DeviceOwnerManager.isModifyAccountsBlocked(getContext());
		accountControlSwitch.setChecked(initialAccountControl);

		initialSafeBoot = DeviceOwnerManager.isSafeModeBlocked(getContext());
		safeBootSwitch.setChecked(initialSafeBoot);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_cancel_button:
			dismiss();
			break;
		case R.id.dialog_confirm_button:
			dismiss();

			// Each restriction is compared separately. For example, if only the factory reset
			// switch went from false to true, just setFactoryResetBlocked(true) is called and the
			// other six are left alone.
			if (initialAppsControl != appsControlSwitch.isChecked()) {
				DeviceOwnerManager.setAppControlBlocked(getContext(), appsControlSwitch.isChecked());
			}

			if (initialInstallApps != installAppsSwitch.isChecked()) {
				DeviceOwnerManager.setInstallAppsBlocked(getContext(), installAppsSwitch.isChecked());
			}
			if (initialUninstallApps != uninstallAppsSwitch.isChecked()) {
				DeviceOwnerManager.setUninstallBlocked(getContext(), uninstallAppsSwitch.isChecked());
			}
			if (initialFactoryReset != factoryResetSwitch.isChecked()) {
				DeviceOwnerManager.setFactoryResetBlocked(getContext(), factoryResetSwitch.isChecked());
			}
			if (initialDebugFeatures != debugFeaturesSwitch.isChecked()) {
				DeviceOwnerManager.setDebuggingBlocked(getContext(), debugFeaturesSwitch.isChecked());
			}
			if (initialAccountControl != accountControlSwitch.isChecked()) {
				// The setter here is setAccountsBlocked, while the snapshot came from
				// isModifyAccountsBlocked. Both belong to the account control switch.
				DeviceOwnerManager.setAccountsBlocked(getContext(), accountControlSwitch.isChecked());
			}
			if (initialSafeBoot != safeBootSwitch.isChecked()) {
				DeviceOwnerManager.setSafeModeBlocked(getContext(), safeBootSwitch.isChecked());
			}

			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getContext().getResources().getString(R.string.manage_user_restrictions));
		setContentView(R.layout.dialog_admin_settings);
		// The settings root is passed in so that the switch lookups are scoped to that container.
		bindSwitches(this.findViewById(R.id.id_settings_root));
	}
}

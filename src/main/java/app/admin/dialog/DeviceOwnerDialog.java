/*
 * Puts a device-owner settings dialog behind the admin password. showDeviceOwnerDialog first shows
 * a PasswordDialog, and only a granted result opens this dialog. onCreate reads whether the app is
 * device owner into initialOwnerState and presets the kiosk switch to match. On confirm the switch
 * is compared with that snapshot, and DeviceOwnerManager is called only when the state changed,
 * followed by a toast naming the new state.
 */
package app.admin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.belvinia.deviceadministrator.Admin.DeviceOwnerManager;
import com.belvinia.deviceadministrator.R;

public class DeviceOwnerDialog extends Dialog implements View.OnClickListener {

	private final String tag = getClass().getSimpleName();

	private SwitchCompat kioskSwitch;
	/**
	 * Snapshot taken in onCreate; confirm compares against it so that an unchanged switch makes no
	 * DeviceOwnerManager call and shows no toast.
	 */
	private boolean initialOwnerState;

	private DeviceOwnerDialog(Activity activity) {
		super(activity);
		// Kept so onClick can pass the owning activity, not just a context, to
		// DeviceOwnerManager.setDeviceOwnerEnabled.
		setOwnerActivity(activity);
	}

	public static void showDeviceOwnerDialog(final Activity context) {
		PasswordDialog dialog = new PasswordDialog(context);
		dialog.setListener(new PasswordDialog.PasswordCallback() {

			@Override
			public void onResult(Activity activity, boolean granted) {
				if (granted) {
					// Built on the activity handed back by the callback, which is the password
					// dialog's owner activity.
					new DeviceOwnerDialog(activity).show();
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.dialog_cancel_button:
			dismiss();
			break;
		case R.id.dialog_confirm_button:
			dismiss();
			// Example: the app was owner at open (true) and the switch is now off, so true !=
			// false and ownership is cleared with the cleared message. A switch left on skips
			// both.
			if (initialOwnerState != kioskSwitch.isChecked()) {
				DeviceOwnerManager.setDeviceOwnerEnabled(getOwnerActivity(), kioskSwitch.isChecked());
				Toast.makeText(getContext(), kioskSwitch.isChecked() ? getContext().getResources().getString(R.string.device_owner_set) : getContext().getResources().getString(R.string.device_owner_cleared),
								Toast.LENGTH_LONG)
						.show();
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(getContext().getResources().getString(R.string.device_owner));
		setContentView(R.layout.device_owner);

		Button confirm = (Button) findViewById(R.id.dialog_confirm_button);
		Button cancel = (Button) findViewById(R.id.dialog_cancel_button);

		kioskSwitch = (SwitchCompat) findViewById(R.id.dialog_kiosk_switch);

		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);

		initialOwnerState = DeviceOwnerManager.isDeviceOwner(getContext());
		// Only the true case touches the switch; otherwise it keeps the state it has after
		// setContentView.
		if (initialOwnerState) {
			kioskSwitch.setChecked(true);
		}

	}
}

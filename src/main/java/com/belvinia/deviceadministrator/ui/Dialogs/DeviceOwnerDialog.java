/*
 * Lets the user turn device-owner status on or off after a password check. openDeviceOwnerDialog
 * shows a PasswordDialog first and builds this dialog only when the password matches. The dialog
 * reads the current status once in onCreate and shows it on a switch. On confirm, it asks
 * DeviceOwnerManager for a change only if the switch differs from that reading.
 */
package com.belvinia.deviceadministrator.ui.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import androidx.appcompat.widget.SwitchCompat;
import android.widget.Toast;

import com.belvinia.deviceadministrator.Admin.DeviceOwnerManager;
import com.belvinia.deviceadministrator.R;

public class DeviceOwnerDialog extends Dialog implements android.view.View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private SwitchCompat mDeviceOwnerSwitch;

    private boolean mIsDeviceOwner;

    /**
     * The owner activity is set here because onClick passes getOwnerActivity() to
     * DeviceOwnerManager.setDeviceOwnerEnabled.
     */
    private DeviceOwnerDialog(Activity context) {
        super(context);
        setOwnerActivity(context);
    }

    /**
     * Nothing opens if the password is wrong or cancelled; the activity passed to the callback is
     * the password dialog's owner, and it becomes this dialog's owner too.
     */
    public static void openDeviceOwnerDialog(final Activity context) {
        PasswordDialog dialog = new PasswordDialog(context);
        dialog.setOnPasswordDialogResultListener(new PasswordDialog.OnPasswordDialogResultListener() {
            @Override
            public void onPasswordDialogResult(Activity context, boolean accessGranted) {
                if (accessGranted) {
                    new DeviceOwnerDialog(context).show();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getContext().getResources().getString(R.string.device_owner));

        setContentView(R.layout.device_owner);

        Button confirmButton = (Button) findViewById(R.id.dialog_confirm_button);
        Button cancelButton = (Button) findViewById(R.id.dialog_cancel_button);
        // The switch id is dialog_kiosk_switch even though this is the device-owner layout;
        // findViewById returns null if R.layout.device_owner lacks it.
        mDeviceOwnerSwitch = (SwitchCompat) findViewById(R.id.dialog_kiosk_switch);


        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);


        // This snapshot is the baseline for onClick; it is not read again if the status changes
        // while the dialog is open.
        mIsDeviceOwner = DeviceOwnerManager.isDeviceOwner(getContext());
        if(mIsDeviceOwner){
            mDeviceOwnerSwitch.setChecked(true);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_confirm_button:
                dismiss();
                // If the switch is left unchanged, confirm only closes the dialog.
                if(mIsDeviceOwner!=mDeviceOwnerSwitch.isChecked()){
                    DeviceOwnerManager.setDeviceOwnerEnabled(getOwnerActivity(),mDeviceOwnerSwitch.isChecked());
                    // The toast reports the requested state, not a state read back from
                    // DeviceOwnerManager.
                    if(mDeviceOwnerSwitch.isChecked()){
                        Toast.makeText(getContext(),getContext().getResources().getString(R.string.device_owner_set),Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(getContext(),getContext().getResources().getString(R.string.device_owner_cleared),Toast.LENGTH_LONG).show();
                    }

                }
                break;
            // Cancel discards any change to the switch.
            case R.id.dialog_cancel_button:
                dismiss();
                break;
        }
    }
}

/*
 * Builds the main screen: the event list is bound to the adapter held by AdminEventManager, and
 * each button opens a dialog or starts the export. The export runs in two steps, first a document
 * request through startActivityForResult, then EventLogExporter writing to the returned URI and
 * reporting back through ExportListener. onActivityResult routes device-owner results to
 * DeviceOwnerHelper before it looks at the export code.
 */
package com.belvinia.deviceadministrator.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.belvinia.deviceadministrator.R;

import admin.AdminEventManager;
import admin.DeviceOwnerHelper;
import admin.EventLogExporter;
import app.admin.dialog.DeviceOwnerDialog;
import app.admin.dialog.PasswordHelper;
import app.admin.dialog.UserRestrictionsDialog;

/**
 * The launcher: the event list and a button for each admin screen and for the export.
 */
public class MainActivity extends Activity implements View.OnClickListener, EventLogExporter.ExportListener {
    /**
     * The request code of the export request; DeviceOwnerHelper.isDeviceOwnerRequest must not
     * claim it, since that check runs first.
     */
    private static final int REQUEST_EXPORT = 4100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((ListView) findViewById(R.id.event_list)).setAdapter(AdminEventManager.getInstance().getEventCursor());
        findViewById(R.id.button_device_owner).setOnClickListener(this);
        findViewById(R.id.button_user_restrictions).setOnClickListener(this);
        findViewById(R.id.button_change_password).setOnClickListener(this);
        findViewById(R.id.button_export).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_device_owner:
                DeviceOwnerDialog.showDeviceOwnerDialog(this);
                break;
            case R.id.button_user_restrictions:
                UserRestrictionsDialog.showUserRestrictionsDialog(this);
                break;
            case R.id.button_change_password:
                PasswordHelper.showChangePasswordDialog(this);
                break;
            case R.id.button_export:
                startActivityForResult(EventLogExporter.createExportIntent(), REQUEST_EXPORT);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A device-owner result is passed on whatever its result code; the export only goes on
        // with RESULT_OK, and takes its target URI from data.
        if (DeviceOwnerHelper.isDeviceOwnerRequest(requestCode)) {
            DeviceOwnerHelper.onActivityResult(this, requestCode, resultCode);
        } else if (requestCode == REQUEST_EXPORT && resultCode == RESULT_OK) {
            // The activity serves as both the context and the listener of the export.
            new EventLogExporter(this, this).exportAll(data.getData());
        }
    }

    @Override
    public void onExportSucceeded(String path) {
        showToast(getString(R.string.export_succeeded) + ": " + path);
    }

    @Override
    public void onExportFailed(String path, String reason) {
        // The failure toast shows the reason and leaves out the path.
        showToast(getString(R.string.export_failed) + ": " + reason);
    }

    /**
     * The exporter reports on its own thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}

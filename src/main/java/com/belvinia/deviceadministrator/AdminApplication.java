/*
 * Runs once per process when the platform creates the Application, before any activity, service or
 * receiver of the app starts.
 */
package com.belvinia.deviceadministrator;

import android.app.Application;
import android.os.Environment;
import android.os.FileObserver;

import com.belvinia.deviceadministrator.Admin.RestrictionsHelper;

import java.util.Collections;

import admin.AdminEventManager;
import admin.FileSystemEventMonitor;

/**
 * Starts the event log first, so that no receiver's event is dropped, then hands the restrictions
 * helper its context and starts the monitor of shared storage.
 */
public class AdminApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AdminEventManager.getInstance().start(this);
        RestrictionsHelper.getInstance().setContext(this);
        // Only the external storage root is given; the mask asks for creates, deletes,
        // modifications and both halves of a move.
        FileSystemEventMonitor.getInstance().start(this,
                Collections.singletonList(Environment.getExternalStorageDirectory().getPath()),
                FileObserver.CREATE | FileObserver.DELETE | FileObserver.MODIFY
                        | FileObserver.MOVED_FROM | FileObserver.MOVED_TO);
    }
}

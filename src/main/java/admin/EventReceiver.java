/*
 * Listens for the provider's in-app broadcast after each insert and asks AdminEventManager to
 * requery its cursor; nothing is received until start registers it.
 */
package admin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Refreshes the manager's event list each time the event-log provider has written an event.
 */
public class EventReceiver extends BroadcastReceiver {
    public static final String ACTION_EVENT_WRITTEN = "com.belvinia.deviceadministrator.action.EVENT_WRITTEN";

    private final AdminEventManager manager;

    EventReceiver(AdminEventManager manager) {
        this.manager = manager;
    }

    void start() {
        // Registration goes through the manager's context, so the manager must hold one before
        // start is called.
        manager.getContext().registerReceiver(this, new IntentFilter(ACTION_EVENT_WRITTEN));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        manager.refreshCursor();
    }
}

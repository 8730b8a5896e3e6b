/*
 * Keeps a single shared point for the admin event log: start sets up a writer that stores queued
 * events through the content provider and a receiver built around this manager, while reads go
 * through one cursor adapter over the log rows whose timestamps fall in a start to end window.
 * Callers must call start before reading or queueing, because until then the context reference
 * holds null and no writer exists, so queued events are dropped.
 */
package admin;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belvinia.deviceadministrator.ContentProvider.EventLogContract;

import java.lang.ref.WeakReference;

import adapter.EventCursorAdapter;
import com.belvinia.deviceadministrator.Data.AdminEvent;

public class AdminEventManager {
    /**
     * Held weakly, so this long-lived singleton does not keep the context alive; getCursor and
     * stop dereference it.
     */
    private WeakReference<Context> contextRef = new WeakReference<Context>(null);
    private EventWriter writer;
    private EventReceiver receiver;
    /**
     * The defaults of 0 and Long.MAX_VALUE select every event, and both bounds are inclusive in
     * the query.
     */
    private long startTime = 0L;
    private long endTime = Long.MAX_VALUE;
    private EventCursorAdapter eventCursor;

    private static AdminEventManager instance;

    public static AdminEventManager getInstance() {
        if (instance == null) {
            instance = new AdminEventManager();
        }
        return instance;
    }

    private AdminEventManager() {

    }

    private Cursor getCursor() {
        return getCursor(startTime, endTime);
    }

    private Cursor getCursor(long startTime, long endTime) {
        String[] whereArgs = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
        return contextRef.get().getContentResolver()
                .query(EventLogContract.EventLogRecords.CONTENT_URI, EventLogContract.EventLogRecords.PROJECTION_ALL,
                        "timestamp>=? and timestamp <=?", whereArgs, "timestamp ASC");
    }



    /**
     * Builds the adapter once from the current window, and later calls return the same instance. A
     * window changed with setStartTime or setEndTime only shows after refreshCursor.
     */
    public EventCursorAdapter getEventCursor() {
        if (eventCursor == null) {
            Cursor cursor = getCursor();
            eventCursor = new EventCursorAdapter(cursor);
        }
        return eventCursor;
    }

    public Context getContext() {
        return contextRef.get();
    }

    public void refreshCursor() {
        if (eventCursor != null) {
            eventCursor.setCursor(getCursor());
        }
    }

    public void enqueueEvent(AdminEvent event) {
        if (writer != null) {
            writer.enqueue(event);
        }
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void start(Context context) {
        Log.d("AdminEventManager", "start");
        contextRef = new WeakReference<Context>(context);
        writer = new EventWriter(context);
        receiver = new EventReceiver(this);
        receiver.start();
    }

    public void stop() {
        Log.d("AdminEventManager", "stop");
        if (receiver != null) {
            this.getContext().unregisterReceiver(receiver);
        }
        if (writer != null) {
            writer.stop();
        }
    }

}

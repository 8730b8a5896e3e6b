/*
 * Stores admin events in the content provider from a single background thread started by the
 * constructor. Callers offer events to a lock-free queue; the thread takes them in order and
 * inserts one row per event, sleeping 100 ms when the queue is empty. stop only raises a flag, and
 * the thread ends the next time it finds the queue empty, so events already queued are still
 * written.
 */
package admin;

import android.content.ContentValues;
import android.content.Context;

import com.belvinia.deviceadministrator.ContentProvider.EventLogContract;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.belvinia.deviceadministrator.Data.AdminEvent;

class EventWriter {
    /**
     * Volatile so that the worker thread sees the change made by stop from another thread.
     */
    private volatile boolean stopped = false;
    private Context context;
    private Queue<AdminEvent> eventQueue = new ConcurrentLinkedQueue<>();

    EventWriter(Context context) {
        this.context = context;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    AdminEvent event = eventQueue.poll();
                    if (event != null) {
                        writeEvent(event);
                    } else {
                        if (stopped) {
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        new Thread(r).start();
    }

    private void writeEvent(AdminEvent event) {
        ContentValues values = new ContentValues();
        values.put("timestamp", event.getEventTime());
        values.put("event_text", event.getEventDescription());
        values.put("event_category", event.getEventCategory());
        values.put("event_source", event.getEventSource());
        context.getContentResolver().insert(EventLogContract.EventLogRecords.CONTENT_URI, values);
    }

    void enqueue(AdminEvent event) {
        eventQueue.offer(event);
    }

    void stop() {
        stopped = true;
    }
}

/*
 * Tests the event log end to end: events queued on AdminEventManager are written by its writer,
 * read back through the provider, shown by MainActivity's list adapter, filtered by the manager's
 * time window, flushed by stop and exported as CSV through the activity's export flow. The manager
 * is taken when the test object is built, and AppTestBase drops it after each test.
 */
package com.belvinia.deviceadministrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvinia.deviceadministrator.ContentProvider.EventLogContract.EventLogRecords;
import com.belvinia.deviceadministrator.Data.AdminEvent;
import com.belvinia.deviceadministrator.Util.DateTime;
import com.belvinia.deviceadministrator.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import admin.AdminEventManager;

public class EventLogTest extends AppTestBase {
    private final AdminEventManager manager = AdminEventManager.getInstance();

    private List<AdminEvent> writeTwoEvents() throws InterruptedException {
        manager.enqueueEvent(new AdminEvent("first", "Test", "source"));
        // The pause keeps the two events' times apart, so the time-ordered read puts "first"
        // before "second" and the window test can cut between them.
        Thread.sleep(5);
        manager.enqueueEvent(new AdminEvent("second", "Test", "source"));
        return events(2);
    }

    @Test
    public void enqueuedEventsReachTheOpenListInTimeOrder() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<AdminEvent> written = writeTwoEvents();
        assertEquals(Arrays.asList("Test: first", "Test: second"), texts(written));

        ListView list = activity.findViewById(R.id.event_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Row 1 is the second event; its first line is the formatted time, then category and
        // source, each joined by two spaces.
        View row = adapter.getView(1, null, list);
        assertEquals(DateTime.formatDateTime(written.get(1).getEventTime()) + "  Test  source",
                ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("second", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void timeWindowBoundsAreInclusive() throws Exception {
        // The adapter is taken before any refresh; refreshCursor swaps its cursor, so this same
        // adapter reports the new counts.
        ListAdapter adapter = manager.getEventCursor();
        long time = writeTwoEvents().get(0).getEventTime();

        // An end time one millisecond before the first event leaves 0 rows, and an end time equal
        // to it gives 1 row (the second event is at least 5 ms later), so the end bound includes
        // its own millisecond.
        manager.setEndTime(time - 1);
        manager.refreshCursor();
        assertEquals(0, adapter.getCount());

        manager.setEndTime(time);
        manager.refreshCursor();
        assertEquals(1, adapter.getCount());

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The MIME types come from EventLogProvider.getType for the collection URI and for a URI
        // with a row id appended.
        assertEquals("vnd.android.cursor.dir/events", resolver.getType(EventLogRecords.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/events",
                resolver.getType(Uri.withAppendedPath(EventLogRecords.CONTENT_URI, "1")));
    }

    @Test
    public void stopWritesWhatWasQueued() throws Exception {
        manager.enqueueEvent(new AdminEvent("last", "Test", "source"));
        // stop is expected to write the queued event before the writer ends; the field is cleared
        // so stopApp's later stop acts on a new instance.
        manager.stop();
        ReflectionHelpers.setStaticField(AdminEventManager.class, "instance", null);
        assertEquals(Arrays.asList("Test: last"), texts(events(1)));
    }

    private String export(Uri target) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_export).performClick();
        // The export button starts a request for a result; answering it with the target URI makes
        // the activity start EventLogExporter.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(target));
        // The exporter reports on its own thread and the toast is posted to the main looper, so
        // the looper is idled up to 50 times, 100 ms apart, until a toast appears; the result is
        // null if none did.
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void exportWritesHeaderAndOneRowPerEvent() throws Exception {
        List<AdminEvent> written = writeTwoEvents();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "eventlog.csv");

        assertEquals("Event log exported: " + Uri.fromFile(file), export(Uri.fromFile(file)));
        // The file holds a quoted header, then one row per event, fields separated by ";", in the
        // order of the log.
        assertEquals(Arrays.asList("\"timestamp\";\"event_category\";\"event_source\";\"event_text\"",
                written.get(0).toCSVString(';'), written.get(1).toCSVString(';')),
                Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
        assertEquals("\"" + DateTime.formatDateTime(written.get(0).getEventTime()) + "\";\"Test\";\"source\";\"first\"",
                written.get(0).toCSVString(';'));
    }

    @Test
    public void exportToAnUnwritableUriReportsFailure() throws Exception {
        String toast = export(Uri.fromFile(new File("/nonexistent-folder/eventlog.csv")));
        // The toast doubles as the assertion message, so a failure shows what was reported.
        assertTrue(toast, toast.startsWith("Event log export failed: "));
    }
}

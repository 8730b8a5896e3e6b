/*
 * Writes event log rows from the content provider to a document as semicolon-separated text. A
 * caller builds a create-document intent with createExportIntent, then passes a writable Uri to
 * exportAll or exportEvents. The export runs on a new thread, which queries rows in timestamp
 * order, writes a quoted header and one line per AdminEvent, and reports to the optional
 * ExportListener on that same thread.
 */
package admin;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.belvinia.deviceadministrator.ContentProvider.EventLogContract;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import com.belvinia.deviceadministrator.Data.AdminEvent;

public class EventLogExporter {
    private Context context;
    private ExportListener listener;

    public EventLogExporter(Context context, ExportListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Intent createExportIntent() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Create a file with the requested MIME type.
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "eventlog.csv");
        return intent;
    }

    /**
     * Both bounds are inclusive, and rows come back oldest first.
     */
    private Cursor queryEvents(long startTime, long endTime) {
        String[] whereArgs = new String[]{String.valueOf(startTime), String.valueOf(endTime)};
        return context.getContentResolver()
                .query(EventLogContract.EventLogRecords.CONTENT_URI, EventLogContract.EventLogRecords.PROJECTION_ALL,
                        "timestamp>=? and timestamp <=?", whereArgs, "timestamp ASC");
    }

    public void exportAll(Uri uri) {
        // export all events
        this.exportEvents(uri, 0, Long.MAX_VALUE);
    }

    /**
     * Returns at once; success or failure is only known through the listener, whose methods run on
     * the export thread, not the caller's.
     */
    public void exportEvents(Uri uri, long startTime, long endTime) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String newline = System.getProperty("line.separator");
                // The resources are closed on failure too; closing them again after success is harmless.
                try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "w");
                     FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                     Cursor cursor = queryEvents(startTime, endTime)) {

                    StringBuilder sb = new StringBuilder();
                    // Starts at index 1, so the first projected column is left out of the header;
                    // each name is quoted and followed by ';'. For columns a and b the builder
                    // holds "a";"b"; and the substring below drops the trailing ';'.
                    for (int i = 1; i<cursor.getColumnCount();i++) {
                        sb.append('"');
                        sb.append(cursor.getColumnName(i));
                        sb.append('"');
                        sb.append(';');
                    }
                    writer.append(sb.substring(0, sb.length() - 1));

                    // A line separator is written before each move, so every row starts on a new
                    // line and the file ends with one. With no rows, the file holds the header and
                    // a single separator.
                    while (true) {
                        writer.append(newline);
                        if (!cursor.moveToNext())
                            break;
                        writer.append(AdminEvent.fromCursor(cursor).toCSVString(';'));
                    }
                    writer.flush();
                    writer.close();
                    cursor.close();
                    fileOutputStream.close();
                    pfd.close();
                    if (listener != null) {
                        listener.onExportSucceeded(uri.toString());
                    }
                } catch (IOException e) {
                    // Only IOException is reported, and the listener receives the exception
                    // message, which may be null.
                    if (listener != null) {
                        listener.onExportFailed(uri.toString(), e.getMessage());
                    }
                    e.printStackTrace();
                }
            }
        };
        new Thread(r).start();
    }

    public interface ExportListener {
        public void onExportSucceeded(String path);
        public void onExportFailed(String path, String reason);
    }
}

/*
 * Serves the event log as a content provider: queries read event_log through EventLogDbHelper, and
 * each insert appends one row and then broadcasts to the app so its event list requeries. Update
 * and delete always throw. The UriMatcher only decides the MIME type; query and insert act on the
 * table whatever the URI.
 */
package com.belvinia.deviceadministrator.ContentProvider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import admin.EventReceiver;

/**
 * Serves event_log of eventlog.db under EventLogContract's authority. Each insert is announced to
 * the app with EventReceiver.ACTION_EVENT_WRITTEN.
 */
public class EventLogProvider extends ContentProvider {
    private static final int EVENTS = 1;
    private static final int EVENT_ID = 2;
    /**
     * "events" maps to the whole table and "events/#" to a single row; any other URI gives
     * NO_MATCH, for which getType returns null.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(EventLogContract.AUTHORITY, "events", EVENTS);
        URI_MATCHER.addURI(EventLogContract.AUTHORITY, "events/#", EVENT_ID);
    }

    private EventLogDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new EventLogDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Group-by and having are null; the caller's projection, selection and sort order reach
        // the table as given, so a time window must come in selection.
        return dbHelper.getReadableDatabase()
                .query(DbSchema.TBL_EVENT_LOG, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case EVENTS:
                return EventLogContract.EventLogRecords.CONTENT_TYPE;
            case EVENT_ID:
                return EventLogContract.EventLogRecords.CONTENT_ENTITY_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 if the row could not be inserted;
        // either value is appended to the caller's URI.
        long id = dbHelper.getWritableDatabase().insert(DbSchema.TBL_EVENT_LOG, null, values);
        // setPackage limits the broadcast to this app's own receivers, such as EventReceiver.
        getContext().sendBroadcast(new Intent(EventReceiver.ACTION_EVENT_WRITTEN).setPackage(getContext().getPackageName()));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The event log is only appended to");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The event log is only appended to");
    }
}

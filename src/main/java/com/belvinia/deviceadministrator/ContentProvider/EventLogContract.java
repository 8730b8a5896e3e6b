/*
 * Public contract for the event-log provider: the authority, the events URI, column names, a
 * default sort and a time-range selection that callers pass into queries.
 */
package com.belvinia.deviceadministrator.ContentProvider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EventLogContract {

    static final String AUTHORITY = "com.belvinia.deviceadministrator.eventlog";

    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final class EventLogRecords implements BaseColumns {
        static final String CONTENT_TYPE = "vnd.android.cursor.dir/events";
        static final String CONTENT_ENTITY_TYPE = "vnd.android.cursor.item/events";


        public static final Uri CONTENT_URI = Uri.withAppendedPath(
                EventLogContract.CONTENT_URI, "events");

        public static final String EVENT_TIME = "timestamp";
        public static final String EVENT_TEXT = "event_text";
        public static final String EVENT_CATEGORY = "event_category";
        public static final String EVENT_SOURCE = "event_source";

        public static final String SORT_ORDER_DEFAULT = EVENT_TIME + " ASC";

        /**
         * _id is written as event_log._id; AdminEvent.fromCursor finds columns by name, so their
         * order here does not matter to it.
         */
        public static final String[] PROJECTION_ALL = {DbSchema.TBL_EVENT_LOG + "." + EventLogRecords._ID,
                EVENT_TIME, EVENT_CATEGORY, EVENT_SOURCE, EVENT_TEXT};

        /**
         * Both bounds are inclusive: arguments "1000" and "2000" match timestamps from 1000 to
         * 2000.
         */
        public static final String SELECTION_EVENT_TIME_RANGE = EVENT_TIME + ">=? and " + EVENT_TIME + " <=?";
    }
}

/*
 * Defines the SQLite database file, the single event-log table, and the SQL that creates and drops
 * that table. The column names come from EventLogContract.EventLogRecords, so the table and the
 * provider contract use the same strings.
 */
package com.belvinia.deviceadministrator.ContentProvider;

import android.provider.BaseColumns;

interface DbSchema {

    public static final String DB_NAME = "eventlog.db";
    public static final String TBL_EVENT_LOG = "event_log";

    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_TIMESTAMP = EventLogContract.EventLogRecords.EVENT_TIME;
    public static final String COL_EVENT_TEXT = EventLogContract.EventLogRecords.EVENT_TEXT;
    public static final String COL_EVENT_CATEGORY = EventLogContract.EventLogRecords.EVENT_CATEGORY;
    public static final String COL_EVENT_SOURCE = EventLogContract.EventLogRecords.EVENT_SOURCE;

    /**
     * Builds an _id key that SQLite assigns, an INTEGER timestamp and three TEXT columns; the
     * newlines only lay out the statement.
     */
    public static final String DDL_CREATE_TBL_EVENT_LOG = "CREATE TABLE "
            + TBL_EVENT_LOG
            + " ("
            + COL_ID + " INTEGER  PRIMARY KEY AUTOINCREMENT"
            + ", \n" + COL_TIMESTAMP + " INTEGER"
            + ",\n" + COL_EVENT_TEXT + " TEXT"
            + ", \n" + COL_EVENT_CATEGORY + " TEXT"
            + ", \n" + COL_EVENT_SOURCE + " TEXT"
            + " \n)";

    public static final String DDL_DROP_TBL_EVENT_LOG = "DROP TABLE IF EXISTS "
            + TBL_EVENT_LOG;
}

/*
 * Opens eventlog.db through SQLiteOpenHelper, creating the event_log table the first time and
 * rebuilding it when VERSION rises.
 */
package com.belvinia.deviceadministrator.ContentProvider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class EventLogDbHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String NAME = DbSchema.DB_NAME;

    EventLogDbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbSchema.DDL_CREATE_TBL_EVENT_LOG);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DbSchema.DDL_DROP_TBL_EVENT_LOG);
        onCreate(db);
    }
}

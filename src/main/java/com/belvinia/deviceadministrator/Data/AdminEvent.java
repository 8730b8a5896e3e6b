/*
 * Holds one logged admin event with its time, text, category and source. An event is built either
 * from the current clock or from a provider cursor row, and it can be written out as one quoted
 * CSV line.
 */
package com.belvinia.deviceadministrator.Data;

import android.database.Cursor;

import com.belvinia.deviceadministrator.ContentProvider.EventLogContract.EventLogRecords;
import com.belvinia.deviceadministrator.Util.DateTime;

public class AdminEvent {

    /**
     * These strings are the values stored in the event_category column; CATEGORY_ADMIN holds the
     * same value as CATEGORY_DEVICE_OWNER.
     */
    public static String CATEGORY_APP_CONTROL = "AppControl";
    public static String CATEGORY_PASSWORD = "Password";
    public static String CATEGORY_DEVICE_OWNER = "DeviceOwner";
    public static String CATEGORY_RESTRICTION = "Restriction";
    public static final String CATEGORY_KIOSK_MODE = "KioskMode";
    public static final String CATEGORY_ADMIN = CATEGORY_DEVICE_OWNER;

    private long eventTime;
    private String eventText;
    private String eventCategory;
    private String eventSource;

    /**
     * Stamps the event with the current time in epoch milliseconds.
     */
    public AdminEvent(String eventDescription, String category, String eventSource) {
        this(System.currentTimeMillis(), eventDescription, category, eventSource);
    }

    private AdminEvent(long eventTime, String eventDescription, String category, String source) {
        this.eventText = eventDescription;
        this.eventTime = eventTime;
        this.eventCategory = category;
        this.eventSource = source;
    }

    public long getEventTime() {
        return this.eventTime;
    }

    public String getEventDescription() {
        return this.eventText;
    }

    public String getEventCategory() {
        return this.eventCategory;
    }

    public String getEventSource() {
        return this.eventSource;
    }

    /**
     * The cursor must be on a row that holds all four columns, as PROJECTION_ALL provides; columns
     * are found by name, so their order in the projection does not matter.
     */
    public static AdminEvent fromCursor(Cursor cursor) {
        final long eventTime = cursor.getLong(cursor.getColumnIndex(EventLogRecords.EVENT_TIME));
        final String eventText = cursor.getString(cursor.getColumnIndex(EventLogRecords.EVENT_TEXT));
        final String eventCategory = cursor.getString(cursor.getColumnIndex(EventLogRecords.EVENT_CATEGORY));
        final String eventSource = cursor.getString(cursor.getColumnIndex(EventLogRecords.EVENT_SOURCE));

        return new AdminEvent(eventTime, eventText, eventCategory, eventSource);
    }


    /**
     * Wraps each field in double quotes and joins them with the delimiter, so ';' gives
     * "time";"category";"source";"text", with the time formatted by DateTime; a null field becomes
     * the text null.
     */
    public String toCSVString(char csvDelimiter){
        return "\"" + DateTime.formatDateTime(eventTime) + "\""
                + csvDelimiter +
                "\"" + eventCategory + "\""
                + csvDelimiter +
                "\"" + eventSource + "\""
                + csvDelimiter +
                "\"" + eventText + "\"";
    }
}

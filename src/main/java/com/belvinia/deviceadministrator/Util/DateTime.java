/*
 * Formats epoch milliseconds as text for the event list and the export.
 */
package com.belvinia.deviceadministrator.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTime {
    /**
     * Local time as yyyy-MM-dd HH:mm:ss, e.g. for the CSV export.
     */
    public static String formatDateTime(long millis) {
        // A new formatter per call, so callers on different threads share no formatter state;
        // Locale.US fixes the digits and the default time zone gives local time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}

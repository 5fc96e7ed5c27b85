package com.brasario.px.mobile.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats event timestamps as ISO-8601 in UTC with milliseconds, e.g. 2019-08-14T07:16:50.050Z.
 */
public final class DateFormatter {
    private DateFormatter() { }

    public static String format(Date date) {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}

package org.drariria.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates on the wire are local time as "yyyy-MM-dd'T'HH:mm:ss"; the short forms are for display.
 */
public class DateUtil {
    /**
     * Local time zone of the device at second precision; no offset is written or read.
     */
    private static final String WIRE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Null for null or unparseable text.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        try {
            // Locale.US keeps digits and separators the same whatever the device language is.
            return new SimpleDateFormat(WIRE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String format(Date date) {
        return format(WIRE_FORMAT, date);
    }

    public static String shortFormat(Date date) {
        return format("dd.MM.yy HH:mm", date);
    }

    public static String shortDateFormat(Date date) {
        return format("dd.MM.yyyy", date);
    }

    // A new formatter per call, since SimpleDateFormat is not thread-safe; null stays null.
    private static String format(String pattern, Date date) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}

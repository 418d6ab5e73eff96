package com.pelviza.dimensions.enterprise.security;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    private static final String FORMAT_MILLIS_OFFSET = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    private static final String FORMAT_OFFSET = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String FORMAT_MILLIS_ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * Returns the ID of the default time zone associated with the current JVM instance.
     *
     * @return  the ID of the default time zone associated with the current JVM instance
     */
    protected String getDefaultTimeZoneId() {
        // Overridable seam for formatLocalTime.
        return TimeZone.getDefault().getID();
    }

    /**
     * Overridable so the API-level branch can be chosen without a device.
     */
    protected int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Formats the given Unix epoch time (expressed in milliseconds) into an ISO-8601 date string.
     *
     * @param time              the Unix epoch time (expressed in milliseconds) to be formatted
     * @param includeMillis     indicates if milliseconds are to be included in the formatted time
     * @param tzId              the ID of the TimeZone by which the time will be formatted
     * @return  the date-time formatted as an ISO-8601 string
     */
    public String formatTime(long time, boolean includeMillis, String tzId) {
        String formatted;
        Date d = new Date(time);
        // An unknown ID makes TimeZone fall back to GMT instead of failing.
        TimeZone tz = TimeZone.getTimeZone(tzId);
        // Below API 24 the pattern uses Z, which gives a +hhmm offset, and the colon is inserted
        // by position. With millis the output is 28 characters, so position 26 falls between hours
        // and minutes: +0530 becomes +05:30. Without millis the split is at 22.
        if (getSdkInt() < 24) {
            if (includeMillis) {
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MILLIS_OFFSET, Locale.US);
                sdf.setTimeZone(tz);
                String tmp = sdf.format(d);
                formatted = tmp.substring(0,26) + ":" + tmp.substring(26);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_OFFSET, Locale.US);
                sdf.setTimeZone(tz);
                String tmp = sdf.format(d);
                formatted = tmp.substring(0,22) + ":" + tmp.substring(22);
            }
        } else {
            if (includeMillis) {
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_MILLIS_ISO, Locale.US);
                sdf.setTimeZone(tz);
                // XXX prints a zero offset as "Z". Replacing it gives +00:00, so both branches
                // show a numeric offset for UTC.
                formatted = sdf.format(d).replace("Z","+00:00");
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_ISO, Locale.US);
                sdf.setTimeZone(tz);
                formatted = sdf.format(d).replace("Z","+00:00");
            }
        }

        return formatted;
    }

    /**
     * Formats the given Unix epoch time (expressed in milliseconds) into an ISO-8601 date and local-time string.
     *
     * @param time              the Unix epoch time (expressed in milliseconds) to be formatted
     * @param includeMillis     indicates if milliseconds are to be included in the formatted time
     * @return  the date-time formatted as an ISO-8601 date and local-time string
     */
    public String formatLocalTime(long time, boolean includeMillis) {
        return formatTime(time, includeMillis, getDefaultTimeZoneId());
    }

    /**
     * Formats the given Unix epoch time (expressed in milliseconds) into an ISO-8601 UTC date-time string.
     *
     * @param time              the Unix epoch time (expressed in milliseconds) to be formatted
     * @param includeMillis     indicates if milliseconds are to be included in the formatted time
     * @return  the date-time formatted as an ISO-8601 UTC date-time string
     */
    public String formatUtcTime(long time, boolean includeMillis) {
        // GMT has zero offset, so the result always ends in +00:00.
        return formatTime(time, includeMillis, "GMT");
    }
}

/*
 * Converts date strings to epoch milliseconds or to another layout, labels a time zone's current
 * offset, and tests whether a timestamp fell on the previous local day. The methods share no state
 * and return "0", "" or false when parsing fails.
 */
package com.ixrevia.hibackup.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Parses in the default time zone; null or unparseable input is caught by the broad catch and
     * yields "0".
     */
    public static String getTime(String dateTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        Date date = null;
        long time = 0;
        try {
            date = df.parse(dateTime);
            time = date.getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(time);
    }

    /**
     * Example: +19800000 ms gives 5 and 30, so "GMT+05:30"; -12600000 gives -3 and -30, both made
     * positive, so "GMT-03:30". Unknown IDs fall back to GMT.
     */
    public static String getCurrentTimezoneOffset(String mTimeZone) {

        TimeZone tz = TimeZone.getTimeZone(mTimeZone);
        Calendar mCalendar = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(mCalendar.getTimeInMillis());

        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;

        return offset;
    }


    public static String getUTCTimeZone(String mTimeZone) {

        TimeZone timeZone = TimeZone.getTimeZone(mTimeZone);
        Calendar cal = Calendar.getInstance(timeZone);
        int offsetInMillis = timeZone.getOffset(cal.getTimeInMillis());
        float hours = Math.abs(offsetInMillis / 3600000);
        float minutes = Math.abs(offsetInMillis / 60000 % 60);
        // %2B is the percent-encoded plus sign. Example: +5:30 gives 5 hours and fraction 0.5, so
        // "UTC%2B5.5"; -8:00 gives "UTC-8".
        String offValue = offsetInMillis >= 0 ? "%2B" : "-";
        offValue = "UTC" + offValue;
        float fraction = minutes / 60.0f;
        // whole hours are shown without a decimal part
        if (fraction > 0) {
            offValue += (hours + fraction);
        } else {
            offValue += (int) (hours + fraction);
        }
        return offValue;
    }

    public static String getStringDate(String datestr) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = format.parse(datestr);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            return sdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True only when date lies strictly between the local midnight 24 hours back and today's
     * midnight, which is found by formatting now to a day string and parsing it back; exactly
     * yesterday's midnight returns false.
     */
    public static boolean isYesterday(long date) {
        boolean isYesterday = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String format = sdf.format(new Date());
            Date parse = sdf.parse(format);
            long end = parse.getTime();
            long begin = end - 86400000;
            if (!((date >= end || date <= begin) || parse.getTime() - date <= 0)) {
                isYesterday = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return isYesterday;
    }
}

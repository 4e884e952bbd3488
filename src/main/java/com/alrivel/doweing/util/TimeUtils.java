/*
 * Static helpers that turn timestamps and durations into text and parse text back into times. Each
 * call creates its own SimpleDateFormat, so no formatter state is shared between calls.
 * formatDuration and formatMinSec take seconds and format them in UTC, so no zone offset is added.
 * The relative-time helpers compare against the current clock and fill localized unit strings by
 * replacing ${NUM} or ${ElapsedTime}. Parsing and plain formatting use the default zone unless the
 * name ends in Utc.
 */
package com.alrivel.doweing.util;

import android.content.Context;

import com.alrivel.doweing.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Uses the default zone and locale. An unparseable string yields 0 rather than an error, so
     * callers cannot tell a failure from the epoch.
     */
    public static Long parseToMillis(String strDate, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        Date createdDate = null;
        try {
            createdDate = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Long createdMills = createdDate==null?0:createdDate.getTime();
        return createdMills;
    }

    /**
     * Hours wrap at 24: 3725 seconds gives 01:02:05, while 90000 seconds (25 hours) gives
     * 01:00:00.
     */
    public static String formatDuration(long duration) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(duration * 1000));
    }

    public static String formatTimestamp(long timestamp, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(timestamp));
    }

    public static String format(long timestamp, String pattern) {
        return formatTimestamp(timestamp, pattern);
    }

    public static String formatDate(long timestamp, String pattern) {
        return formatTimestamp(timestamp, pattern);
    }

    /**
     * Shows days and hours when at least a day remains, hours and minutes when at least an hour
     * remains, and minutes and seconds otherwise. Example: 90,061,000 ms ahead splits into 1 day,
     * 1 hour, 1 minute and 1 second, so only days and hours appear. A past timestamp gives "??".
     */
    public static String formatRemainingTime(Context context, long timestamp) {
        long diff = timestamp - System.currentTimeMillis();
        if(diff < 0) return "??";
        long seconds = (diff / 1000) % 60;
        long minutes = ((diff / 1000) / 60) % 60;
        long hours = (((diff / 1000) / 60) / 60) % 24;
        long days = (((diff / 1000) / 60) / 60) / 24;
        if(days > 0) {
            return context.getString(R.string.unit_days).replace("${NUM}", String.valueOf(days))
                    + " " + context.getString(R.string.unit_hr).replace("${NUM}", String.valueOf(hours));
        } else if(hours > 0) {
            return context.getString(R.string.unit_hr).replace("${NUM}", String.valueOf(hours))
                    + " " + context.getString(R.string.unit_min).replace("${NUM}", String.valueOf(minutes));
        } else {
            return context.getString(R.string.unit_min).replace("${NUM}", String.valueOf(minutes))
                    + " " + context.getString(R.string.unit_sec).replace("${NUM}", String.valueOf(seconds));
        }
    }

    public static String formatNow(String pattern) {
        return formatDate(new Date(), pattern);
    }

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat displayFormat = new SimpleDateFormat(pattern);
        return displayFormat.format(date);
    }

    /**
     * Minutes wrap at 60: 3725 seconds gives 02:05.
     */
    public static String formatMinSec(long duration) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(duration * 1000));
    }

    public static String formatTimestampUtc(long timestamp, String pattern) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(timestamp));
    }

    /**
     * When less than one second has elapsed, or the timestamp lies in the future, no branch
     * matches and "??" is returned.
     */
    public static String formatRelativeTime(Context context, long timestamp) {
        String elapsedTime = "??";

        long currentTimestamp = System.currentTimeMillis();
        long diff = currentTimestamp - timestamp;
        if(diff < 0) return elapsedTime;

        long seconds = (diff / 1000);
        long minutes = (seconds / 60);
        long hours = (minutes / 60);
        long days = hours / 24;
        // Months are 30-day blocks and years are 365-day blocks, so 360 days shows as 12 months,
        // not as a year.
        long months = days / 30;
        long years = days / 365;
        boolean useAgo = false;
        if(years > 0) {
            elapsedTime = years == 1 ? context.getString(R.string.unit_year) :
                    context.getString(R.string.unit_years).replace("${NUM}", String.valueOf(years));
            useAgo = true;
        } else if(months > 0) {
            elapsedTime = months == 1 ? context.getString(R.string.unit_month) :
                    context.getString(R.string.unit_months).replace("${NUM}", String.valueOf(months));
            useAgo = true;
        } else if(days > 0) {
            Date date = new Date(timestamp);
            // Compares calendar dates in the default zone. If the timestamp falls on the date of
            // 24 hours ago, "yesterday" is shown without "ago"; otherwise the day count is shown
            // with "ago". So 30 hours elapsed can show either, depending on the current time of
            // day.
            Date yesterday = new Date(currentTimestamp - 60 * 60 * 1000 * 24);
            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            if(sdFormat.format(date).equals(sdFormat.format(yesterday))) {
                elapsedTime = context.getString(R.string.unit_yesterday);
            } else {
                elapsedTime = context.getString(R.string.unit_days).replace("${NUM}", String.valueOf(days));
                useAgo = true;
            }
        } else if(seconds > 0) {

            Date date = new Date(timestamp);
            Date now = new Date(currentTimestamp);
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            // Within the last 24 hours: under a minute shows "just now", the same calendar date
            // shows the clock time as HH:mm, and an earlier date shows "yesterday".
            if(minutes < 1) {
                elapsedTime = context.getString(R.string.unit_just_now);
            } else if(dayFormat.format(date).equals(dayFormat.format(now))) {
                elapsedTime = timeFormat.format(date);
            } else {
                elapsedTime = context.getString(R.string.unit_yesterday);
            }

        }

        // Only year, month and day counts get the "ago" wrapper.
        if(useAgo) elapsedTime = context.getString(R.string.unit_ago).replace("${ElapsedTime}", elapsedTime);

        return elapsedTime;
    }

    /**
     * Returns null when the text cannot be parsed.
     */
    public static Date parseDateUtc(String stringDate, String pattern) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(timeZone);
        Date date = null;
        try {
            date = sdf.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Takes milliseconds and drops the remainder: 59,000 gives 0:59 and 3,725,000 gives 1:02:05.
     * Hours are not wrapped at 24.
     */
    public static String formatPlayTime(long millis) {
        int seconds = (int) (millis / 1000);
        if (seconds < 3600) {
            return String.format(Locale.getDefault(), "%d:%02d", (seconds / 60), (seconds % 60));
        } else {
            return String.format(Locale.getDefault(),
                    "%d:%02d:%02d", (seconds / 3600), (seconds % 3600 / 60), (seconds % 60));
        }
    }
}

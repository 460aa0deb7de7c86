package com.baidu.movie.moviepro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting, parsing and day comparisons; patterns use Locale.CHINA, so "EEE" gives the
 * Chinese weekday.
 */
public class DateFormatUtil {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * "yyyy-MM-dd"; "" for a null date.
     */
    public static String formatDate(Date date) {
        return formatDate(date, DEFAULT_PATTERN);
    }

    /**
     * The date in the given pattern; "" for a null date.
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    public static String formatMillis(long millis, String pattern) {
        return formatDate(new Date(millis), pattern);
    }

    /**
     * Null when text is null or does not match the pattern.
     */
    public static Date parseDate(String text, String pattern) {
        if (text == null || pattern == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date moved by days calendar days (negative goes back); null for a null date.
     */
    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * True when the date's day is before today.
     */
    public static boolean isPast(Date date) {
        return date != null && compareWithToday(date) < 0;
    }

    /**
     * True when the date's day is after today.
     */
    public static boolean isFuture(Date date) {
        return date != null && compareWithToday(date) > 0;
    }

    /**
     * True when the date falls on today.
     */
    public static boolean isSameDay(Date date) {
        return date != null && compareWithToday(date) == 0;
    }

    private static int compareWithToday(Date date) {
        Date day = startOfDay(date);
        Date today = startOfDay(new Date());
        return day.compareTo(today);
    }

    /** The date at 00:00:00.000 of its day. */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

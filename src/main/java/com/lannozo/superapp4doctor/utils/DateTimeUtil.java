package com.lannozo.superapp4doctor.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers, all in the device's time zone.
 * <p>
 * Server date strings: sugar record times ("t_t"), the sugar summary range ("t_d_b", "t_d_e")
 * and the patient's last visit ("l_v_t") are date-times "yyyy-MM-dd HH:mm:ss"; sugar record
 * dates ("d") and query range bounds made from a timestamp are dates "yyyy-MM-dd". Parsing is
 * strict (no rolled-over fields such as month 13) and falls back from seconds to minutes to a
 * bare date, so "2016-05-01" reads as that day's midnight.
 * <p>
 * Units differ by caller: methods on epoch strings and dates use milliseconds, the two
 * same-day-and-... checks take epoch seconds, and formatJoinGroupTime takes seconds.
 */
public class DateTimeUtil {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_TIME_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String JOIN_GROUP_FORMAT = "yyyy.MM.dd";

    /**
     * Longest gap, in seconds, that isTheSameDayAndTenMinute still treats as the same moment.
     */
    private static final long TEN_MINUTES_SECONDS = 10 * 60;

    /**
     * Epoch milliseconds of the patient's last visit string, or 0 when it cannot be read.
     */
    public static long getEpochTimeByLastVisitString(String lastVisit) {
        return parseDateTime(lastVisit);
    }

    /**
     * Epoch milliseconds of a sugar record or summary time string, or 0 when it cannot be read.
     */
    public static long getEpochTimeBySugarString(String sugarTime) {
        return parseDateTime(sugarTime);
    }

    /**
     * The reverse of getEpochTimeBySugarString: epoch milliseconds as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getEpochTimeBySugarlong(long timeMillis) {
        return newFormat(DATE_TIME_FORMAT).format(new Date(timeMillis));
    }

    /**
     * The calendar date of epoch milliseconds, "yyyy-MM-dd".
     */
    public static String getDateFromMills(long timeMillis) {
        return newFormat(DATE_FORMAT).format(new Date(timeMillis));
    }

    /**
     * Epoch milliseconds of the midnight that starts the date the string begins with
     * ("yyyy-MM-dd"; any time after it is ignored), or 0 when there is no such date.
     */
    public static long dateStringToTime(String date) {
        Date parsed = parse(date, DATE_FORMAT, false);
        return parsed == null ? 0 : parsed.getTime();
    }

    /**
     * True when both epoch-millisecond times fall on the same calendar day.
     */
    public static boolean isTheSameDay(long timeMillis1, long timeMillis2) {
        Calendar c1 = toCalendar(timeMillis1);
        Calendar c2 = toCalendar(timeMillis2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * True when both epoch-second times fall in the same clock hour of the same day, e.g. 10:00
     * and 10:59 do, 10:59 and 11:00 do not.
     */
    public static boolean isTheSameDayAndHour(long timeSeconds1, long timeSeconds2) {
        return isTheSameDay(timeSeconds1 * 1000, timeSeconds2 * 1000)
                && toCalendar(timeSeconds1 * 1000).get(Calendar.HOUR_OF_DAY)
                        == toCalendar(timeSeconds2 * 1000).get(Calendar.HOUR_OF_DAY);
    }

    /**
     * True when both epoch-second times fall on the same day less than ten minutes apart, e.g.
     * 10:55 and 11:04 do; 23:55 and 00:01 the next day do not.
     */
    public static boolean isTheSameDayAndTenMinute(long timeSeconds1, long timeSeconds2) {
        return isTheSameDay(timeSeconds1 * 1000, timeSeconds2 * 1000)
                && Math.abs(timeSeconds1 - timeSeconds2) < TEN_MINUTES_SECONDS;
    }

    /**
     * Whole years from the birth date to today; 0 for null or a date in the future. The year
     * counts once the birthday (month and day) has been reached this year.
     */
    public static int getAge(Date birthday) {
        if (birthday == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance();
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        if (born.after(now)) {
            return 0;
        }
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        int bornMonth = born.get(Calendar.MONTH);
        if (nowMonth < bornMonth
                || (nowMonth == bornMonth && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * The date a member joined a group, "yyyy.MM.dd", from epoch seconds; "" when unknown (0 or
     * less).
     */
    public static String formatJoinGroupTime(long joinTimeSeconds) {
        if (joinTimeSeconds <= 0) {
            return "";
        }
        return newFormat(JOIN_GROUP_FORMAT).format(new Date(joinTimeSeconds * 1000));
    }

    /**
     * The whole string as a date-time with seconds, with minutes, or as a bare date, in that
     * order; 0 when none fits.
     */
    private static long parseDateTime(String text) {
        Date parsed = parse(text, DATE_TIME_FORMAT, true);
        if (parsed == null) {
            parsed = parse(text, DATE_TIME_MINUTE_FORMAT, true);
        }
        if (parsed == null) {
            parsed = parse(text, DATE_FORMAT, true);
        }
        return parsed == null ? 0 : parsed.getTime();
    }

    /**
     * Strict parse of the text, trimmed. With wholeText the pattern must use all of it;
     * otherwise only its start. Returns null for null, empty or mismatching text.
     */
    private static Date parse(String text, String pattern, boolean wholeText) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return null;
        }
        ParsePosition position = new ParsePosition(0);
        Date date = newFormat(pattern).parse(trimmed, position);
        if (date == null || (wholeText && position.getIndex() != trimmed.length())) {
            return null;
        }
        return date;
    }

    private static SimpleDateFormat newFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format;
    }

    private static Calendar toCalendar(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }
}

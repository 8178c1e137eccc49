/*
 * Pins down DateTimeUtil's parsing and formatting of server date strings, its same-day, same-hour
 * and same-ten-minute checks, and age in whole years. Expected values come from local(), which
 * builds times in the default zone, so the assertions hold whatever zone the JVM runs in.
 */
package com.lannozo.superapp4doctor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** Server date strings, day and window checks, and ages, all in the device's time zone. */
public class DateTimeUtilTest {

    private static long local(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() drops every field of the current time, milliseconds included, so the result is
        // exactly the given second; the month argument is 1-based and converted to Calendar's
        // 0-based month.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    @Test
    public void sugarAndLastVisitStringsReadAsLocalDateTimes() {
        assertEquals(local(2016, 5, 1, 7, 30, 15), DateTimeUtil.getEpochTimeBySugarString("2016-05-01 07:30:15"));
        // Seconds may be missing and surrounding spaces are trimmed; a date on its own means
        // midnight.
        assertEquals(local(2016, 5, 1, 7, 30, 0), DateTimeUtil.getEpochTimeBySugarString("2016-05-01 07:30"));
        assertEquals(local(2016, 5, 1, 0, 0, 0), DateTimeUtil.getEpochTimeBySugarString(" 2016-05-01 "));
        assertEquals(local(2015, 12, 31, 23, 59, 59), DateTimeUtil.getEpochTimeByLastVisitString("2015-12-31 23:59:59"));
        // Unreadable text gives 0, so such a record falls outside every counting window.
        assertEquals(0, DateTimeUtil.getEpochTimeBySugarString(null));
        assertEquals(0, DateTimeUtil.getEpochTimeBySugarString(""));
        // Month 13 gives 0 instead of rolling over into the next year.
        assertEquals(0, DateTimeUtil.getEpochTimeBySugarString("2016-13-01 00:00:00"));
        // Text after a full time also gives 0, so the whole string must match.
        assertEquals(0, DateTimeUtil.getEpochTimeByLastVisitString("2016-05-01 07:30:15 extra"));
        assertEquals(0, DateTimeUtil.getEpochTimeByLastVisitString("yesterday"));
    }

    @Test
    public void sugarTimesAndDatesFormatForTheServer() {
        long time = local(2016, 5, 1, 7, 3, 9);
        assertEquals("2016-05-01 07:03:09", DateTimeUtil.getEpochTimeBySugarlong(time));
        // Formatting and then parsing returns the same millis because local() has no sub-second
        // part.
        assertEquals(time, DateTimeUtil.getEpochTimeBySugarString(DateTimeUtil.getEpochTimeBySugarlong(time)));
        assertEquals("2016-05-01", DateTimeUtil.getDateFromMills(time));
        // formatJoinGroupTime takes seconds, not millis, and 0 gives an empty string.
        assertEquals("2016.05.01", DateTimeUtil.formatJoinGroupTime(time / 1000));
        assertEquals("", DateTimeUtil.formatJoinGroupTime(0));
    }

    @Test
    public void recordDateIsTheMidnightStartingIt() {
        assertEquals(local(2016, 5, 1, 0, 0, 0), DateTimeUtil.dateStringToTime("2016-05-01"));
        // Any time part is dropped to that day's midnight; a slash date or null gives 0.
        assertEquals(local(2016, 5, 1, 0, 0, 0), DateTimeUtil.dateStringToTime("2016-05-01 18:20:00"));
        assertEquals(0, DateTimeUtil.dateStringToTime("05/01/2016"));
        assertEquals(0, DateTimeUtil.dateStringToTime(null));
    }

    @Test
    public void sameDayChecksUseCalendarDaysAndClockHours() {
        assertTrue(DateTimeUtil.isTheSameDay(local(2016, 5, 1, 0, 0, 0), local(2016, 5, 1, 23, 59, 59)));
        assertFalse(DateTimeUtil.isTheSameDay(local(2016, 5, 1, 23, 59, 59), local(2016, 5, 2, 0, 0, 0)));
        assertFalse(DateTimeUtil.isTheSameDay(local(2015, 5, 1, 12, 0, 0), local(2016, 5, 1, 12, 0, 0)));

        // The hour and ten-minute checks take seconds.
        long tenOClock = local(2016, 5, 1, 10, 0, 0) / 1000;
        // 10:00:00 and 10:59:59 share the hour, one second before 10:00 does not, and 0 (the
        // epoch) does not match a 2016 time.
        assertTrue(DateTimeUtil.isTheSameDayAndHour(tenOClock, tenOClock + 59 * 60 + 59));
        assertFalse(DateTimeUtil.isTheSameDayAndHour(tenOClock - 1, tenOClock));
        assertFalse(DateTimeUtil.isTheSameDayAndHour(0, tenOClock));
        // 9:55 and 10:04 pass though they lie in different hours, while 10:00 and 10:10, exactly
        // 600 s apart, fail; so this is a window of under ten minutes and not aligned ten-minute
        // slots.
        assertTrue(DateTimeUtil.isTheSameDayAndTenMinute(tenOClock - 5 * 60, tenOClock + 4 * 60));
        assertFalse(DateTimeUtil.isTheSameDayAndTenMinute(tenOClock, tenOClock + 10 * 60));
        long midnight = local(2016, 5, 2, 0, 0, 0) / 1000;
        // Two minutes apart across midnight still fails, because the day must match too.
        assertFalse(DateTimeUtil.isTheSameDayAndTenMinute(midnight - 60, midnight + 60));
    }

    @Test
    public void ageCountsWholeYearsUntilTheBirthday() {
        Calendar birthday = Calendar.getInstance();
        // A birthday exactly 30 years ago today counts as 30; moving it one day later gives 29,
        // since that birthday is still ahead.
        birthday.add(Calendar.YEAR, -30);
        assertEquals(30, DateTimeUtil.getAge(birthday.getTime()));
        birthday.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(29, DateTimeUtil.getAge(birthday.getTime()));
        // A birth date tomorrow and null both give 0, never a negative age.
        assertEquals(0, DateTimeUtil.getAge(new Date(System.currentTimeMillis() + 86400000L)));
        assertEquals(0, DateTimeUtil.getAge(null));
    }
}

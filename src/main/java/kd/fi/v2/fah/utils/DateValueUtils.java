/*
 * Date helpers of the accounting hub: the first and last dates of the open-ended validity range
 * that new rules start with, and a date moved to the start or the end of its day.
 */
package kd.fi.v2.fah.utils;

import java.util.Calendar;
import java.util.Date;

public class DateValueUtils {

    /** 1900-01-01, the earliest start date. */
    public static Date getFirstDate() {
        return dayOf(1900, Calendar.JANUARY, 1);
    }

    /** 2999-12-31, the latest end date. */
    public static Date getLastDate() {
        return dayOf(2999, Calendar.DECEMBER, 31);
    }

    /** The same day at 23:59:59 when toEnd, else at 00:00:00. */
    public static Date appendTime(Date date, boolean toEnd) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, toEnd ? 23 : 0);
        c.set(Calendar.MINUTE, toEnd ? 59 : 0);
        c.set(Calendar.SECOND, toEnd ? 59 : 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date dayOf(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day);
        return c.getTime();
    }
}

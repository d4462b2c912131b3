/*
 * Date arithmetic of voucher building: moving a date by whole days or calendar months, and the
 * end date that marks still-current versions of versioned base data.
 */
package kd.fi.ai.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    private DateUtil() {
    }

    /** The short date format, e.g. 2024-01-31. */
    public static java.text.SimpleDateFormat getShortFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd");
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    /** The end date of records that are still current (versioned base data such as cash flow items): 2999-12-31. */
    public static Date getEndDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }

    /** The date-time format of stored and entered dates: yyyy-MM-dd HH:mm:ss. */
    public static java.text.SimpleDateFormat getLongFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}

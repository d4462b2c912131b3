/* Stand-in for the host platform: the server time in the user's zone, formatted. */
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static String formatUserNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now());
    }
}

/* Stand-in for the host platform: a named log; messages with "{}" placeholders go to java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    /** Fills each "{}" with the next argument, as the host's log does. */
    static String format(String message, Object... args) {
        if (message == null || args == null) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < args.length && (at = message.indexOf("{}", from)) >= 0) {
            sb.append(message, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(message.substring(from)).toString();
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }

    public void info(String message, Object... args) {
        logger.log(Level.INFO, format(message, args));
    }

    public void warn(String message, Object... args) {
        logger.log(Level.WARNING, format(message, args));
    }

    public void warn(String message, Throwable e) {
        logger.log(Level.WARNING, message, e);
    }

    public void error(String message, Object... args) {
        logger.log(Level.SEVERE, format(message, args));
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }
}

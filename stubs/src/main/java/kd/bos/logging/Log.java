/* Stand-in for the host platform: a logger; messages go to standard error, debug and info only when the "log.debug" setting is on. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void debug(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    default boolean isInfoEnabled() {
        return Boolean.parseBoolean(System.getProperty("log.debug"));
    }

    /** A message whose "{}" marks are filled with the arguments in order. */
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

    default void info(String message, Object... args) {
        info(format(message, args));
    }

    default void warn(String message, Object... args) {
        warn(format(message, args));
    }

    default void error(String message, Object... args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error(format(message, args), (Throwable) args[args.length - 1]);
        } else {
            error(format(message, args));
        }
    }
}

/* Stand-in for the host platform: a logger; messages go to standard error, debug and info only when the "log.debug" setting is on. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void debug(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    /** "{}" in the format takes the arguments in turn; a last argument that is a throwable is logged with its trace. */
    static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0 && i < args.length) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }

    default void info(String format, Object... args) {
        info(format(format, args));
    }

    default void warn(String format, Object... args) {
        warn(format(format, args));
    }

    default void error(String format, Object... args) {
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            error(format(format, args), (Throwable) args[args.length - 1]);
        } else {
            error(format(format, args));
        }
    }
}

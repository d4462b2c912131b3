/* Stand-in for the host platform: a logger; messages go to standard error, debug and info only when the "log.debug" setting is on. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void debug(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);
}

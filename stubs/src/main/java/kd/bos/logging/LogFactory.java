/* Stand-in for the host platform: creates loggers that write to standard error. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log() {
            // Prints the level, the class's simple name and the message to standard error, then
            // any stack trace; the platform's logger goes through its own logging configuration
            // instead.
            private void write(String level, String message, Throwable e) {
                System.err.println(level + " " + cls.getSimpleName() + ": " + message);
                if (e != null) {
                    e.printStackTrace();
                }
            }

            private boolean debug() {
                return Boolean.parseBoolean(System.getProperty("log.debug"));
            }

            @Override
            public void info(String message) {
                if (debug()) {
                    write("INFO", message, null);
                }
            }

            @Override
            public void debug(String message) {
                if (debug()) {
                    write("DEBUG", message, null);
                }
            }

            @Override
            public void warn(String message) {
                write("WARN", message, null);
            }

            @Override
            public void error(String message) {
                write("ERROR", message, null);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), e);
            }

            @Override
            public void error(String message, Throwable e) {
                write("ERROR", message, e);
            }
        };
    }
}

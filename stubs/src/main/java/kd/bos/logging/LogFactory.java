/* Stand-in for the host platform: creates loggers; the stand-in's loggers write warnings and errors to standard error, and info only when the system property "kd.log.info" is set. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return getLog(owner.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message, Throwable error) {
                System.err.println(level + " " + name + ": " + message + (error == null ? "" : " (" + error + ")"));
            }

            @Override
            public void info(String message) {
                if (isInfoEnabled()) {
                    write("INFO", message, null);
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
            public void error(Throwable error) {
                write("ERROR", error.getMessage(), error);
            }

            @Override
            public void error(String message, Throwable error) {
                write("ERROR", message, error);
            }

            @Override
            public boolean isInfoEnabled() {
                return System.getProperty("kd.log.info") != null;
            }
        };
    }
}

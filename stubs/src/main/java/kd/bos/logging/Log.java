/* Stand-in for the host platform: a logger; messages go to standard error, apart from the run's output. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, Object message, Throwable error) {
        System.err.println(level + " " + name + ": " + message);
        if (error != null) {
            System.err.println("  " + error);
        }
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void warn(String message, Throwable error) {
        write("WARN", message, error);
    }

    public void error(Throwable error) {
        write("ERROR", error, null);
    }

    public void error(String message, Throwable error) {
        write("ERROR", message, error);
    }
}

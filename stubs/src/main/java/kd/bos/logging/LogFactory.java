/* Stand-in for the host platform: hands out named logs. */
package kd.bos.logging;

public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}

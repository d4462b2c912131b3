/* Stand-in for the host platform: hands out loggers by class. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}

/*
 * Hands out the accounting hub's DAOs, one instance per DAO class.
 */
package kd.fi.v2.fah.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DaoFactory {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private DaoFactory() {
    }

    /**
     * computeIfAbsent on a ConcurrentHashMap runs the creation at most once per class, through the
     * no-argument constructor. A reflection failure becomes an IllegalStateException, and nothing
     * is stored for that class.
     */
    public static Object getInstance(Class<?> daoClass) {
        return INSTANCES.computeIfAbsent(daoClass, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + c.getName(), e);
            }
        });
    }
}

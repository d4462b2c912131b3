/* Stand-in for the host platform: writes entity objects, with their entries, to the run's store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Orm.save(objects[i]);
            pks[i] = objects[i];
        }
        return pks;
    }

    public static void update(DynamicObject object) {
        Orm.save(object);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}

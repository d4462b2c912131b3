/* Stand-in for the host platform: the ORM of log bills (kept apart from business data by the host); the stand-in reads and writes them in the run's store. */
package kd.bos.logorm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LogORM {
    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    /** At most top objects of the entity that pass the filters, from the start-th on, in id order. */
    public List<DynamicObject> query(String entity, String selectFields, QFilter[] filters, int top, int start) {
        List<DynamicObject> all = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity, selectFields, filters)));
        return new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(all.size(), start + top)));
    }

    public void update(List<DynamicObject> objects) {
        for (DynamicObject obj : objects) {
            Orm.save(obj);
        }
    }
}

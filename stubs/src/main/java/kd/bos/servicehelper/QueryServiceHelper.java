/* Stand-in for the host platform: ORM queries on the run's store, returning flat rows. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Orm.Column> cols = Orm.columns(Orm.type(entity), selectFields);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (Orm.Column c : cols) {
            type.addProperty(new DynamicSimpleProperty(c.alias, Object.class, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : Orm.query(entity, cols, filters, orderBy, top)) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                obj.set(cols.get(i).alias, row[i]);
            }
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : query(entity, "id", filters, orderBy, top)) {
            if (!ids.contains(row.get("id"))) {
                ids.add(row.get("id"));
            }
        }
        return ids;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    /**
     * algoKey is ignored in this stub; the platform's QueryServiceHelper uses it as the key naming
     * the query that builds the data set.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Orm.Column> cols = Orm.columns(Orm.type(entity), selectFields);
        List<String> names = new ArrayList<>();
        for (Orm.Column c : cols) {
            names.add(c.alias);
        }
        return new MemDataSet(names, Orm.query(entity, cols, filters, orderBy, top));
    }
}

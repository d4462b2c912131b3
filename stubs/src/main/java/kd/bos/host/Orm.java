/*
 * Stand-in for the host platform: loads and saves whole entity objects (header, entries and
 * sub-entries) in the run's store, and answers ORM queries: the candidate objects are loaded,
 * spread to one row per entry row where the query names entry fields, filtered with QFilter,
 * projected to the selected paths ("org.name", "entryentity.accountbook.id", "x as y"), sorted
 * and cut.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;

public final class Orm {
    static {
        DynamicObject.refLoader = (prop, id) -> prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null
                && Metadata.exists(((BasedataProp) prop).getBaseEntityId())
                ? loadOne(((BasedataProp) prop).getBaseEntityId(), id) : null;
    }

    private Orm() {
    }

    public static void init() {
        // loading the class installs the reference loader
    }

    public static MainEntityType type(String entity) {
        return Metadata.entityType(entity);
    }

    public static DynamicObject loadOne(String entity, Object pk) {
        List<DynamicObject> list = load(type(entity), java.util.Collections.singletonList(pk));
        return list.isEmpty() ? null : list.get(0);
    }

    /** Loads the objects with the given ids, or every object when ids is null, in id order. */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> pks) {
        String table = Store.tableOf(type);
        List<Map<String, Object>> rows;
        if (pks == null) {
            rows = Store.query("select * from " + table + " order by fid");
        } else if (pks.isEmpty()) {
            return new ArrayList<>();
        } else {
            rows = Store.query("select * from " + table + " where fid in (" + marks(pks.size()) + ") order by fid", pks.toArray());
        }
        List<DynamicObject> objects = new ArrayList<>();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            DynamicObject obj = fromRow(type, row);
            objects.add(obj);
            byId.put(row.get("fid"), obj);
        }
        loadEntries(type, byId);
        return objects;
    }

    /** The item type of an entry or multi base data property that has its own table, else null. */
    static EntityType storedItems(IDataEntityProperty p) {
        if (!(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
            return null;
        }
        EntityType itemType = (EntityType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        return itemType.getAlias() == null ? null : itemType;
    }

    private static void loadEntries(EntityType parentType, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : parentType.getProperties()) {
            EntityType itemType = storedItems(p);
            if (itemType == null) {
                continue;
            }
            String fk = parentType instanceof MainEntityType ? "fid" : "fentryid";
            String pkCol = itemType.getPrimaryKey().getAlias();
            String seq = itemType.getProperty("seq") == null ? "" : "fseq, ";
            List<Map<String, Object>> rows = Store.query("select * from " + Store.tableOf(itemType) + " where " + fk
                    + " in (" + marks(parents.size()) + ") order by " + fk + ", " + seq + pkCol, parents.keySet().toArray());
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            for (Map<String, Object> row : rows) {
                DynamicObject parent = parents.get(row.get(fk));
                DynamicObject child = fromRow(itemType, row);
                parent.getDynamicObjectCollection(p.getName()).add(child);
                children.put(row.get(pkCol.toLowerCase()), child);
            }
            loadEntries(itemType, children);
        }
    }

    private static DynamicObject fromRow(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.getAlias() == null) {
                continue;
            }
            Object v = row.get(p.getAlias().toLowerCase());
            if (p instanceof BasedataProp) {
                obj.set(p.getName() + "_id", v);
            } else if (p instanceof BooleanProp) {
                obj.set(p.getName(), "1".equals(v == null ? null : v.toString().trim()));
            } else if (p instanceof MuliLangTextProp) {
                obj.set(p.getName(), new kd.bos.dataentity.entity.OrmLocaleValue(v == null ? "" : v.toString()));
            } else if (v != null) {
                obj.set(p.getName(), v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    /** Writes the object with its entries, replacing what the store held under its id. */
    public static Object save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        Object pk = obj.getPkValue();
        if (pk == null || "0".equals(pk.toString()) || "".equals(pk.toString())) {
            pk = Store.nextId();
            obj.setPkValue(pk);
        }
        deleteRows(type, java.util.Collections.singletonList(pk));
        insert(type, obj, null, null);
        obj.getDataEntityState().setFromDatabase(true);
        return pk;
    }

    private static void insert(EntityType type, DynamicObject obj, String fkCol, Object fk) {
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (fkCol != null) {
            cols.add(fkCol);
            vals.add(fk);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.getAlias() == null) {
                continue;
            }
            cols.add(p.getAlias());
            vals.add(p instanceof BasedataProp ? obj.get(p.getName() + "_id") : Store.toDb(obj.get(p.getName())));
        }
        Store.execute("insert into " + Store.tableOf(type) + " (" + String.join(",", cols) + ") values (" + marks(cols.size()) + ")",
                vals.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            EntityType itemType = storedItems(p);
            if (itemType == null) {
                continue;
            }
            int seq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                Object rowPk = row.getPkValue();
                if (rowPk == null || "0".equals(rowPk.toString())) {
                    row.setPkValue(Store.nextId());
                }
                seq++;
                if (itemType.getProperty("seq") != null) {
                    row.set("seq", seq);
                }
                insert(itemType, row, type instanceof MainEntityType ? "fid" : "fentryid", obj.getPkValue());
            }
        }
    }

    public static int delete(MainEntityType type, Collection<?> pks) {
        return pks.isEmpty() ? 0 : deleteRows(type, pks);
    }

    private static int deleteRows(EntityType type, Collection<?> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        String pkCol = type.getPrimaryKey().getAlias();
        for (IDataEntityProperty p : type.getProperties()) {
            EntityType itemType = storedItems(p);
            if (itemType != null) {
                String fk = type instanceof MainEntityType ? "fid" : "fentryid";
                List<Object> childPks = new ArrayList<>();
                for (Map<String, Object> r : Store.query("select " + itemType.getPrimaryKey().getAlias() + " from "
                        + Store.tableOf(itemType) + " where " + fk + " in (" + marks(pks.size()) + ")", pks.toArray())) {
                    childPks.add(r.values().iterator().next());
                }
                deleteRows(itemType, childPks);
            }
        }
        return Store.execute("delete from " + Store.tableOf(type) + " where " + pkCol + " in (" + marks(pks.size()) + ")", pks.toArray());
    }

    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    /** One selected column: the path it reads and the name it is returned under. */
    public static final class Column {
        public final String path;
        public final String alias;

        Column(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<Column> columns(MainEntityType type, String selectFields) {
        List<Column> cols = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    cols.add(new Column(p.getName(), p.getName()));
                }
            }
            return cols;
        }
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            String path = words[0];
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2]) ? words[words.length - 1]
                    : (words.length == 2 ? words[1] : path);
            cols.add(new Column(path, alias));
        }
        return cols;
    }

    /** Rows of the query; each row holds the selected columns' values in order. */
    public static List<Object[]> query(String entity, List<Column> cols, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        List<String> paths = new ArrayList<>();
        for (Column c : cols) {
            paths.add(c.path);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.properties());
                }
            }
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] w = o.trim().split("\\s+");
                order.add(w);
                paths.add(w[0]);
            }
        }
        List<String> entryChain = new ArrayList<>();
        for (String path : paths) {
            List<String> chain = entryChain(type, path);
            if (chain.size() > entryChain.size()) {
                entryChain = chain;
            }
        }
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject obj : load(type, null)) {
            spread(type, new Ctx(type, obj), entryChain, 0, obj, rows);
        }
        List<Ctx> kept = new ArrayList<>();
        for (Ctx ctx : rows) {
            boolean ok = true;
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null && !f.test(ctx::resolve)) {
                        ok = false;
                        break;
                    }
                }
            }
            if (ok) {
                kept.add(ctx);
            }
        }
        Comparator<Ctx> cmp = (a, b) -> 0;
        for (String[] o : order) {
            Comparator<Ctx> one = (a, b) -> QFilter.compare(a.resolve(o[0]), b.resolve(o[0]));
            cmp = cmp.thenComparing(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? one.reversed() : one);
        }
        kept.sort(cmp);
        List<Object[]> result = new ArrayList<>();
        for (Ctx ctx : kept) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            Object[] vals = new Object[cols.size()];
            for (int i = 0; i < vals.length; i++) {
                vals[i] = ctx.resolve(cols.get(i).path);
            }
            result.add(vals);
        }
        return result;
    }

    private static void spread(EntityType type, Ctx ctx, List<String> chain, int level, DynamicObject parent, List<Ctx> out) {
        if (level >= chain.size()) {
            out.add(ctx);
            return;
        }
        String key = chain.get(level);
        DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(key);
        if (rows == null || rows.isEmpty()) {
            spread(type, ctx, chain, level + 1, null, out);
            return;
        }
        for (DynamicObject row : rows) {
            Ctx c = ctx.with(key, row);
            spread(type, c, chain, level + 1, row, out);
        }
    }

    /** The entries, outermost first, that a path reads from; empty for a header path. */
    static List<String> entryChain(MainEntityType type, String path) {
        List<String> chain = new ArrayList<>();
        String head = path.split("\\.")[0];
        if (type.getProperty(head) instanceof MulBasedataProp) {
            chain.add(head);
            return chain;
        }
        if (type.getProperty(head) != null && !(type.getProperty(head) instanceof EntryProp)) {
            return chain;
        }
        for (EntityType et : type.getAllEntities().values()) {
            if (et == type) {
                continue;
            }
            boolean named = et.getName().equals(head);
            boolean owns = !named && (et.getProperty(head) != null || (head.endsWith("_id")
                    && et.getProperty(head.substring(0, head.length() - 3)) != null));
            if (named || owns) {
                for (DynamicObjectType t = et; t != null && t != type; t = t.getParent()) {
                    chain.add(0, t.getName());
                }
                // "entry.subentry.field" reads from the sub-entry
                String[] parts = path.split("\\.");
                for (int i = 1; named && i < parts.length - 1; i++) {
                    EntityType sub = type.getAllEntities().get(parts[i]);
                    if (sub == null || sub.getParent() != et) {
                        break;
                    }
                    chain.add(parts[i]);
                    et = sub;
                }
                return chain;
            }
        }
        return chain;
    }

    /** One candidate row: a header object and the entry rows it was spread over. */
    static final class Ctx {
        final MainEntityType type;
        final DynamicObject main;
        final Map<String, DynamicObject> rows = new LinkedHashMap<>();

        Ctx(MainEntityType type, DynamicObject main) {
            this.type = type;
            this.main = main;
        }

        /** A reference whose object is not in the store still reads as its id. */
        private static Object value(DynamicObject obj, String path) {
            if ("id".equals(path) && obj.getDataEntityType().getProperty("id") == null) {
                return obj.getPkValue();
            }
            Object v = obj.get(path);
            // "field.id" of a base data field whose target is not stored still gives the stored id
            String field = v == null && path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
            if (v == null && obj.getDataEntityType().getProperty(field) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
                Object id = obj.get(field + "_id");
                return "0".equals(String.valueOf(id)) ? null : id;
            }
            return v;
        }

        Ctx with(String key, DynamicObject row) {
            Ctx c = new Ctx(type, main);
            c.rows.putAll(rows);
            c.rows.put(key, row);
            return c;
        }

        Object resolve(String path) {
            List<String> chain = entryChain(type, path);
            Object v;
            if (chain.isEmpty()) {
                v = value(main, path);
            } else {
                String entry = chain.get(chain.size() - 1);
                DynamicObject row = rows.get(entry);
                if (row == null) {
                    return null;
                }
                String rest = path.startsWith(entry + ".") ? path.substring(entry.length() + 1)
                        : (path.equals(entry) ? "id" : path);
                for (String outer : chain) {
                    if (rest.startsWith(outer + ".")) {
                        rest = rest.substring(outer.length() + 1);
                    }
                }
                v = value(row, rest);
            }
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).getPkValue();
            }
            if (v instanceof ILocaleString) {
                return ((ILocaleString) v).getLocaleValue();
            }
            return v;
        }
    }
}

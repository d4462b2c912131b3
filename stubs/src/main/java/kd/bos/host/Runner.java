/*
 * Stand-in for the host platform: the start of a run, `./run SCRIPT.json`. It seeds the store
 * from the script ("data" saved through the ORM, "sql" run as given), opens what the script names
 * the way the host would ("form", "task", "api" or "call"), fires each step of "do" as the host
 * fires it for a user's action, and prints the recorded view actions, the model's values and the
 * store rows the run changed.
 */
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.form.control.Search;
import kd.bos.mvc.list.TreeListView;

public final class Runner {
    private static final List<String> SETTINGS = new ArrayList<>();

    /** What a run printed, and the view it opened (null for a task, api or call). */
    public static final class Result {
        public final List<String> actions = new ArrayList<>();
        public final List<String> changes = new ArrayList<>();
        public final List<String> rows = new ArrayList<>();
        public String model;
        /** The filters a list's rows were last loaded with. */
        public String filter;
        public Object value;
        public FormView view;
        public String output;

        /** The recorded actions whose text starts with the given prefix. */
        public List<String> actions(String prefix) {
            List<String> found = new ArrayList<>();
            for (String a : actions) {
                if (a.startsWith(prefix)) {
                    found.add(a);
                }
            }
            return found;
        }
    }

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ./run SCRIPT.json");
            System.exit(2);
        }
        Result result = run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        System.out.print(result.output);
    }

    public static synchronized Result run(String scriptText) {
        JSONObject script = JSON.parseObject(scriptText, Feature.AllowComment, Feature.OrderedField);
        prepare(script);
        Result result = new Result();
        JSONObject open = script.getJSONObject("open");
        if (open == null) {
            throw new IllegalArgumentException("the script names nothing to open");
        }
        if (open.containsKey("form")) {
            result.view = openForm(open);
        } else if (open.containsKey("list")) {
            result.view = openList(open);
        } else if (open.containsKey("report")) {
            result.view = openReport(open);
        } else if (open.containsKey("task")) {
            result.value = runTask(open);
        } else if (open.containsKey("api")) {
            result.value = runApi(open);
        } else if (open.containsKey("call")) {
            result.value = call(open.getString("call"), open.getJSONArray("args"));
        } else {
            throw new IllegalArgumentException("cannot open " + open);
        }
        JSONArray steps = script.getJSONArray("do");
        if (steps != null) {
            for (Object step : steps) {
                try {
                    step(result.view, (JSONObject) step);
                } catch (kd.bos.exception.KDException ex) {
                    // the host shows a business exception of a plugin to the user as an error
                    Host.record("error: " + ex.getMessage());
                }
            }
        }
        return finish(result);
    }

    private static void prepare(JSONObject script) {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        SETTINGS.clear();
        JSONObject ctx = script.getJSONObject("context");
        RequestContext rc = RequestContext.get();
        rc.setUserId(ctx != null && ctx.containsKey("user") ? ctx.getLongValue("user") : 1L);
        rc.setOrgId(ctx != null && ctx.containsKey("org") ? ctx.getLongValue("org") : 100L);
        rc.setLang(ctx != null && ctx.containsKey("lang") ? Lang.from(ctx.getString("lang")) : Lang.zh_CN);
        JSONObject settings = ctx == null ? null : ctx.getJSONObject("settings");
        if (settings != null) {
            for (String key : settings.keySet()) {
                System.setProperty(key, settings.getString(key));
                SETTINGS.add(key);
            }
        }
        Host.reset();
        Orm.init();
        Store.open();
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Orm.save(toObject(Orm.type(entity), (JSONObject) row));
                }
            }
        }
        JSONArray sql = script.getJSONArray("sql");
        if (sql != null) {
            for (Object stmt : sql) {
                Store.execute(stmt.toString());
            }
        }
        Store.takeSnapshot();
    }

    /** Builds an entity object from a script row: fields by key, entries as arrays of rows. */
    static DynamicObject toObject(EntityType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : row.keySet()) {
            IDataEntityProperty p = type.getProperty(key);
            Object v = row.get(key);
            if (p instanceof EntryProp) {
                EntityType itemType = (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (Object r : (JSONArray) v) {
                    obj.getDynamicObjectCollection(key).add(toObject(itemType, (JSONObject) r));
                }
            } else if (p instanceof MulBasedataProp) {
                EntityType itemType = (EntityType) ((MulBasedataProp) p).getDynamicCollectionItemPropertyType();
                for (Object id : (JSONArray) v) {
                    DynamicObject item = new DynamicObject(itemType);
                    item.set("fbasedataid_id", id);
                    obj.getDynamicObjectCollection(key).add(item);
                }
            } else if (p instanceof BasedataProp) {
                obj.set(key + "_id", v);
            } else {
                obj.set(key, v);
            }
        }
        return obj;
    }

    private static FormView openForm(JSONObject open) {
        // a bill (base data) is opened with a bill (base data) show parameter, as the host does; "bill": true asks for one for any form
        String formType = Metadata.exists(open.getString("form")) ? Metadata.raw(open.getString("form")).getString("type") : null;
        FormShowParameter p = "basedata".equals(formType) ? new kd.bos.base.BaseShowParameter()
                : open.getBooleanValue("bill") || "bill".equals(formType) ? new kd.bos.bill.BillShowParameter() : new FormShowParameter();
        p.setFormId(open.getString("form"));
        if (open.containsKey("status")) {
            p.setStatus(OperationStatus.valueOf(open.getString("status")));
        }
        if (open.containsKey("pk")) {
            p.setPkId(open.get("pk"));
        }
        if (open.containsKey("parentPageId")) {
            p.setParentPageId(open.getString("parentPageId"));
        }
        if (open.containsKey("parent")) {
            FormShowParameter parent = new FormShowParameter();
            parent.setFormId(open.getString("parent"));
            FormView parentView = new FormView(parent);
            parentView.open();
            p.setParentPageId(parentView.getPageId());
        }
        putParams(p, open.getJSONObject("params"));
        FormView view = new FormView(p);
        view.open();
        return view;
    }

    /** Opens a report form, fills its filter panel with the script's "filter" values and, unless "query" is false, runs the query. */
    private static ReportView openReport(JSONObject open) {
        ReportShowParameter p = new ReportShowParameter();
        p.setFormId(open.getString("report"));
        JSONObject params = open.getJSONObject("params");
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        ReportView view = new ReportView(p);
        view.open();
        JSONObject filter = open.getJSONObject("filter");
        if (filter != null) {
            for (String key : filter.keySet()) {
                view.getModel().setValue(key, filter.get(key));
            }
        }
        if (open.getBooleanValue("query") || !open.containsKey("query")) {
            view.fireQuery();
        }
        return view;
    }

    private static ListView openList(JSONObject open) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(open.getString("list"));
        if (open.containsKey("formId")) {
            // the list form that shows the bill's rows (e.g. an F7 list form of its own)
            p.setFormId(open.getString("formId"));
        }
        putParams(p, open.getJSONObject("params"));
        JSONArray filters = open.getJSONArray("filters");
        if (filters != null) {
            // filters the user set in the list's filter panel: [property, operator, value]
            for (Object f : filters) {
                JSONArray one = (JSONArray) f;
                Object value = one.get(2) instanceof Integer ? Long.valueOf(one.getLongValue(2)) : one.get(2);
                p.getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter(one.getString(0), one.getString(1), value));
            }
        }
        ListView view = Metadata.raw(p.getBillFormId()).containsKey("tree") ? new TreeListView(p) : new ListView(p);
        if (open.containsKey("orgs")) {
            view.setMainOrgs(open.getJSONArray("orgs").toJavaList(Long.class));
        }
        view.open();
        return view;
    }

    /** A parameter value as the opener's code would pass it: {"long": 5} is a Long, {"int": 5} an Integer, {"date": "2024-01-31"} a Date. */
    static Object typed(Object value) {
        if (value instanceof JSONObject && ((JSONObject) value).size() == 1) {
            JSONObject v = (JSONObject) value;
            if (v.containsKey("long")) {
                return v.getLong("long");
            }
            if (v.containsKey("int")) {
                return v.getInteger("int");
            }
            if (v.containsKey("date")) {
                return v.getDate("date");
            }
        }
        return value;
    }

    /** The script's custom parameters; whole numbers become longs, as ids are. */
    private static void putParams(FormShowParameter p, JSONObject params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            p.getCustomParams().put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : typed(v));
        }
    }

    private static Object newInstance(String cls) {
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    private static Object runTask(JSONObject open) {
        Object task = newInstance(open.getString("task"));
        Map<String, Object> params = new LinkedHashMap<>();
        if (open.getJSONObject("params") != null) {
            params.putAll(open.getJSONObject("params"));
        }
        invoke(task, "execute", RequestContext.get(), params);
        return null;
    }

    private static Object runApi(JSONObject open) {
        Object api = newInstance(open.getString("api"));
        Map<String, Object> params = new LinkedHashMap<>();
        if (open.getJSONObject("params") != null) {
            params.putAll(open.getJSONObject("params"));
        }
        return invoke(api, "doCustomService", params);
    }

    private static Object invoke(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
                }
            }
        }
        throw new IllegalStateException(target.getClass().getName() + " has no method " + name);
    }

    /** A public call that no plugin makes: "pkg.Class.method" with arguments converted to its parameter types. */
    private static Object call(String target, JSONArray args) {
        int dot = target.lastIndexOf('.');
        String cls = target.substring(0, dot);
        String name = target.substring(dot + 1);
        int count = args == null ? 0 : args.size();
        try {
            for (Method m : Class.forName(cls).getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == count) {
                    Object[] values = new Object[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = TypeUtils.cast(args.get(i), m.getGenericParameterTypes()[i], null);
                    }
                    Object target0 = Modifier.isStatic(m.getModifiers()) ? null : newInstance(cls);
                    Object returned = m.invoke(target0, values);
                    // a method that returns nothing reports its arguments as the call left them
                    return m.getReturnType() == void.class ? java.util.Arrays.asList(values) : returned;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
        throw new IllegalStateException("no method " + target + " with " + count + " arguments");
    }

    /** Fires one user action on the open view, as the host fires it. */
    private static void step(FormView view, JSONObject step) {
        // each user action is a request of its own
        kd.bos.cache.ThreadCache.clear();
        if (view != null && view.getModel() instanceof kd.bos.mvc.form.FormDataModel) {
            ((kd.bos.mvc.form.FormDataModel) view.getModel()).newRequest();
        }
        if (view != null && !step.containsKey("child") && !step.containsKey("embedded")) {
            // the host hands the plugins the view again and they register their listeners anew
            // (on the controls the page has built since)
            EventObject e = new EventObject(view);
            view.fire(p -> p.registerListener(e));
        }
        if (step.containsKey("child")) {
            openChild(view, step);
        } else if (step.containsKey("embedded")) {
            // steps on a form the view shows embedded in one of its containers (already open)
            FormView embedded = (FormView) Host.view(view.getPageId() + "/" + step.getString("embedded"));
            if (embedded == null) {
                throw new IllegalArgumentException("no embedded form " + step.getString("embedded"));
            }
            for (Object s : step.getJSONArray("do")) {
                step(embedded, (JSONObject) s);
            }
        } else if (step.containsKey("set")) {
            int row = step.containsKey("row") ? step.getIntValue("row") : -1;
            IDataEntityProperty field = view.getModel().getProperty(step.getString("set"));
            if (row >= 0 && field != null && field.getParent() != null) {
                // the user edits a cell of an entry row, which becomes the entry's current row
                view.getModel().setEntryCurrentRowIndex(field.getParent().getName(), row);
            }
            view.getModel().setValue(step.getString("set"), step.get("value"), row);
        } else if (step.containsKey("f7")) {
            kd.bos.form.field.BasedataEdit edit = view.getControl(step.getString("f7"));
            edit.f7Select(step.containsKey("row") ? step.getIntValue("row") : -1);
        } else if (step.containsKey("click")) {
            if (step.containsKey("state")) {
                view.setViewState(step.getString("click"), step.get("state"));
            }
            Control c = view.getControl(step.getString("click"));
            c.click();
        } else if (step.containsKey("search")) {
            Search search = view.getControl(step.getString("search"));
            JSONArray fields = step.getJSONArray("fields");
            List<Map<String, Object>> searchFields = null;
            if (fields != null) {
                searchFields = new ArrayList<>();
                for (Object f : fields) {
                    searchFields.add((JSONObject) f);
                }
            }
            search.enter(step.getString("text"), searchFields);
        } else if (step.containsKey("query")) {
            ((ReportView) view).fireQuery();
        } else if (step.containsKey("item")) {
            itemClick(view, step);
        } else if (step.containsKey("op")) {
            view.invokeOperation(step.getString("op"));
        } else if (step.containsKey("addrow")) {
            view.getModel().createNewEntryRow(step.getString("addrow"));
        } else if (step.containsKey("deleterow")) {
            JSONArray rows = step.getJSONArray("rows");
            int[] indexes = new int[rows.size()];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = rows.getIntValue(i);
            }
            view.getModel().deleteEntryRows(step.getString("deleterow"), indexes);
        } else if (step.containsKey("export")) {
            ((ListView) view).export();
        } else if (step.containsKey("wait")) {
            // the user waits until the host's background tasks have ended
            Host.awaitBackground();
        } else if (step.containsKey("expandnode")) {
            TreeView tree = view.getControl(step.containsKey("tree") ? step.getString("tree") : "treeview");
            tree.queryChildren(step.getString("expandnode"));
        } else if (step.containsKey("tab")) {
            kd.bos.form.container.Tab tab = view.getControl(step.getString("tab"));
            tab.select(step.getString("page"));
        } else if (step.containsKey("filter")) {
            kd.bos.form.control.FilterGrid grid = view.getControl(step.getString("filter"));
            grid.enterRows(step.getJSONArray("rows").toJavaList(kd.bos.entity.filter.SimpleFilterRow.class));
        } else if (step.containsKey("remove")) {
            F7SelectedList list = view.getControl(step.containsKey("list") ? step.getString("list") : "f7selectedlistap");
            list.remove(step.getString("remove"));
        } else if (step.containsKey("listrow")) {
            BillList list = view.getControl(step.containsKey("list") ? step.getString("list") : "billlistap");
            list.rowClick(step.getIntValue("listrow"));
        } else if (step.containsKey("select")) {
            ((ListView) view).select(new ArrayList<>(step.getJSONArray("select")));
        } else if (step.containsKey("link")) {
            if (view instanceof ListView) {
                ((ListView) view).hyperLinkClick(step.getString("link"), step.getIntValue("row"));
            } else {
                EntryGrid grid = view.getControl(step.getString("entry"));
                grid.hyperLinkClick(step.getString("link"), step.getIntValue("row"));
            }
        } else if (step.containsKey("gridpage")) {
            EntryGrid grid = view.getControl(step.getString("gridpage"));
            grid.changePage(step.getIntValue("index"));
        } else if (step.containsKey("row")) {
            EntryGrid grid = view.getControl(step.getString("row"));
            if (step.get("index") instanceof JSONArray) {
                JSONArray rows = step.getJSONArray("index");
                int[] indexes = new int[rows.size()];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = rows.getIntValue(i);
                }
                grid.selectRows(indexes);
            } else {
                grid.rowClick(step.getIntValue("index"));
            }
        } else if (step.containsKey("node")) {
            TreeView tree = view.getControl(step.containsKey("tree") ? step.getString("tree") : "treeview");
            tree.nodeClick(step.getString("node"));
        } else if (step.containsKey("selectrows")) {
            EntryGrid grid = view.getControl(step.getString("selectrows"));
            grid.selectRows(step.getJSONArray("rows").toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray());
        } else if (step.containsKey("upload")) {
            Toolbar bar = view.getControl(step.getString("upload"));
            bar.upload(step.getJSONArray("urls").toArray());
        } else if (step.containsKey("filterf7")) {
            ((ListView) view).filterF7(step.getString("filterf7"));
        } else if (step.containsKey("tick")) {
            ProgressBar bar = view.getControl(step.containsKey("bar") ? step.getString("bar") : "progressbarap");
            for (int i = 0; i < step.getIntValue("tick") && !view.isClosed(); i++) {
                Host.awaitBackground();
                bar.tick();
            }
        } else if (step.containsKey("closed")) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(view, step.getString("closed"), closedData(step));
            view.fire(p -> p.closedCallBack(e));
        } else if (step.containsKey("callback")) {
            // the client calls the form back, after the background work, as often as the form asks (at most 100 times)
            for (int i = 0; i < 100; i++) {
                Host.awaitBackground();
                if (!view.clientCallBack(step.getString("callback"))) {
                    break;
                }
            }
        } else if (step.containsKey("custom")) {
            CustomEventArgs e = new CustomEventArgs(view, step.getString("key"), step.getString("custom"), step.getString("args"));
            view.fire(p -> p.customEvent(e));
        } else if (step.containsKey("confirm")) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, step.getString("confirm"),
                    MessageBoxResult.valueOf(step.getString("answer")));
            view.fire(p -> p.confirmCallBack(e));
        } else if (step.containsKey("close")) {
            view.close(true);
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Opens the form the view last showed (or the last one with "form" as id) as its child, the way
     * the host does: its custom parameters pass as JSON, and its steps ("child") run on it; when it
     * closes, its returned data goes to the parent's close callback.
     */
    private static void openChild(FormView view, JSONObject step) {
        FormShowParameter p = view.lastShown(step.getString("form"));
        for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
            Object v = e.getValue();
            if (v instanceof java.util.Collection || v instanceof Map || (v != null && v.getClass().isArray())) {
                e.setValue(JSON.toJSON(v));
            }
        }
        p.setParentPageId(view.getPageId());
        FormView child = p instanceof ListShowParameter ? new ListView((ListShowParameter) p) : new FormView(p);
        child.setParentView(view);
        child.open();
        for (Object s : step.getJSONArray("child")) {
            step(child, (JSONObject) s);
        }
    }

    /**
     * The data a child form returns. A child that returns Java objects Base64-serialized is
     * written in the script as JSON with "base64": the class of the whole data, or {key: class}
     * for values of a returned map; "of": {key: class} types values inside a returned map.
     */
    private static Object closedData(JSONObject step) {
        if (step.containsKey("rows")) {
            // rows picked in a lookup list come back as selected rows: a primary key, or {"pk", "number", "name"}
            kd.bos.entity.datamodel.ListSelectedRowCollection picked = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            for (Object r : step.getJSONArray("rows")) {
                if (!(r instanceof JSONObject)) {
                    picked.add(new kd.bos.entity.datamodel.ListSelectedRow(r instanceof Integer ? Long.valueOf((Integer) r) : r));
                    continue;
                }
                kd.bos.entity.datamodel.ListSelectedRow row = new kd.bos.entity.datamodel.ListSelectedRow(((JSONObject) r).getLong("pk"));
                row.setNumber(((JSONObject) r).getString("number"));
                row.setName(((JSONObject) r).getString("name"));
                picked.add(row);
            }
            return picked;
        }
        Object data = step.get("data");
        if (step.containsKey("type") && data != null) {
            // data of a Java type the plugin casts to, written in the script as JSON
            return JSON.parseObject(JSON.toJSONString(data), classOf(step.getString("type")));
        }
        Object base64 = step.get("base64");
        JSONObject of = step.getJSONObject("of");
        if (of != null) {
            // values of the returned map that are objects of the given classes
            Map<String, Object> typed = new java.util.HashMap<>((JSONObject) data);
            for (String key : of.keySet()) {
                typed.put(key, TypeUtils.castToJavaBean(typed.get(key), classOf(of.getString(key))));
            }
            data = typed;
        }
        if (base64 instanceof String) {
            return SerializationUtils.serializeToBase64(TypeUtils.castToJavaBean(data, classOf((String) base64)));
        }
        if (base64 instanceof JSONObject) {
            JSONObject map = (JSONObject) data;
            Map<String, Object> converted = new LinkedHashMap<>(map);
            for (String key : ((JSONObject) base64).keySet()) {
                converted.put(key, SerializationUtils.serializeToBase64(
                        TypeUtils.castToJavaBean(map.get(key), classOf(((JSONObject) base64).getString(key)))));
            }
            return converted;
        }
        return data;
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + name, e);
        }
    }

    private static void itemClick(FormView view, JSONObject step) {
        String toolbar = step.getString("toolbar");
        if (toolbar == null) {
            toolbar = "toolbarap";
            JSONObject items = view.getMeta().getJSONObject("items");
            if (items != null && items.getString(step.getString("item")) != null) {
                toolbar = items.getString(step.getString("item"));
            }
        }
        Toolbar bar = view.getControl(toolbar);
        bar.itemClick(step.getString("item"), step.getString("opKey") == null ? step.getString("item") : step.getString("opKey"));
    }

    private static Result finish(Result result) {
        Host.awaitBackground();
        StringBuilder out = new StringBuilder();
        result.actions.addAll(Host.actions());
        out.append("actions:\n");
        for (String a : result.actions) {
            out.append("  ").append(a).append('\n');
        }
        if (result.view instanceof ReportView) {
            ReportList grid = result.view.getControl(ReportView.GRID);
            out.append("columns: ").append(grid.getColumns()).append('\n');
            out.append("rows:\n");
            for (int i = 0; i < grid.getReportModel().getRowCount(); i++) {
                String row = grid.getReportModel().getRowData(i).toString();
                result.rows.add(row);
                out.append("  ").append(row).append('\n');
            }
            result.model = result.view.getModel().getDataEntity().toString();
            out.append("filter: ").append(result.model).append('\n');
        } else if (result.view instanceof ListView) {
            result.filter = String.valueOf(((ListView) result.view).getFilters());
            out.append("filter: ").append(result.filter).append('\n');
            out.append("rows:\n");
            for (DynamicObject row : ((ListView) result.view).getRows()) {
                result.rows.add(row.toString());
                out.append("  ").append(row).append('\n');
            }
        } else if (result.view != null && result.view.getModel() != null) {
            result.model = result.view.getModel().getDataEntity().toString();
            out.append("model: ").append(result.model).append('\n');
        }
        if (result.value != null) {
            out.append("result: ").append(result.value instanceof String ? result.value
                    : JSON.toJSONString(result.value, SerializerFeature.MapSortField)).append('\n');
        }
        result.changes.addAll(Store.changes());
        out.append("changes:\n");
        for (String c : result.changes) {
            out.append("  ").append(c).append('\n');
        }
        result.output = out.toString();
        return result;
    }
}

/*
 * Stand-in for the host platform: the view of an open form. It creates the form's plugins from
 * the metadata, holds the model, the page cache and the controls with their state, runs
 * operations (firing beforeDoOperation and afterDoOperation around them), and records every
 * outward action (messages, confirm boxes, forms shown, data returned, close, control state)
 * in the run's action list.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.bos.list.ListShowParameter;

public class FormView implements IFormView {
    /** Control kinds named in metadata "controls", and the classes the host creates for them. */
    protected static final Map<String, String> CONTROL_CLASSES = new LinkedHashMap<>();
    /** Operation types named in metadata "operations", and the operation classes for them. */
    protected static final Map<String, String> OPERATION_CLASSES = new LinkedHashMap<>();

    static {
        CONTROL_CLASSES.put("control", "kd.bos.form.control.Control");
        CONTROL_CLASSES.put("button", "kd.bos.form.control.Button");
        CONTROL_CLASSES.put("toolbar", "kd.bos.form.control.Toolbar");
        CONTROL_CLASSES.put("field", "kd.bos.form.field.FieldEdit");
        CONTROL_CLASSES.put("text", "kd.bos.form.field.TextEdit");
        CONTROL_CLASSES.put("basedata", "kd.bos.form.field.BasedataEdit");
        CONTROL_CLASSES.put("mulbasedata", "kd.bos.form.field.MulBasedataEdit");
        CONTROL_CLASSES.put("reportlist", "kd.bos.report.ReportList");
        CONTROL_CLASSES.put("search", "kd.bos.form.control.Search");
        CONTROL_CLASSES.put("codeedit", "kd.bos.form.control.CodeEdit");
        CONTROL_CLASSES.put("billlist", "kd.bos.list.BillList");
        CONTROL_CLASSES.put("entrygrid", "kd.bos.form.control.EntryGrid");
        CONTROL_CLASSES.put("treeview", "kd.bos.form.control.TreeView");
        CONTROL_CLASSES.put("progressbar", "kd.bos.form.control.ProgressBar");
        CONTROL_CLASSES.put("label", "kd.bos.form.control.Label");
        CONTROL_CLASSES.put("combo", "kd.bos.form.field.ComboEdit");
        CONTROL_CLASSES.put("splitcontainer", "kd.bos.form.control.SplitContainer");
        CONTROL_CLASSES.put("mulcombo", "kd.bos.form.field.MulComboEdit");
        CONTROL_CLASSES.put("itemclasstype", "kd.bos.form.field.ItemClassTypeEdit");
        CONTROL_CLASSES.put("itemclass", "kd.bos.form.field.ItemClassEdit");
        CONTROL_CLASSES.put("search", "kd.bos.form.control.Search");
        CONTROL_CLASSES.put("tab", "kd.bos.form.container.Tab");
        CONTROL_CLASSES.put("customcontrol", "kd.bos.ext.form.control.CustomControl");
        CONTROL_CLASSES.put("filtercontainer", "kd.bos.filter.FilterContainer");
        CONTROL_CLASSES.put("f7selectedlist", "kd.bos.list.F7SelectedList");
        CONTROL_CLASSES.put("cardentry", "kd.bos.form.cardentry.CardEntry");
        CONTROL_CLASSES.put("search", "kd.bos.form.control.Search");
        CONTROL_CLASSES.put("tab", "kd.bos.form.container.Tab");
        CONTROL_CLASSES.put("filtergrid", "kd.bos.form.control.FilterGrid");
        OPERATION_CLASSES.put("save", "kd.bos.entity.operate.Save");
        OPERATION_CLASSES.put("delete", "kd.bos.entity.operate.Delete");
        OPERATION_CLASSES.put("deleteentry", "kd.bos.form.operate.formop.DeleteEntry");
    }

    private final FormShowParameter parameter;
    private final JSONObject meta;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final IPageCache pageCache = new PageCache();
    private IDataModel model;
    private IFormView parent;
    private final Map<String, Object> viewStates = new LinkedHashMap<>();
    private boolean closed;
    private final List<FormShowParameter> shown = new ArrayList<>();
    private Object returnedData;
    private final java.util.Set<String> customControlKeys = new java.util.HashSet<>();

    public FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId("page-" + (parameter instanceof ListShowParameter
                    ? ((ListShowParameter) parameter).getBillFormId() + "-list" : parameter.getFormId()));
        }
        this.meta = Metadata.exists(parameter.getFormId()) ? Metadata.raw(parameter.getFormId()) : new JSONObject();
        if (Metadata.exists(parameter.getFormId())) {
            // each form gets its own copy of the type, which its plugins may change
            this.model = "parameter".equals(meta.getString("type"))
                    ? new ParameterDataModel(Metadata.freshEntityType(parameter.getFormId()), this)
                    : new FormDataModel(Metadata.freshEntityType(parameter.getFormId()), this);
        }
        Host.register(this);
    }

    public JSONObject getMeta() {
        return meta;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setParentView(IFormView parent) {
        this.parent = parent;
    }

    /** Sends an event to every plugin of the form, in their order. */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Records an outward action of this view. */
    public boolean isClosed() {
        return closed;
    }

    public void record(String action, Object detail) {
        String prefix = Host.view(parameter.getPageId()) == this && parent == null ? "" : "[" + parameter.getFormId() + "] ";
        Host.record(prefix + action + (detail == null ? "" : ": " + detail));
    }

    /** Creates the plugins named in metadata "plugins" and hands each the view. */
    public void createPlugins(String metaKey) {
        if (getMeta().getJSONArray(metaKey) == null) {
            return;
        }
        for (Object cls : getMeta().getJSONArray(metaKey)) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + cls, e);
            }
        }
    }

    /** Opens the form as the host does: the lifecycle events up to afterBindData. */
    public void open() {
        // a page opens in a request of its own
        kd.bos.cache.ThreadCache.clear();
        createPlugins("plugins");
        fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        kd.bos.form.events.LoadCustomControlMetasArgs custom = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        fire(p -> p.loadCustomControlMetas(custom));
        if (!custom.getItems().isEmpty()) {
            record("customControlMetas", JSON.toJSONString(custom.getItems(), SerializerFeature.MapSortField));
        }
        if (model instanceof FormDataModel) {
            // the model asks the plugins for its entity type (getEntityType) unless a plugin already made it ask
            model.getDataEntityType();
            Object pk = parameter.getPkId();
            if (pk != null && parameter.getStatus() != OperationStatus.ADDNEW) {
                kd.bos.entity.datamodel.events.LoadDataEventArgs load = new kd.bos.entity.datamodel.events.LoadDataEventArgs(model);
                fire(p -> p.loadData(load));
                ((FormDataModel) model).load(pk);
                fire(p -> p.afterLoadData(e));
            } else if (pk != null) {
                // a new record opened with a saved record's id is a copy of that record
                ((FormDataModel) model).copy(pk);
                fire(p -> p.afterCopyData(e));
            } else {
                BizDataEventArgs biz = new BizDataEventArgs(this);
                fire(p -> p.createNewData(biz));
                if (biz.getDataEntity() != null) {
                    model.createNewData(biz.getDataEntity());
                } else {
                    model.createNewData();
                }
            }
        }
        fire(p -> p.beforeBindData(e));
        if (model instanceof FormDataModel) {
            // entry grids with bind listeners bind their rows now
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof kd.bos.form.control.EntryGrid && model.getProperty(c.getKey()) instanceof EntryProp) {
                    ((kd.bos.form.control.EntryGrid) c).bindData(model.getEntryEntity(c.getKey()));
                }
            }
        }
        fire(p -> p.afterBindData(e));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String controlKey) {
        String key = controlKey.toLowerCase();
        Control c = controls.get(key);
        if (c == null && customControlKeys.contains(key)) {
            // a key the form declared custom: a plugin supplies its control
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, controlKey);
            fire(p -> p.onGetControl(args));
            c = args.getControl();
            if (c != null) {
                if (c.getKey() == null) {
                    c.setKey(controlKey);
                }
                c.setView(this);
                pageRow(key, c);
                controls.put(key, c);
            }
        }
        if (c == null) {
            kd.bos.form.events.OnGetControlArgs e = new kd.bos.form.events.OnGetControlArgs(this, key);
            fire(p -> p.onGetControl(e));
            c = e.getControl() != null ? e.getControl() : createControl(key);
            c.setKey(key);
            c.setView(this);
            pageRow(key, c);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** A paged entry grid's rows per page come from its metadata control spec ("pagerow"). */
    private void pageRow(String key, Control c) {
        JSONObject declared = getMeta().getJSONObject("controls");
        Object spec = declared == null ? null : declared.get(key);
        if (c instanceof kd.bos.form.control.EntryGrid && spec instanceof JSONObject && ((JSONObject) spec).containsKey("pagerow")) {
            ((kd.bos.form.control.EntryGrid) c).setPageRow(((JSONObject) spec).getIntValue("pagerow"));
        }
    }

    /** The control class comes from metadata "controls", else the field's type, else the key's prefix. */
    protected Control createControl(String key) {
        JSONObject declared = getMeta().getJSONObject("controls");
        Object spec = declared == null ? null : declared.get(key);
        String kind = spec instanceof JSONObject ? ((JSONObject) spec).getString("kind") : (spec == null ? null : spec.toString());
        if (kind == null && model != null) {
            IDataEntityProperty p = model.getProperty(key);
            if (p instanceof kd.bos.entity.property.MulBasedataProp) {
                kind = "mulbasedata";
            } else if (p instanceof EntryProp) {
                kind = "entrygrid";
            } else if (p instanceof BasedataProp || p instanceof kd.bos.entity.property.MulBasedataProp) {
                kind = "basedata";
            } else if (p instanceof kd.bos.entity.property.ItemClassTypeProp) {
                kind = "itemclasstype";
            } else if (p instanceof kd.bos.entity.property.MulComboProp) {
                kind = "mulcombo";
            } else if (p instanceof ComboProp) {
                kind = "combo";
            } else if (p != null) {
                kind = "text";
            }
        }
        if (kind == null) {
            kind = key.startsWith("btn") ? "button" : key.startsWith("tb") || key.startsWith("toolbar") ? "toolbar"
                    : "billlistap".equals(key) ? "billlist" : key.startsWith("treeview") ? "treeview"
                    : key.startsWith("search") ? "search" : key.startsWith("customcontrol") ? "customcontrol"
                    : key.startsWith("progressbar") ? "progressbar" : key.startsWith("filtercontainer") ? "filtercontainer"
                    : key.startsWith("splitcontainer") ? "splitcontainer" : key.startsWith("lbl") || key.startsWith("label") ? "label" : "control";
        }
        String cls = CONTROL_CLASSES.getOrDefault(kind, kind);
        try {
            Control c = (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
            if (c instanceof kd.bos.list.BillList && spec instanceof JSONObject) {
                ((kd.bos.list.BillList) c).setBillFormId(((JSONObject) spec).getString("entity"));
            }
            return c;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no control class for " + key + " (" + kind + ")", e);
        }
    }

    @Override
    public IFormView getParentView() {
        if (parent == null && parameter.getParentPageId() != null) {
            parent = Host.view(parameter.getParentPageId());
        }
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return getParentView();
    }

    @Override
    public <T extends Control> T getFlexControl(String key, int row) {
        // The row argument is ignored in this stub and the form-level control for the key is
        // returned, unlike the platform, where a flex panel's control is looked up for the given
        // row.
        return getControl(key);
    }

    /** The layout's root: it holds the controls the form has built so far. */
    @Override
    public Control getRootControl() {
        kd.bos.form.container.FormRoot root = new kd.bos.form.container.FormRoot();
        root.setKey(getFormShowParameter().getFormId());
        root.setView(this);
        root.getItems().addAll(controls.values());
        return root;
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String k : keys) {
            customControlKeys.add(k.toLowerCase());
        }
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        record("showOperationResult", (result.isSuccess() ? "success" : "failure") + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification", message);
    }

    @Override
    public void showTipNotification(String message, int duration) {
        // The duration is ignored in this stub and only the message is recorded, unlike the
        // platform, which shows the tip to the user for that long.
        record("showTipNotification", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification", message);
    }

    @Override
    public void showSuccessNotification(String message, int duration) {
        // The duration is ignored in this stub and only the message is recorded, unlike the
        // platform, which shows the notice for that long.
        record("showSuccessNotification", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        // In this stub the detail text and the button captions are dropped before recording,
        // unlike the platform, which shows both in the confirm box.
        showConfirm(message, options, type, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        record("showConfirm", message + " [" + options + (listener == null ? "" : ", callback " + listener.getCallBackId()) + "]");
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"), options, type, listener);
    }

    /** What the client posts for a control with the next request, e.g. a text field's cursor position. */
    public void setViewState(String key, Object state) {
        viewStates.put(key, state);
    }

    @Override
    public void showForm(FormShowParameter p) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("formId", p.getFormId());
        if (p instanceof ListShowParameter) {
            shown.put("billFormId", ((ListShowParameter) p).getBillFormId());
            if (((ListShowParameter) p).getListFilterParameter() != null
                    && !((ListShowParameter) p).getListFilterParameter().getQFilters().isEmpty()) {
                shown.put("filters", String.valueOf(((ListShowParameter) p).getListFilterParameter().getQFilters()));
            }
            if (!((ListShowParameter) p).getLinkQueryPkIds().isEmpty()) {
                shown.put("linkQueryPkIds", ((ListShowParameter) p).getLinkQueryPkIds());
            }
        }
        shown.put("showType", String.valueOf(p.getOpenStyle().getShowType()));
        if (p.getOpenStyle().getTargetKey() != null) {
            shown.put("targetKey", p.getOpenStyle().getTargetKey());
        }
        shown.put("status", String.valueOf(p.getStatus()));
        if (p.getPkId() != null) {
            shown.put("pkId", p.getPkId());
        }
        if (p.getCaption() != null) {
            shown.put("caption", p.getCaption());
        }
        if (!p.getCustomParams().isEmpty()) {
            shown.put("customParams", new TreeMap<>(p.getCustomParams()));
        }
        if (p.getCloseCallBack() != null) {
            shown.put("closeCallBack", p.getCloseCallBack().getActionId());
        }
        record("showForm", JSON.toJSONString(shown, SerializerFeature.DisableCircularReferenceDetect));
        this.shown.add(p);
        p.setParentFormId(getEntityId());
        // a form embedded in a container of this view opens at once as a child page
        if (p.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer && Metadata.exists(p.getFormId())) {
            p.setParentPageId(getPageId());
            p.setPageId(getPageId() + "/" + p.getFormId());
            FormView child = p instanceof kd.bos.report.ReportShowParameter ? new kd.bos.mvc.report.ReportView(p) : new FormView(p);
            child.setParentView(this);
            child.open();
        }
    }

    /** The last form this view showed, or the last one with the given form id. */
    public FormShowParameter lastShown(String formId) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = shown.get(i);
            if (formId == null || formId.equals(p.getFormId())
                    || (p instanceof ListShowParameter && formId.equals(((ListShowParameter) p).getBillFormId()))) {
                return p;
            }
        }
        throw new IllegalStateException("the form showed no " + (formId == null ? "form" : formId));
    }

    @Override
    public void returnDataToParent(Object data) {
        record("returnDataToParent", data instanceof String ? data : JSON.toJSONString(readable(data), SerializerFeature.MapSortField));
        returnedData = data;
    }

    /**
     * Returned data as the run prints it: Java objects sent Base64-serialized as values of a map
     * are shown as their JSON, marked "base64:".
     */
    private static Object readable(Object data) {
        if (data instanceof String && ((String) data).startsWith("rO0AB")) {
            try {
                Object obj = kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) data);
                return "base64:" + JSON.toJSONString(obj, SerializerFeature.MapSortField, SerializerFeature.DisableCircularReferenceDetect);
            } catch (RuntimeException e) {
                return data;
            }
        }
        if (data instanceof Map) {
            Map<Object, Object> shown = new java.util.TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
                shown.put(String.valueOf(e.getKey()), readable(e.getValue()));
            }
            return shown;
        }
        return data;
    }

    /** Closes the form; a child form's close callback then hands its returned data to the parent. */
    @Override
    public void close() {
        close(false);
    }

    /**
     * Closes the form unless a plugin cancels beforeClosed; a user's close (byUser) asks the
     * plugins to check for unsaved changes. A closed form is no longer polled or closed again.
     */
    public void close(boolean byUser) {
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this, byUser);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        record("close", null);
        IFormView p = getParentView();
        if (p instanceof FormView && parameter.getCloseCallBack() != null) {
            kd.bos.form.events.ClosedCallBackEvent e = new kd.bos.form.events.ClosedCallBackEvent(p,
                    parameter.getCloseCallBack().getActionId(), returnedData);
            ((FormView) p).fire(plugin -> plugin.closedCallBack(e));
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // This stub only records the call and changes no control or client state, unlike the
        // platform, which shows or hides those controls on the page.
        record("setVisible", visible + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        // This stub only records the call, so nothing on the form becomes locked or unlocked,
        // unlike the platform, which enables or disables those controls on the page.
        record("setEnable", enable + " " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        // This stub records the row without touching any entry cell, unlike the platform, which
        // enables or disables those fields on that entry row only.
        record("setEnable", enable + " row " + row + " " + String.join(",", keys));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        // This stub only records the key and metadata, unlike the platform, which applies the
        // changed properties to the control on the client.
        record("updateControlMetadata", key + " " + JSON.toJSONString(metadata));
    }

    @Override
    public void updateView() {
        // the stand-in has no client to refresh; the model already holds the values
    }

    @Override
    public void updateView(String key) {
        updateView();
    }

    @Override
    public void updateView(String key, int row) {
        updateView();
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        record("setStatus", status);
    }

    @Override
    public void download(String url) {
        // This stub records the URL and starts no download, unlike the platform, which makes the
        // client fetch the file.
        record("download", url);
    }

    @Override
    public void createControlIndex(List<Control> added) {
        List<String> keys = new ArrayList<>();
        for (Control c : added) {
            c.setView(this);
            controls.put(c.getKey().toLowerCase(), c);
            keys.add(c.getKey());
        }
        record("createControlIndex", keys);
    }

    private final List<String> clientCallBacks = new ArrayList<>();

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        record("addClientCallBack", name + " " + milliseconds);
        clientCallBacks.add(name);
    }

    /** The client calls back once for a name asked for; false when none was asked. */
    public boolean clientCallBack(String name) {
        if (!clientCallBacks.remove(name)) {
            return false;
        }
        kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name);
        fire(p -> p.clientCallBack(e));
        return true;
    }

    @Override
    public void openUrl(String url) {
        // This stub records the URL and opens nothing, unlike the platform, which has the client
        // open the address.
        record("openUrl", url);
    }

    @Override
    public void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        // This stub only records the title, unlike the platform, which changes the caption shown
        // for the form.
        record("setFormTitle", title);
    }

    /** Sends the actions recorded for another view (a parent page) to the client now. */
    @Override
    public void sendFormAction(IFormView view) {
        // This stub records only the other view's entity id and sends none of its actions, unlike
        // the platform, which pushes that view's pending actions to the client.
        record("sendFormAction", view.getEntityId());
    }

    /** The client proxy records each action and control call it sends to the client. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.form.IClientViewProxy() {
                @Override
                public void addAction(String name, Object param) {
                    record("clientAction", name + " " + JSON.toJSONString(param, SerializerFeature.MapSortField));
                }

                @Override
                public void invokeControlMethod(String key, String method, Object... args) {
                    record("invokeControlMethod", key + "." + method + " " + JSON.toJSONString(args));
                }

                @Override
                public void preInvokeControlMethod(String key, String method, Object... args) {
                    record("invokeControlMethod", key + "." + method + " " + JSON.toJSONString(args, SerializerFeature.MapSortField));
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    record("setFieldProperty", key + "." + property + " " + JSON.toJSONString(value));
                }

                @Override
                public Object getViewState(String key) {
                    return viewStates.get(key);
                }
            };
        }
        if (serviceClass == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T) new kd.bos.form.plugin.FormViewPluginProxy(plugins);
        }
        throw new IllegalArgumentException("the view offers no service " + serviceClass.getName());
    }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString tip) {
        // This stub records the tip and shows no loading mask, unlike the platform, which covers
        // the page until hideLoading.
        record("showLoading", tip);
    }

    @Override
    public void hideLoading() {
        // This stub only records the call, unlike the platform, which removes the loading mask
        // shown by showLoading.
        record("hideLoading", null);
    }

    /** The rows an operation of this view acts on; a list view gives its selection. */
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        record("invokeOperation", operateKey);
        JSONObject ops = getMeta().getJSONObject("operations");
        Object spec = ops == null ? null : ops.get(operateKey);
        // an operation is named by its type, or by {"type", "entry"} for the entry row operations
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : spec != null ? spec.toString() : operateKey;
        FormOperate op;
        try {
            op = (FormOperate) Class.forName(OPERATION_CLASSES.getOrDefault(type, FormOperate.class.getName()))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        op.setOperateKey(operateKey);
        op.setType(type);
        op.setView(this);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRowsForOperation());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            record("operationCancelled", operateKey);
            return result;
        }
        if (spec instanceof JSONObject && ((JSONObject) spec).getString("entry") != null) {
            executeEntryOperation(type, ((JSONObject) spec).getString("entry"));
        } else {
            execute(type, result, before.getListSelectedData());
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
        return result;
    }

    /** newentry adds a row to the entry; deleteentry deletes the rows selected in its grid. */
    protected void executeEntryOperation(String type, String entry) {
        if ("newentry".equals(type)) {
            model.createNewEntryRow(entry);
        } else if ("deleteentry".equals(type)) {
            kd.bos.form.control.EntryGrid grid = getControl(entry);
            model.deleteEntryRows(entry, grid.getSelectRows());
        }
    }

    /** Does the work of an operation type: save and delete write the store, deleteentry drops the selected rows of the first entry; others only fire events. */
    protected void execute(String type, OperationResult result, ListSelectedRowCollection selected) {
        MainEntityType entity = model == null ? null : model.getDataEntityType();
        if ("save".equals(type) && entity != null) {
            result.getSuccessPkIds().add(Orm.save(model.getDataEntity(true)));
            model.setDataChanged(false);
            record("saved", entity.getName() + " " + model.getDataEntity().getPkValue());
        } else if ("delete".equals(type) && entity != null) {
            List<Object> pks = new ArrayList<>();
            if (selected.isEmpty()) {
                pks.add(model.getDataEntity().getPkValue());
            } else {
                for (Object pk : selected.getPrimaryKeyValues()) {
                    pks.add(pk);
                }
            }
            Orm.delete(entity, pks);
            result.getSuccessPkIds().addAll(pks);
        } else if ("deleteentry".equals(type) && entity != null) {
            for (IDataEntityProperty p : entity.getProperties()) {
                if (p instanceof EntryProp) {
                    EntryGrid grid = getControl(p.getName());
                    model.deleteEntryRows(p.getName(), grid.getSelectRows());
                    grid.selectRows(new int[0]);
                    break;
                }
            }
        }
    }
}

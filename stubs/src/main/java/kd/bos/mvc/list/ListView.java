/*
 * Stand-in for the host platform: the view of an open list. It creates the entity's list plugins
 * ("listplugins" in its metadata), fires setFilter and beforeCreateListDataProvider, loads the
 * rows through the provider, keeps the selection and the focused row, and hands the list
 * toolbar's item clicks to every list plugin. It fires afterCreateNewData before the filter
 * panel is built and the rows load; metadata "listfields" names entry fields its rows show; a
 * click on the tree of a tree list reloads the rows.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListFilterParameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListShowParameter listParameter;
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private SetFilterEvent setFilter;
    private List<QFilter> gridFilters;
    private QFilter groupFilter;
    private List<Long> mainOrgs;

    public ListView(ListShowParameter parameter) {
        super(parameter);
        this.listParameter = parameter;
        setModel(new FormDataModel(Metadata.entityType(parameter.getBillFormId()), this));
    }

    @Override
    public JSONObject getMeta() {
        return Metadata.raw(listParameter.getBillFormId());
    }

    @Override
    public void open() {
        createPlugins("listplugins");
        fire(IFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        Toolbar toolbar = getControl("toolbarap");
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                toolbar.addItemClickListener((AbstractListPlugin) p);
            }
            if (p instanceof TreeNodeClickListener) {
                ((TreeView) getControl("treeview")).addTreeNodeClickListener((TreeNodeClickListener) p);
            }
        }
        fire(p -> p.afterCreateNewData(e));
        FilterContainerInitArgs init = new FilterContainerInitArgs(this);
        JSONArray filterColumns = getMeta().getJSONArray("filtercolumns");
        if (filterColumns != null) {
            for (Object column : filterColumns) {
                init.getFilterContainerInitEvent().getCommonFilterColumns().add(new CommonFilterColumn(column.toString()));
            }
        }
        JSONArray schemeColumns = getMeta().getJSONArray("schemefilters");
        if (schemeColumns != null) {
            for (Object column : schemeColumns) {
                init.getSchemeFilterColumns().add(new FilterColumn(column.toString()));
            }
        }
        forList(p -> p.filterContainerInit(init));
        FilterContainer container = getControl("filtercontainerap");
        for (java.util.function.Consumer<FilterContainerInitEvent> l : container.getInitListeners()) {
            l.accept(init.getFilterContainerInitEvent());
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        forList(p -> p.beforeCreateListDataProvider(args));
        provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(listParameter.getBillFormId());
        List<ListField> fields = new ArrayList<>();
        if (getMeta().getJSONArray("listfields") != null) {
            for (Object f : getMeta().getJSONArray("listfields")) {
                fields.add(new ListField(f.toString()));
            }
        }
        provider.setListFields(fields);
        fireSetFilter();
        fire(p -> p.beforeBindData(e));
        rows = provider.getData(0, Integer.MAX_VALUE);
        fire(p -> p.afterBindData(e));
    }

    /** setFilter to the list plugins, then the provider takes the filters and the order. */
    private void fireSetFilter() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        if (!listParameter.getLinkQueryPkIds().isEmpty()) {
            filters.add(new QFilter("id", "in", new ArrayList<>(listParameter.getLinkQueryPkIds())));
        }
        setFilter = new SetFilterEvent(this, filters);
        setFilter.setOrderBy(listParameter.getListFilterParameter().getOrderBy());
        String mainOrg = getMeta().getString("mainorg");
        if (mainOrg != null) {
            setFilter.setMainOrgQFilter(new QFilter(mainOrg, "in", mainOrgs != null ? mainOrgs
                    : new ArrayList<>(java.util.Collections.singletonList(RequestContext.get().getOrgId()))));
        }
        forList(p -> p.setFilter(setFilter));
        applyFilters();
        provider.setOrderBy(setFilter.getOrderBy());
    }

    /** The provider's filters: the list's (or the grid's own) filters, the plugins' custom ones, the main org and the tree group. */
    private void applyFilters() {
        List<QFilter> all = new ArrayList<>(gridFilters != null ? gridFilters : setFilter.getQFilters());
        all.addAll(setFilter.getCustomQFilters());
        if (setFilter.getMainOrgQFilter() != null && !((List<?>) setFilter.getMainOrgQFilter().getValue()).isEmpty()) {
            all.add(setFilter.getMainOrgQFilter());
        }
        if (groupFilter != null) {
            all.add(groupFilter);
        }
        provider.setQFilters(all);
    }

    /** The filters the list's rows were last loaded with. */
    public List<QFilter> getFilters() {
        return provider == null ? new ArrayList<>() : provider.getQFilters();
    }

    /** The orgs picked in the filter panel's main org column before the list opens. */
    public void setMainOrgs(List<Long> orgs) {
        this.mainOrgs = orgs;
    }

    /** The grid's filter parameter replaces the filters the list was opened with. */
    public void setFilterParameter(ListFilterParameter parameter) {
        gridFilters = new ArrayList<>(parameter.getQFilters());
        if (provider != null) {
            applyFilters();
        }
    }

    /** Asks the list plugins for their filters anew and loads the rows again (a node of the list's own tree was clicked). */
    public void reload() {
        if (provider == null) {
            return;
        }
        SetFilterEvent again = new SetFilterEvent(this, new ArrayList<>(listParameter.getListFilterParameter().getQFilters()));
        again.setOrderBy(setFilter.getOrderBy());
        again.setMainOrgQFilter(setFilter.getMainOrgQFilter());
        forList(p -> p.setFilter(again));
        setFilter = again;
        applyFilters();
        rows = provider.getData(0, Integer.MAX_VALUE);
    }

    /** Limits the rows to a group of the tree (null: all rows) and reloads them. */
    protected void setGroupFilter(QFilter filter) {
        groupFilter = filter;
        applyFilters();
        refresh();
    }

    /** The user opens the lookup of a filter panel column: list plugins narrow it, and the filters are recorded. */
    public void filterF7(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>());
        e.setFieldName(fieldName);
        forList(p -> p.filterColumnSetFilter(e));
        record("filterColumnFilter", fieldName + ": " + e.getCustomQFilters());
        String field = fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf('.')) : fieldName;
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(this, field);
        List<BeforeFilterF7SelectListener> listeners = new ArrayList<>(((FilterContainer) getControl("filtercontainerap")).getBeforeF7SelectListeners());
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof BeforeFilterF7SelectListener && !listeners.contains(p)) {
                listeners.add((BeforeFilterF7SelectListener) p);
            }
        }
        for (BeforeFilterF7SelectListener l : listeners) {
            l.beforeF7Select(f7);
        }
        record("filterF7Filter", field + ": " + f7.getQfilters());
    }

    private void forList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    public DynamicObjectCollection getRows() {
        return rows;
    }

    @Override
    public String getBillFormId() {
        return listParameter.getBillFormId();
    }

    @Override
    public String getEntityId() {
        return listParameter.getBillFormId();
    }

    @Override
    public void refresh() {
        reloadRows();
        record("refresh", null);
    }

    /** Runs setFilter again and reloads the rows; nothing while the list is still opening. */
    public void reloadRows() {
        if (provider == null) {
            return;
        }
        fireSetFilter();
        rows = provider.getData(0, Integer.MAX_VALUE);
    }

    /** The user picks rows by their primary keys; the first one gets the focus. */
    public void select(List<Object> pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(selectedRow(pk));
        }
        if (!pks.isEmpty()) {
            focusRowPkId = selected.get(0).getPrimaryKeyValue();
        }
    }

    private ListSelectedRow selectedRow(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject obj = rows.get(i);
            if (String.valueOf(obj.getPkValue()).equals(String.valueOf(pk))) {
                row.setPrimaryKeyValue(obj.getPkValue());
                row.setRowKey(i);
                if (obj.containsProperty("number")) {
                    row.setNumber(obj.getString("number"));
                }
                if (obj.containsProperty("name")) {
                    row.setName(obj.getString("name"));
                }
                if (obj.containsProperty("billno")) {
                    row.setBillNo(obj.getString("billno"));
                }
            }
        }
        return row;
    }

    /** A click on a hyperlink cell of a row: the row gets the focus, then billListHyperLinkClick fires. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        focusRowPkId = rows.get(rowIndex).getPkValue();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getControl("billlistap"), fieldName, rowIndex));
        forList(p -> p.billListHyperLinkClick(args));
    }

    /**
     * The user exports the list: the selected rows, or every row when none is selected, are loaded
     * whole, handed to afterQueryOfExport, and each exported row is recorded as it then stands.
     */
    public DynamicObject[] export() {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : selected.isEmpty() ? getCurrentListAllRowCollection() : selected) {
            pks.add(row.getPrimaryKeyValue());
        }
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this,
                Orm.load(Metadata.freshEntityType(getBillFormId()), pks).toArray(new DynamicObject[0]));
        forList(p -> p.afterQueryOfExport(e));
        for (DynamicObject row : e.getQueryValues()) {
            record("export", row);
        }
        return e.getQueryValues();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            all.add(selectedRow(row.getPkValue()));
        }
        return all;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    protected void execute(String type, kd.bos.entity.operate.result.OperationResult result, ListSelectedRowCollection selection) {
        super.execute(type, result, selection);
        if ("delete".equals(type) || "refresh".equals(type)) {
            rows = provider.getData(0, Integer.MAX_VALUE);
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return selected;
    }
}

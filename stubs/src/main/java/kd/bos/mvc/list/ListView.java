/*
 * Stand-in for the host platform: the view of an open list. It creates the entity's list plugins
 * ("listplugins" in its metadata), fires setFilter and beforeCreateListDataProvider, loads the
 * rows through the provider, keeps the selection and the focused row, and hands the list
 * toolbar's item clicks to every list plugin.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;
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
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import com.alibaba.fastjson.JSONArray;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListShowParameter listParameter;
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final List<QFilter> panelFilters = new ArrayList<>();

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
        }
        listenToTree();
        fire(p -> p.afterCreateNewData(e));
        initFilterContainer();
        applyFilters();
        fire(p -> p.beforeBindData(e));
        rows = provider.getData(0, Integer.MAX_VALUE);
        fire(p -> p.afterBindData(e));
    }

    /** A tree list hands node clicks to its tree list plugins, then reloads. */
    private void listenToTree() {
        TreeView tree = null;
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                tree = getControl("treeview");
                tree.addTreeNodeClickListener((AbstractTreeListPlugin) p);
            }
        }
        if (tree != null) {
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    reload();
                }
            });
        }
    }

    /**
     * Sets up the filter panel ("filtercontainerap") with the common filter columns named in the
     * metadata's "filters"; the default values the plugins give the columns filter the list.
     */
    private void initFilterContainer() {
        JSONArray names = getMeta().getJSONArray("filters");
        if (names == null) {
            return;
        }
        List<FilterColumn> columns = new ArrayList<>();
        for (Object name : names) {
            columns.add(new CommonFilterColumn(name.toString()));
        }
        FilterContainer container = getControl("filtercontainerap");
        FilterContainerInitEvent event = new FilterContainerInitEvent(container, columns);
        container.init(event);
        FilterContainerInitArgs args = new FilterContainerInitArgs(event);
        forList(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).filterContainerInit(args);
            }
        });
        panelFilters.clear();
        for (FilterColumn column : columns) {
            if (column.getDefaultValues().size() == 1) {
                panelFilters.add(new QFilter(column.getFieldName(), "=", column.getDefaultValues().get(0)));
            } else if (!column.getDefaultValues().isEmpty()) {
                panelFilters.add(new QFilter(column.getFieldName(), "in", new ArrayList<>(column.getDefaultValues())));
            }
        }
    }

    /** Fires setFilter with the list's and the filter panel's filters and hands the result to the data provider. */
    private void applyFilters() {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        for (QFilter f : panelFilters) {
            filters.add(f.copy());
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        setFilter.setOrderBy(listParameter.getListFilterParameter().getOrderBy());
        forList(p -> p.setFilter(setFilter));
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            forList(p -> p.beforeCreateListDataProvider(args));
            provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            provider.setEntityId(listParameter.getBillFormId());
        }
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        all.addAll(setFilter.getCustomQFilters());
        provider.setQFilters(all);
        provider.setOrderBy(setFilter.getOrderBy());
    }

    /** The filters the list's rows were last loaded with. */
    public List<QFilter> getFilters() {
        return provider == null ? new ArrayList<>() : provider.getQFilters();
    }

    /** Loads the rows again, with setFilter fired anew. */
    public void reload() {
        applyFilters();
        rows = provider.getData(0, Integer.MAX_VALUE);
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
        reload();
        record("refresh", null);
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

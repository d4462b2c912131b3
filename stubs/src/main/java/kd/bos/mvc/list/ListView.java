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
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListShowParameter listParameter;
    private ListDataProvider provider;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusRowPkId;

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
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        SetFilterEvent setFilter = new SetFilterEvent(this, filters);
        setFilter.setOrderBy(listParameter.getListFilterParameter().getOrderBy());
        forList(p -> p.setFilter(setFilter));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        forList(p -> p.beforeCreateListDataProvider(args));
        provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(listParameter.getBillFormId());
        List<QFilter> all = new ArrayList<>(setFilter.getQFilters());
        all.addAll(setFilter.getCustomQFilters());
        provider.setQFilters(all);
        provider.setOrderBy(setFilter.getOrderBy());
        fire(p -> p.beforeBindData(e));
        rows = provider.getData(0, Integer.MAX_VALUE);
        fire(p -> p.afterBindData(e));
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
        rows = provider.getData(0, Integer.MAX_VALUE);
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

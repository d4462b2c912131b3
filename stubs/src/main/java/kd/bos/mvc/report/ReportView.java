/*
 * Stand-in for the host platform: the view of an open report form. Its model holds the filter
 * panel. fireQuery runs a query the way the host does: the filter panel's values become the query
 * parameter, every report form plugin may refuse it (verifyQuery) or adjust it (beforeQuery), then
 * the report data plugin named in the metadata ("reportplugin") returns the rows and the grid's
 * columns (starting from the metadata "columns"), the form plugins see the rows (processRowData),
 * and the grid "reportlistap" shows them.
 */
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {
    public static final String GRID = "reportlistap";

    public ReportView(FormShowParameter parameter) {
        super(parameter);
    }

    @Override
    protected kd.bos.form.control.Control createControl(String key) {
        return GRID.equals(key) ? new ReportList() : super.createControl(key);
    }

    /** The query parameter built from the filter panel: one item per header field. */
    public ReportQueryParam buildQueryParam() {
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject filter = getModel().getDataEntity();
        for (IDataEntityProperty p : getModel().getDataEntityType().getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                param.getFilter().addFilterItem(p.getName(), filter.get(p.getName()));
            }
        }
        return param;
    }

    public void fireQuery() {
        ReportQueryParam param = buildQueryParam();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                record("queryRefused", null);
                return;
            }
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        });
        AbstractReportListDataPlugin data;
        try {
            data = (AbstractReportListDataPlugin) Class.forName(getMeta().getString("reportplugin")).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create report plugin of " + getEntityId(), e);
        }
        data.setQueryParam(param);
        List<AbstractReportColumn> columns;
        DynamicObjectCollection rows;
        try {
            DataSet ds = data.query(param, null);
            columns = data.getColumns(initialColumns());
            rows = toRows(ds, columns);
        } catch (Throwable e) {
            throw new IllegalStateException("report query of " + getEntityId() + " failed: " + e, e);
        }
        fire(p -> {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).processRowData(GRID, rows, param);
            }
        });
        ReportList grid = getControl(GRID);
        grid.bind(columns, rows);
        record("query", rows.size() + " rows");
    }

    private List<AbstractReportColumn> initialColumns() {
        List<AbstractReportColumn> columns = new ArrayList<>();
        JSONArray declared = getMeta().getJSONArray("columns");
        if (declared != null) {
            for (Object o : declared) {
                JSONObject c = (JSONObject) o;
                ReportColumn col = ReportColumn.createSimpleColumn(c.getString("key"),
                        c.getString("type") == null ? ReportColumn.TYPE_TEXT : c.getString("type"),
                        new LocaleString(c.getString("name") == null ? c.getString("key") : c.getString("name")));
                col.setEntityId(c.getString("ref"));
                col.setHyperlink(c.getBooleanValue("hyperlink"));
                columns.add(col);
            }
        }
        return columns;
    }

    /** The leaf columns, groups opened, in header order. */
    public static List<ReportColumn> leafColumns(List<AbstractReportColumn> columns) {
        List<ReportColumn> leaves = new ArrayList<>();
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumnGroup) {
                leaves.addAll(leafColumns(((ReportColumnGroup) c).getChildren()));
            } else if (c instanceof ReportColumn) {
                leaves.add((ReportColumn) c);
            }
        }
        return leaves;
    }

    /** The data set's rows as entity rows with one property per column, then one per other field of the data set. */
    private static DynamicObjectCollection toRows(DataSet ds, List<AbstractReportColumn> columns) {
        DynamicObjectType type = new DynamicObjectType("reportrow");
        type.setPrimaryKeyName("");
        for (ReportColumn c : leafColumns(columns)) {
            DynamicProperty p;
            if (ReportColumn.TYPE_BASEDATA.equals(c.getFieldType())) {
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId(c.getEntityId());
                b.setDisplayName(c.getCaption());
                p = b;
            } else {
                p = ReportColumn.TYPE_DECIMAL.equals(c.getFieldType()) ? new DecimalProp()
                        : ReportColumn.TYPE_LONG.equals(c.getFieldType()) ? new LongProp() : new TextProp();
                p.setDisplayName(c.getCaption());
            }
            p.setName(c.getFieldKey());
            type.addProperty(p);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        if (ds == null) {
            return rows;
        }
        String[] fields = ds.getRowMeta().getFieldNames();
        for (String f : fields) {
            if (type.getProperty(f) == null) {
                DynamicProperty p = new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty();
                p.setName(f);
                type.addProperty(p);
            }
        }
        for (Row r : ds) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                Object v = r.get(i);
                // the grid shows amounts with two decimals
                row.set(fields[i], v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).setScale(2, java.math.RoundingMode.HALF_UP) : v);
            }
            rows.add(row);
        }
        ds.close();
        return rows;
    }
}

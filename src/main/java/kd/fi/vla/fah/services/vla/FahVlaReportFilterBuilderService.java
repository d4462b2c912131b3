/*
 * Turns the filter of a ledger report into a query of the model's ledger table (alias
 * "vlatable"): the model picked in "vladata", the key dimension values picked in the report's
 * slots (basedata0..4, asstdata0..4, mapped to dimensions by the slot map), the preset dimension
 * values ("vladimdatastr": dimension id to a JSON list of value ids) and the cut-off date
 * ("deadline"); deleted ledger rows are left out. It lays out the report columns for the key
 * dimensions, the preset dimensions and the model's balance rules, and gives the balance rules'
 * expressions to the calculation of the result rows.
 */
package kd.fi.vla.fah.services.vla;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.fi.ai.VchTplExpression;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.vla.FahVlaReportConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.ds.query.calc.FahCalcDataSetWrapperBuilder;
import kd.fi.v2.fah.dto.vla.FahVlaReportFilterDTO;
import kd.fi.v2.fah.sqlbuilder.dynsql.params.FahDynQueryExecutionPlanBuilder;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.vla.FahVlaDataDao;
import kd.fi.vla.fah.dto.FahVlaStrucFieldModel;

public class FahVlaReportFilterBuilderService {
    public static final String ALIAS = "vlatable";
    private List<FilterItemInfo> filterItems;
    private Object pkFieldMapJson;
    private DynamicObject vlaModel;
    private Long vlaModelId;
    private String vlaCKTableName;
    private final Map<Long, Long> pkValues = new LinkedHashMap<>();
    private final Map<Long, List<Long>> dimValues = new LinkedHashMap<>();
    private Date endDate;
    private final Map<String, DataValueTypeEnum> outputFieldMap = new LinkedHashMap<>();
    private Map<Long, FahVlaStrucFieldModel> fields;
    private List<Tuple<String, String>> calcRules = new ArrayList<>();

    public FahVlaReportFilterBuilderService(List<FilterItemInfo> filterItems, Object pkFieldMapJson) {
        this.filterItems = filterItems;
        this.pkFieldMapJson = pkFieldMapJson;
    }

    /** A filter already analysed: the drill-down filter of a picked balance row. */
    public FahVlaReportFilterBuilderService(FahVlaReportFilterDTO dto) {
        this.vlaModelId = dto.getVlaModelId();
        this.vlaCKTableName = dto.getVlaCKTableName();
        this.pkValues.putAll(dto.getVlaPkFieldFilterData());
        putDimValues(dto.getVlaDimFilterData());
        this.endDate = dto.getEndDate();
    }

    private Object item(String name) {
        for (FilterItemInfo i : filterItems) {
            if (i.getPropName().equals(name)) {
                return i.getValue();
            }
        }
        return null;
    }

    private void putDimValues(Map<?, ?> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            List<Long> ids = new ArrayList<>();
            if (StringUtils.isNotBlank(e.getValue())) {
                for (Object id : SerializationUtils.fromJsonString(e.getValue().toString(), List.class)) {
                    ids.add(ObjectConverterFactory.getLong(id));
                }
            }
            dimValues.put(ObjectConverterFactory.getLong(e.getKey()), ids);
        }
    }

    /** Reads the filter; false when no model with a ledger table is picked. */
    public Boolean doAnalyticReportCondition() {
        Object model = item("vladata");
        if (!(model instanceof DynamicObject) || StringUtils.isBlank(((DynamicObject) model).getString("regcktable"))) {
            return false;
        }
        vlaModel = (DynamicObject) model;
        vlaModelId = vlaModel.getLong("id");
        vlaCKTableName = vlaModel.getString("regcktable");
        if (StringUtils.isNotBlank(pkFieldMapJson)) {
            Map<?, ?> slots = SerializationUtils.fromJsonString(pkFieldMapJson.toString(), Map.class);
            for (Map.Entry<?, ?> slot : slots.entrySet()) {
                Object value = item(slot.getKey().toString());
                if (value instanceof DynamicObject) {
                    pkValues.put(ObjectConverterFactory.getLong(slot.getValue()), ObjectConverterFactory.getLong(((DynamicObject) value).getPkValue()));
                }
            }
        }
        Object presets = item("vladimdatastr");
        if (StringUtils.isNotBlank(presets)) {
            putDimValues(SerializationUtils.fromJsonString(presets.toString(), Map.class));
        }
        endDate = (Date) item("deadline");
        return true;
    }

    public String getVlaCKTableName() {
        return vlaCKTableName;
    }

    public Map<String, DataValueTypeEnum> getOutputFieldMap() {
        return outputFieldMap;
    }

    /** The value kind of a structure field's data type code; a field without one holds amounts. */
    public static DataValueTypeEnum getDataType(String dataType) {
        DataValueTypeEnum kind = DataValueTypeEnum.getEnum(dataType);
        return kind == null ? DataValueTypeEnum.Decimal : kind;
    }

    private Map<Long, FahVlaStrucFieldModel> fields() {
        if (fields == null) {
            fields = FahVlaDataDao.queryVlaStrucDimInfo(vlaModelId);
        }
        return fields;
    }

    /** The report column of a structure field: base data and assistant data dimensions show their objects. */
    public static ReportColumn fieldColumn(FahVlaStrucFieldModel f) {
        DataValueTypeEnum kind = DataValueTypeEnum.getEnum(f.getDimdatatype());
        LocaleString caption = new LocaleString(f.getFname());
        if ("1".equals(f.getFfieldsrctype()) && kind == DataValueTypeEnum.BaseProp) {
            return ReportColumn.createBaseDataColumn(f.getFnumber(), f.getRefbaseprop(), caption);
        }
        if ("1".equals(f.getFfieldsrctype()) && kind == DataValueTypeEnum.AssistProp) {
            return ReportColumn.createBaseDataColumn(f.getFnumber(), "bos_assistantdata_detail", caption);
        }
        return ReportColumn.createSimpleColumn(f.getFnumber(), "2".equals(f.getFfieldsrctype()) ? ReportColumn.TYPE_DECIMAL
                : ReportColumn.TYPE_TEXT, caption);
    }

    private void addGroupField(FahDynQueryExecutionPlanBuilder builder, FahVlaStrucFieldModel f, List<ReportColumn> columns) {
        columns.add(fieldColumn(f));
        builder.addQueryField(ALIAS, f.getFnumber(), f.getFdatatype(), Boolean.FALSE);
        outputFieldMap.put(f.getFnumber(), getDataType(f.getFdatatype()));
    }

    private void addConditions(FahDynQueryExecutionPlanBuilder builder) {
        builder.addCondition(ALIAS, "fdeleted_flag_ck", "=", "0");
        for (Map.Entry<Long, Long> e : pkValues.entrySet()) {
            FahVlaStrucFieldModel f = fields().get(e.getKey());
            if (f != null) {
                builder.addCondition(ALIAS, f.getFnumber(), "=", e.getValue());
            }
        }
        for (Map.Entry<Long, List<Long>> e : dimValues.entrySet()) {
            FahVlaStrucFieldModel f = fields().get(e.getKey());
            if (f != null && !e.getValue().isEmpty()) {
                builder.addCondition(ALIAS, f.getFnumber(), "in", e.getValue());
            }
        }
        if (endDate != null) {
            builder.addCondition(ALIAS, "fbookeddate", "<=", endDate);
        }
    }

    /**
     * The balance query: grouped by the model's key dimensions (mainKey columns) and the preset
     * dimensions (asst columns), with one calculated column per balance rule (calField); returns
     * the model id.
     */
    public Long genVlaQueryFieldAndSegment(List<ReportColumn> mainKey, List<ReportColumn> asst, List<ReportColumn> calField,
                                           FahDynQueryExecutionPlanBuilder builder) {
        List<Long> keyDims = new ArrayList<>();
        List<Long> pkRows = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) vlaModel.get("pkfields")) {
            pkRows.add(ObjectConverterFactory.getLong(row.getPkValue()));
        }
        keyDims.addAll(FahVlaDataDao.queryRegionDimInfo(pkRows));
        for (Long dim : keyDims) {
            if (fields().containsKey(dim)) {
                addGroupField(builder, fields().get(dim), mainKey);
            }
        }
        for (Long dim : dimValues.keySet()) {
            if (!keyDims.contains(dim) && fields().containsKey(dim)) {
                addGroupField(builder, fields().get(dim), asst);
            }
        }
        addConditions(builder);
        calcRules = FahVlaDataDao.queryCalcDimInfo(vlaModelId);
        for (int i = 0; i < calcRules.size(); i++) {
            calField.add(ReportColumn.createSimpleColumn(FahVlaReportConstant.calcFieldKey(i), ReportColumn.TYPE_DECIMAL,
                    new LocaleString(calcRules.get(i).item1)));
        }
        return vlaModelId;
    }

    /** The ids (fid) of the ledger rows that pass the filter; returns the model id. */
    public Long genVlaQueryFieldAndSegment(FahDynQueryExecutionPlanBuilder builder) {
        builder.addQueryField(ALIAS, "fid", DataValueTypeEnum.Int.getCodeString(), Boolean.FALSE);
        addConditions(builder);
        builder.addOrderBy(ALIAS, "fid");
        return vlaModelId;
    }

    /** Gives each balance rule column its rule's expression. */
    public void genCalcField(FahCalcDataSetWrapperBuilder wrapperBuilder, List<ReportColumn> calField) {
        for (int i = 0; i < calField.size() && i < calcRules.size(); i++) {
            VchTplExpression expression = SerializationUtils.fromJsonString(calcRules.get(i).item2, VchTplExpression.class);
            wrapperBuilder.addCalcField(calField.get(i).getFieldKey(), expression == null ? null : expression.getExpression());
        }
    }

    /** The select list of the detail query: id, booked date and every structure field, whose columns go to columns. */
    public String genVlaQueryFieldStr(List<ReportColumn> columns) {
        StringBuilder select = new StringBuilder("fid, fbookeddate");
        columns.add(ReportColumn.createSimpleColumn("fbookeddate", ReportColumn.TYPE_DATE, new LocaleString("记账日期")));
        for (FahVlaStrucFieldModel f : fields().values()) {
            select.append(", ").append(f.getFnumber());
            columns.add(fieldColumn(f));
        }
        return select.toString();
    }

    /** The filter as a where clause with its values written in. */
    public String doFilterSqlBuilder() {
        StringBuilder where = new StringBuilder("fdeleted_flag_ck = '0'");
        for (Map.Entry<Long, Long> e : pkValues.entrySet()) {
            FahVlaStrucFieldModel f = fields().get(e.getKey());
            if (f != null) {
                where.append(" and ").append(f.getFnumber()).append(" = ").append(e.getValue());
            }
        }
        for (Map.Entry<Long, List<Long>> e : dimValues.entrySet()) {
            FahVlaStrucFieldModel f = fields().get(e.getKey());
            if (f != null && !e.getValue().isEmpty()) {
                where.append(" and ").append(f.getFnumber()).append(" in (").append(StringUtils.join(e.getValue(), ",")).append(')');
            }
        }
        if (endDate != null) {
            where.append(" and fbookeddate <= '").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endDate)).append('\'');
        }
        return where.toString();
    }
}

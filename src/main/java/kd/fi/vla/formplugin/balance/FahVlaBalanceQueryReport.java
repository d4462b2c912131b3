/*
 * Runs a balance query report over a configured model and returns the result with calculated
 * fields. query analyses the report filter, registers the query table, and passes the three column
 * lists and the SQL builder to the filter service, which returns a model id. It then adds the
 * fields that calculation expressions refer to, builds and runs the SQL through a service chosen
 * by that model id, and wraps the rows for calculation. The column lists are shared state: query
 * hands them to the filter service, collectExistingQueryFields reads them to avoid duplicate
 * fields, and getColumns reads them to lay out the report header.
 */
package kd.fi.vla.formplugin.balance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptException;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.VchTplExpression;
import kd.fi.v2.fah.ds.query.calc.FahCalcDataSetWrapper;
import kd.fi.v2.fah.ds.query.calc.FahCalcDataSetWrapperBuilder;
import kd.fi.v2.fah.scripts.engine.mini.ast.models.FahMiniScriptCompiledASTTree;
import kd.fi.v2.fah.scripts.engine.mini.ast.models.nodes.VariableASTNode;
import kd.fi.v2.fah.scripts.helper.FahScriptHelper;
import kd.fi.v2.fah.sqlbuilder.dynsql.params.FahDynQueryExecutionPlanBuilder;
import kd.fi.v2.fah.sqlbuilder.dynsql.plan.FahDynQueryExecutionPlan;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.FahDynQueryServiceFactory;
import kd.fi.vla.fah.dao.vla.FahVlaDataDao;
import kd.fi.vla.fah.dto.FahVlaStrucFieldModel;
import kd.fi.vla.fah.serviceinterface.IFahDynQueryService;
import kd.fi.vla.fah.services.vla.FahVlaReportFilterBuilderService;

/**
 * 余额查询报表
 */
public class FahVlaBalanceQueryReport extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(FahVlaBalanceQueryReport.class);

    //主键维度
    protected List<ReportColumn> dimColumn_mianKey = new ArrayList<>();
    //所选维度
    protected List<ReportColumn> dimColumn_asst = new ArrayList<>();
    //计算余额
    protected List<ReportColumn> dimColumn_calField = new ArrayList<>();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        StringBuilder sb = new StringBuilder();
        //分析报表过滤条件，生成查询的过滤条件
        FahVlaReportFilterBuilderService filterBuilderService = new FahVlaReportFilterBuilderService(reportQueryParam.getFilter().getFilterItems(), reportQueryParam.getCustomParam().get("fahvladetail_pkfiledmap_data"));
        // When condition analysis reports false, the report gets null instead of an empty data
        // set, and no SQL is built or run.
        Boolean analyResult = filterBuilderService.doAnalyticReportCondition();
        if (!analyResult) {
            return null;
        }
        FahDynQueryExecutionPlanBuilder sqlBuilder = new FahDynQueryExecutionPlanBuilder();

        // The alias "vlatable" registered here is the same alias addCalcDependentFieldsToBuilder
        // uses when it adds fields, so this registration must come first.
        sqlBuilder.register_QueryTable("vlatable", filterBuilderService.getVlaCKTableName(), Boolean.TRUE);
        // The returned model id drives both the lookup of calculation expressions and structure
        // fields and the choice of query service further down.
        Long vlaModelId = filterBuilderService.genVlaQueryFieldAndSegment(dimColumn_mianKey, dimColumn_asst, dimColumn_calField, sqlBuilder);

        // This must run before buildExecutionPlan; fields added after the plan is built would not
        // appear in the SQL, and the calculations would miss their inputs.
        addCalcDependentFieldsToBuilder(vlaModelId, sqlBuilder, filterBuilderService);

        FahDynQueryExecutionPlan fahDynQueryExecutionPlan = sqlBuilder.buildExecutionPlan();
        String baseSql = fahDynQueryExecutionPlan.getBaseSql();
        logger.info("--FahVlaBalanceQueryReport--querySql:{},params:{}", baseSql,
                fahDynQueryExecutionPlan.getSqlParams());
        // The query service is chosen per model id, so different models can run the same base SQL
        // and parameters through different services.
        IFahDynQueryService queryService = FahDynQueryServiceFactory.getFahDynQueryServiceFromVlaModel(vlaModelId);
        Object[] sqlParams = fahDynQueryExecutionPlan.getSqlParams();
        DataSet dataSet = queryService.query(fahDynQueryExecutionPlan.getBaseSql(), sqlParams);

        // The raw rows are wrapped so that genCalcField can attach calculated columns for
        // dimColumn_calField. The wrapper is returned as the report's DataSet.
        FahCalcDataSetWrapperBuilder fahCalcDataSetWrapperBuilder = new FahCalcDataSetWrapperBuilder(dataSet);
        fahCalcDataSetWrapperBuilder.setAlgoName("FahVlaBalanceQueryReport");
        filterBuilderService.genCalcField(fahCalcDataSetWrapperBuilder, dimColumn_calField);
        FahCalcDataSetWrapper calcDataSetWrapper = fahCalcDataSetWrapperBuilder.build();
        return calcDataSetWrapper;
    }

    /**
     * 解析计算字段表达式的依赖字段，并加入查询要求，服务SQL构造
     * @param filterBuilderService 用于登记依赖字段的输出类型，为null时不登记
     */
    protected void addCalcDependentFieldsToBuilder(Long vlaModelId, FahDynQueryExecutionPlanBuilder fahDynQueryExecutionPlanBuilder, FahVlaReportFilterBuilderService filterBuilderService) {
        // Each tuple's item2 holds a JSON-serialized VchTplExpression; item1 is not read in this
        // class. With no expressions, the method returns before loading any structure fields.
        List<Tuple<String, String>> calcDimInfoList = FahVlaDataDao.queryCalcDimInfo(vlaModelId);
        if (calcDimInfoList.isEmpty()) {
            return;
        }

        Map<Long, FahVlaStrucFieldModel> fieldModelMap = FahVlaDataDao.queryVlaStrucDimInfo(vlaModelId);
        // Keys are lower-cased so that expression variable names can match field numbers
        // regardless of case.
        Map<String, FahVlaStrucFieldModel> fieldNumberToModelMap = buildFieldNumberToModelMap(fieldModelMap);
        Set<String> existingQueryFields = collectExistingQueryFields();
        List<FahVlaStrucFieldModel> calcDependentFields = parseQueryFieldsFromCalcExpressions(calcDimInfoList,
                existingQueryFields, fieldNumberToModelMap);
        for (FahVlaStrucFieldModel dependentField : calcDependentFields) {
            // Dependent fields go into the same "vlatable" alias that query registered.
            fahDynQueryExecutionPlanBuilder.addQueryField("vlatable", dependentField.getFnumber(),
                    dependentField.getFdatatype(), Boolean.TRUE);
            // When the filter service is given, each added field's data type is also recorded in
            // its output field map. The two-argument overload passes null and only extends the
            // SQL.
            if (filterBuilderService != null) {
                filterBuilderService.getOutputFieldMap().put(dependentField.getFnumber(), FahVlaReportFilterBuilderService.getDataType(dependentField.getFdatatype()));
            }
        }
    }

    /**
     * Adds the dependent fields to the SQL builder only, without recording their output types.
     */
    protected void addCalcDependentFieldsToBuilder(Long vlaModelId, FahDynQueryExecutionPlanBuilder fahDynQueryExecutionPlanBuilder) {
        addCalcDependentFieldsToBuilder(vlaModelId, fahDynQueryExecutionPlanBuilder, null);
    }

    protected Map<String, FahVlaStrucFieldModel> buildFieldNumberToModelMap(
            Map<Long, FahVlaStrucFieldModel> fieldModelMap) {
        // Fields with a null number are dropped. If two numbers differ only by case, for example
        // "Amount" and "amount", they share the key "amount", and the later model replaces the
        // earlier one.
        Map<String, FahVlaStrucFieldModel> fieldNumberToModelMap = new LinkedHashMap<>(fieldModelMap.size());
        for (FahVlaStrucFieldModel fieldModel : fieldModelMap.values()) {
            if (fieldModel.getFnumber() != null) {
                fieldNumberToModelMap.put(fieldModel.getFnumber().toLowerCase(Locale.ROOT), fieldModel);
            }
        }
        return fieldNumberToModelMap;
    }

    /**
     * 收集已存在的查询字段
     */
    protected Set<String> collectExistingQueryFields() {
        // Only main-key and selected-dimension columns count as already queried. Calculation
        // columns are never used to skip a dependent field.
        int expectedSize = dimColumn_mianKey.size() +
                dimColumn_asst.size();
        Set<String> existingQueryFields = new HashSet<>(expectedSize);
        for (ReportColumn column : dimColumn_mianKey) {
            // Locale.ROOT keeps the lower-casing independent of the server locale, so the keys
            // compare the same way as those from buildFieldNumberToModelMap.
            existingQueryFields.add(column.getFieldKey().toLowerCase(Locale.ROOT));
        }
        for (ReportColumn column : dimColumn_asst) {
            existingQueryFields.add(column.getFieldKey().toLowerCase(Locale.ROOT));
        }
        return existingQueryFields;
    }

    /**
     * 解析计算字段表达式的依赖字段
     * @param existingQueryFields 已存在的查询字段，null不用于过滤
     */
    protected List<FahVlaStrucFieldModel> parseQueryFieldsFromCalcExpressions(
            List<Tuple<String, String>> calcDimInfoList,
            Set<String> existingQueryFields,
            Map<String, FahVlaStrucFieldModel> fieldNumberToModelMap) {

        // Keyed by lower-cased variable name, so a field referenced in several expressions is
        // added once, in the order it was first seen.
        Map<String, FahVlaStrucFieldModel> dependentFields = new LinkedHashMap<>(16);
        // A null or empty set turns filtering off, and every variable that matches a structure
        // field is returned.
        boolean needFilterField = existingQueryFields != null && !existingQueryFields.isEmpty();
        List<VariableASTNode> varNodes = new ArrayList<>();
        for (Tuple<String, String> calcDimInfo : calcDimInfoList) {
            // Null tuples, blank JSON, JSON that deserializes to null and blank expression text
            // are each skipped, so one bad entry does not stop the others.
            if (calcDimInfo == null) {
                continue;
            }
            String express = calcDimInfo.item2;
            if (StringUtils.isBlank(express)) {
                continue;
            }
            VchTplExpression expression = (VchTplExpression) SerializationUtils.fromJsonString(express,
                    VchTplExpression.class);
            if (expression == null || StringUtils.isBlank(expression.getExpression())) {
                continue;
            }
            try {
                // The expression text is compiled with the Fah_Script engine purely to walk its
                // syntax tree. Nothing is evaluated here.
                FahMiniScriptCompiledASTTree compiledScript = (FahMiniScriptCompiledASTTree) FahScriptHelper
                        .compileScript(FahScriptHelper.ScriptEngineType.Fah_Script,
                                expression.getExpression());
                if (compiledScript == null) {
                    continue;
                }
                // Only variable nodes with a non-blank name are collected. Names are gathered from
                // every expression before any lookup takes place.
                compiledScript.visit_nodes(node -> node instanceof VariableASTNode
                                && StringUtils.isNotBlank(((VariableASTNode) node).getName()),
                        node -> {
                            varNodes.add((VariableASTNode) node);
                            return true;
                        });
            } catch (ScriptException e) {
                logger.warn("parseQueryFieldsFromCalcExpressions - ScriptException:" + e.getMessage()+";errorExpress:"+ expression.getExpression());
            }
        }
        if (!varNodes.isEmpty()) {
            for (VariableASTNode var : varNodes) {
                // Example: expressions "A + b" and "a * 2" yield A, b and a, which become the keys
                // a, b and a. If "b" is already a main-key column it is skipped, and "a" is stored
                // once if the structure map has it.
                String varFieldKey = var.getName().toLowerCase(Locale.ROOT);
                // 判断是否已存在查询字段 存在则不需要查询
                if (needFilterField && existingQueryFields.contains(varFieldKey)) {
                    continue;
                }
                FahVlaStrucFieldModel fieldModel = fieldNumberToModelMap.get(varFieldKey);
                // Names with no matching structure field are ignored rather than reported.
                if (fieldModel != null) {
                    dependentFields.put(varFieldKey, fieldModel);
                }
            }
        }

        return new ArrayList<>(dependentFields.values());
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Builds the header in a fixed order: main-key dimensions, then selected dimensions, then
        // balance calculations, then the incoming columns last. While all three lists are empty,
        // the incoming columns come back unchanged.
        List<AbstractReportColumn> newColumns = new ArrayList<>(10);
        if (!dimColumn_mianKey.isEmpty()) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(ResManager.loadKDString("主键维度", "FahVlaBalanceQueryReport_0", "fi-ai-formplugin", new Object[0])));
            group.setFieldKey("mainkeygroup");
            group.getChildren().addAll(dimColumn_mianKey);
            // A group with a single child is not shown; that column is added directly. Example:
            // one main-key column and three selected columns give [main-key column, asstgroup with
            // three children, the incoming columns].
            if (dimColumn_mianKey.size() == 1) {
                newColumns.add(dimColumn_mianKey.get(0));
            } else {
                newColumns.add(group);
            }
        }

        if (!dimColumn_asst.isEmpty()) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(ResManager.loadKDString("所选维度", "FahVlaBalanceQueryReport_1", "fi-ai-formplugin", new Object[0])));
            group.setFieldKey("asstgroup");
            group.getChildren().addAll(dimColumn_asst);
            if (dimColumn_asst.size() == 1) {
                newColumns.add(dimColumn_asst.get(0));
            } else {
                newColumns.add(group);
            }
        }

        if (!dimColumn_calField.isEmpty()) {
            ReportColumnGroup group = new ReportColumnGroup();
            group.setCaption(new LocaleString(ResManager.loadKDString("余额计算", "FahVlaBalanceQueryReport_2", "fi-ai-formplugin", new Object[0])));
            group.setFieldKey("calgroup");
            group.getChildren().addAll(dimColumn_calField);
            if (dimColumn_calField.size() == 1) {
                newColumns.add(dimColumn_calField.get(0));
            } else {
                newColumns.add(group);
            }
        }

        // The incoming columns are appended after the generated ones and are not otherwise
        // changed.
        newColumns.addAll(columns);
        return newColumns;
    }
}

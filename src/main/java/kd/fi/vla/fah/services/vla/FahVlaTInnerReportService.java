/*
 * The ledger inner report of one side of the T analysis ("t_report_direction" L or R): the
 * detail rows, each with the amounts of the model's account channel rules for that side, one
 * calculated column per rule, captioned with its channel field.
 */
package kd.fi.vla.fah.services.vla;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VchTplExpression;
import kd.fi.v2.fah.constant.vla.FahVlaReportConstant;
import kd.fi.v2.fah.ds.query.calc.FahCalcDataSetWrapperBuilder;
import kd.fi.vla.fah.dao.vla.FahVLAStrucDao;
import kd.fi.vla.fah.dao.vla.FahVlaDataDao;
import kd.fi.vla.fah.dto.FahVlaStrucFieldModel;

/**
 * Builds on the detail inner report: the base query supplies the detail rows and the inherited
 * dataColumns, and this class adds one decimal column per kept rule on top of them.
 */
public class FahVlaTInnerReportService extends FahVlaDetailInnerReportService {
    @Override
    public DataSet query(AbstractReportListDataPlugin plugin, ReportQueryParam queryParam, Object selectedObj) {
        Long modelId = modelId(queryParam.getCustomParam());
        // The side is compared case-insensitively with each rule's trimmed ftransdirection, so a
        // parameter "l" also selects a rule stored as "L ".
        String side = String.valueOf(queryParam.getCustomParam().get("t_report_direction"));
        // The base rows are wrapped so that calculated fields can be added to them; nothing is
        // computed until build() at the end.
        FahCalcDataSetWrapperBuilder wrapper = new FahCalcDataSetWrapperBuilder(super.query(plugin, queryParam, selectedObj));
        wrapper.setAlgoName(getClass().getSimpleName());
        List<FahVlaStrucFieldModel> fields = new ArrayList<>(FahVlaDataDao.queryVlaStrucDimInfo(modelId).values());
        // The counter advances only for rules that reach a column, so the keys run from
        // calcFieldKey(0) without gaps even when rules are skipped.
        int i = 0;
        // Try-with-resources closes the rule DataSet even when loading a calc rule or parsing an
        // expression throws.
        try (DataSet rules = FahVLAStrucDao.queryVlaModelDataFromId(modelId, false)) {
            for (Row rule : rules) {
                // Only rules of type "1" on the requested side are kept; every other rule adds no
                // column.
                if (!"1".equals(rule.getString("fruletype")) || !side.equalsIgnoreCase(rule.getString("ftransdirection").trim())) {
                    continue;
                }
                DynamicObject calRule = BusinessDataServiceHelper.loadSingle(rule.getLong("frefcalcruleid"), "fah_vla_calrule");
                // A rule whose calc rule does not load is skipped without using up a key.
                if (calRule == null) {
                    continue;
                }
                // The caption starts as the calc rule's name and is replaced by the name of the
                // structure field whose entry id equals the rule's frefsrcfieldid; the loop does
                // not stop at a match, so the last matching field wins.
                String caption = calRule.getString("name");
                for (FahVlaStrucFieldModel f : fields) {
                    if (f.getFentryid().equals(rule.getLong("frefsrcfieldid"))) {
                        caption = f.getFname();
                    }
                }
                String key = FahVlaReportConstant.calcFieldKey(i++);
                // The expression is stored as JSON; when it parses to null, a null formula is
                // passed to the calculated field.
                VchTplExpression expression = SerializationUtils.fromJsonString(calRule.getString("expression"), VchTplExpression.class);
                wrapper.addCalcField(key, expression == null ? null : expression.getExpression());
                dataColumns.add(ReportColumn.createSimpleColumn(key, ReportColumn.TYPE_DECIMAL, new LocaleString(caption)));
            }
        }
        // Build runs only after every calculated field has been added, so all of them are in the
        // returned DataSet.
        return wrapper.build();
    }
}

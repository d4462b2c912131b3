/*
 * Loads list rows through the standard provider, then rewrites two display columns in every row
 * before returning them. The source entry key becomes that entry's display name, read from the
 * main entity metadata of the row's source bill type. The serialized expression JSON becomes a
 * readable formula description. Only the values are replaced; the collection and its rows are
 * returned as they are.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.util.BuildTree;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.utils.StringUtils;

public class FahDvfRefExprListDataProvider extends ListDataProvider {

    private static final Log log = LogFactory.getLog(FahDvfRefExprListDataProvider.class);

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // Paging is done by the base provider; only the rows of the requested page are
        // post-processed.
        DynamicObjectCollection data = super.getData(start, limit);

        return processData(data);
    }

    /**
     * Package-private so it can be called apart from getData, and an empty page is returned
     * unchanged.
     */
    DynamicObjectCollection processData(DynamicObjectCollection data) {
        if (data.isEmpty()) {
            return data;
        }
        for (DynamicObject row : data) {
            String srcBillType = row.getDynamicObject("srcbilltype").getString("id");
            String srcBillEntry = row.getString("srcbillentry");
            //- 分录显示名称，从根实体模型中读取
            try {
                // If the metadata lookup throws, the error is logged and the row keeps its raw
                // entry key. An unknown key (null type) also leaves it unchanged.
                MainEntityType entityType = FahQueryEntitySrcType.getMainEntityType(srcBillType);
                EntityType type = entityType.getAllEntities().get(srcBillEntry);
                if(type != null){
                    String entryName = type.getDisplayName().toString();
                    row.set("srcbillentry", entryName);
                }
            } catch (Exception e) {
                log.error(e);
            }
            String exprVal = row.getString("exprdvfcfgid.expressionvalue");
            if (StringUtils.isNotBlank(exprVal)){
                // A blank expression is left as is. Otherwise the JSON is rebuilt into a
                // VchTplExpression, and multiLangDesc receives the stored locale description
                // together with a supplier that builds formula text from the expression and the
                // row's source bill type.
                VchTplExpression expression = SerializationUtils.fromJsonString(exprVal, VchTplExpression.class);
                //- 取值公式的显示描述
                String expr = BuildTree.multiLangDesc(expression.getDescription().getLocaleValue(), () -> BuildTree.tranVchTplFormula(expression, srcBillType, false));
                row.set("exprdvfcfgid.expressionvalue", expr);
            }
        }
        return data;
    }

}

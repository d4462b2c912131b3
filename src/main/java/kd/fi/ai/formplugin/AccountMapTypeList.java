/*
 * List plugin for mapping types. It swaps in a custom data provider and shows any error that
 * provider recorded once binding finishes. On export, each entry row's bdinfoimport string
 * ("type:value" pairs separated by commas) is split into numbered factor fields on a new
 * factorimport row, with display names fetched in bulk beforehand by queryNameData and filled in
 * by setActorName. The toolbar opens the template link editor, and the list refreshes after the
 * marknormal operation.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.utils.StringUtils;

/**
 *  @description: 映射类型列表插件
 *
 */
public class AccountMapTypeList extends AbstractListPlugin { //NOSONAR

    private static final Log logger = LogFactory.getLog(AccountMapTypeList.class);
    /**
     * This one provider instance is handed to the list in beforeCreateListDataProvider and read
     * again in afterBindData, so errors recorded while querying reach the user.
     */
    private MapTypeListDataProvider provider = new MapTypeListDataProvider();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(provider);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //查询数据时设置错误消息，以提示界面
        String errMsg = this.provider.getErrMsg();
        if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
        }

    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);

        //获取数据
        DynamicObject[] queryVals = e.getQueryValues();

        //遍历数据做特殊处理
        for (DynamicObject queryVal : queryVals) {

            //将分录需要解析的字段设置为null，只取显示的字段
            DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection("entryentity");
            // factorimport gets one new row per entry row whose bdinfoimport is not empty.
            DynamicObjectCollection factorImportEntity = queryVal.getDynamicObjectCollection("factorimport");

            // baseNames maps an entity number to (data number to name). asstNames maps an
            // assistant data group number to (item number to name). Both are rebuilt for each
            // exported record.
            Map<String, Map<String, String>> baseNames = new HashMap<>(4);
            Map<String, Map<String, String>> asstNames = new HashMap<>(4);
            // 创建组织Id
            long orgId = queryVal.getLong("createorg_id");
            // Names for all entry rows of the record are fetched before the loop, so lookups cost
            // one query per entity instead of one per factor.
            queryNameData(entryEntity, baseNames, asstNames, orgId);

            for (DynamicObject entryRow : entryEntity) {
                DynamicObject accField = entryRow.getDynamicObject("accfield");
                if (accField != null) {
                    // The account table of the chosen account field is copied onto accfieldtable
                    // so it appears in the export.
                    entryRow.set("accfieldtable", accField.getDynamicObject("accounttable"));
                }

                String bdInfoImport = entryRow.getString("bdinfoimport");
                if (!StringUtils.isEmpty(bdInfoImport)) {

                    //基础资料导入信息设置
                    DynamicObject factorRow = factorImportEntity.addNew();

                    // Each factor slot uses three properties (factornumber, factorvalue,
                    // factorname with suffix N), so the slot count is the property count divided
                    // by three. For example, 12 properties give 4 slots, and pairs beyond the slot
                    // count are dropped.
                    int size = factorRow.getDynamicObjectType()
                                        .getProperties()
                                        .size() / 3;
                    String[] bdInfoImportRow = bdInfoImport.split(",");
                    int count = Math.min(size, bdInfoImportRow.length);

                    for (int i = 0; i < count; i++) {
                        String[] factor = bdInfoImportRow[i].split(":");

                        // The field suffixes start at 1: the first pair fills factornumber1,
                        // factorvalue1 and factorname1.
                        int index = i + 1;
                        // The type is stored as written, including any "[2]" prefix.
                        factorRow.set("factornumber" + index,
                                      factor[0]);
                        // A pair without a colon keeps only its number. A pair with more than one
                        // colon still writes the first two parts, but queryNameData skipped it, so
                        // it gets no name.
                        if (factor.length > 1) {
                            factorRow.set("factorvalue" + index,
                                          factor[1]);
                            setActorName(baseNames, asstNames, factorRow, factor, index);
                        }
                    }
                }

                // The raw string is cleared after parsing so only the split factor fields are
                // exported.
                entryRow.set("bdinfoimport",
                             null);
            }
        }
    }

    /**
     * Collects, per data type, the set of distinct values from every entry row, then runs one name
     * query per type. Results go into the caller's maps, keyed as setActorName expects.
     */
    private static void queryNameData(DynamicObjectCollection entity, Map<String, Map<String, String>> baseNames,
                                      Map<String, Map<String, String>> asstNames, long orgId) {
        Map<String, Set<String>> baseData = new HashMap<>(4);
        Map<String, Set<String>> asstData = new HashMap<>(4);
        for (DynamicObject row : entity) {
            String data = row.getString("bdinfoimport");
            if (StringUtils.isBlank(data)) {
                continue;
            }
            String[] dataArr = data.split(",");
            for (String act : dataArr) {
                String[] valInfo = act.split(":");
                // Only pairs with exactly two parts and non-blank type and value take part in the
                // lookup.
                if (valInfo.length == 2) {
                    String dataType = valInfo[0];
                    String dataVal = valInfo[1];
                    if (StringUtils.isNotBlank(dataType) && StringUtils.isNotBlank(dataVal)) {
                        // The three-character "[2]" prefix marks assistant data and is stripped.
                        // For example, "[2]color:red" adds "red" under group "color" in asstData.
                        if (dataType.startsWith("[2]")) {
                            dataType = dataType.substring(3);
                            asstData.computeIfAbsent(dataType,
                                                     k -> new HashSet<>())
                                    .add(dataVal);
                        } else {
                            baseData.computeIfAbsent(dataType,
                                                     k -> new HashSet<>())
                                    .add(dataVal);
                        }
                    }
                }
            }
        }

        // Each base-data query is isolated: a failing entity number is logged and skipped, leaving
        // its names empty instead of failing the export.
        for (Entry<String, Set<String>> entry : baseData.entrySet()) {
            String entityNum = entry.getKey();
            QFilter filter = new QFilter("number",
                                         QCP.in,
                                         entry.getValue());
            try {
                DynamicObjectCollection dynamicObjects = SysBasePropDataDaoImpl.queryBaseData(entityNum,
                                                                                              orgId,
                                                                                              "number,name",
                                                                                              new QFilter[] {filter});
                for (DynamicObject obj : dynamicObjects) {
                    baseNames.computeIfAbsent(entityNum,
                                              t -> new HashMap<>())
                             .put(obj.getString("number"),
                                  obj.getString("name"));
                }
            } catch (Exception e) {
                logger.error(e);
            }

        }

        // Assistant items are looked up in bos_assistantdata_detail by group number, and only
        // enabled ones (enable "1") get names.
        for (Entry<String, Set<String>> entry : asstData.entrySet()) {
            String entityNum = entry.getKey();
            QFilter groupFilter = new QFilter("group.number",
                                              QCP.equals,
                                              entityNum);
            QFilter numberFilter = new QFilter("number",
                                               QCP.in,
                                               entry.getValue());
            QFilter statusFilter = new QFilter("enable",
                                               QCP.equals,
                                               "1");
            DynamicObjectCollection dynamicObjects = SysBasePropDataDaoImpl.queryBaseData("bos_assistantdata_detail",
                                                                                          orgId,
                                                                                          "number,name",
                                                                                          new QFilter[] {groupFilter,
                                                                                                         numberFilter,
                                                                                                         statusFilter});
            for (DynamicObject obj : dynamicObjects) {
                asstNames.computeIfAbsent(entityNum,
                                          t -> new HashMap<>())
                         .put(obj.getString("number"),
                              obj.getString("name"));
            }

        }
    }

    /**
     * Applies the same "[2]" rule as queryNameData to pick the name map. If the type has no map,
     * the name field is left untouched; if the value is missing from the map, the name is set to
     * null.
     */
    private static void setActorName(Map<String, Map<String, String>> baseNames,
                                     Map<String, Map<String, String>> asstNames, DynamicObject factorRow, String[] factor, int index) {
        String dataType = factor[0];
        if (StringUtils.isEmpty(dataType) || StringUtils.isEmpty(factor[1])) {
            return;
        }
        if (dataType.startsWith("[2]")) {
            Map<String, String> asstInfo = asstNames.get(dataType.substring(3));
            if (null == asstInfo) {
                return;
            }
            factorRow.set("factorname" + index,
                          asstInfo.get(factor[1]));
        } else {
            Map<String, String> baseInfo = baseNames.get(dataType);
            if (null != baseInfo) {
                factorRow.set("factorname" + index,
                              baseInfo.get(factor[1]));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The template link editor opens on the toolbar item tbltemplateconnect.
        if ("tbltemplateconnect".equals(evt.getItemKey())) {
            //配置模板关联
            TemplateConnectUtil templateUtil = new TemplateConnectUtil();
            templateUtil.showTemplateConnectEditView(this.getView(),
                                                     this.getModel());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        //标记正常
        if ("marknormal".equals(operateKey)) {
            // After marknormal the list is refreshed so the changed rows show their new state.
            this.getView()
                .invokeOperation("refresh");
        }
    }
}

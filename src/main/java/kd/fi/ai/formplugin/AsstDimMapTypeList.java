/*
 * List plugin for ai_asstdimmaptype that installs its own list data provider, shows that
 * provider's error message after binding, and reshapes rows on export. On export, each row's
 * fieldmapentry describes its factor columns. These rows retarget basedata properties on the
 * entity metadata. The saved entryentity rows are then flattened into factorimport rows with
 * numbered factor columns. The tbltemplateconnect toolbar item opens a template connect view, and
 * the marknormal operation triggers a list refresh.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.constant.AsstDimConstant;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @description 维度映射类型列表
 */
public class AsstDimMapTypeList extends AbstractListPlugin {
    /**
     * Held in a field so afterBindData can read the error the same provider recorded while
     * loading; beforeCreateListDataProvider must hand it to the list first.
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
        String errMsg = provider.getErrMsg();
        // Only a non-empty message raises an error notification.
        if (StringUtils.isNotEmptyEx(errMsg)) {
            this.getView().showErrorNotification(errMsg);
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryVals = e.getQueryValues();
        // The returned type is passed on and its entryentity property types are changed in place
        // by reBuildModelAndGrid before rows are filled.
        MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_asstdimmaptype");
        setExportData(queryVals, vchTemplateType);
    }

    /**
     * For each exported row, collects its field map, resolves group numbers, retargets metadata,
     * then adds one factorimport row per saved entry row and empties fieldmapentry.
     */
    public void setExportData(DynamicObject[] queryVals, MainEntityType vchTemplateType) {
        for (DynamicObject queryVal : queryVals) {
            // In each map row, datatype "1" means entityid holds a numeric id looked up in
            // bos_assistantdatagroup; datatype "0" means entityid is an entity number used as a
            // basedata target.
            DynamicObjectCollection mapdatas = queryVal.getDynamicObjectCollection("fieldmapentry");
            List<DSField> list = new ArrayList<>();
            List<Long> asstLong = new ArrayList<>();
            for (DynamicObject map : mapdatas) {
                DSField sd = new DSField();
                String datatype = map.getString("datatype");
                sd.setDataType(datatype);
                if ("1".equals(datatype)) {
                    // Long.valueOf throws NumberFormatException if a datatype "1" entityid is not
                    // numeric.
                    asstLong.add(Long.valueOf(map.getString("entityid")));
                }
                sd.setEntityId(map.getString("entityid"));
                sd.setFieldKey(map.getString("fieldkey"));
                sd.setFieldName(new LocaleString(map.getString("fieldname")));
                list.add(sd);
            }
            Map<Object, String> assistantId2NumberMap = new HashMap<>(16);
            // asstLong is never null here; the empty check skips the query when no map row has
            // datatype "1".
            if (asstLong != null && !asstLong.isEmpty()) {
                List<QFilter> filterList = new ArrayList<>(1);
                filterList.add(new QFilter("id", "in", asstLong));
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_assistantdatagroup", "id,number,name",
                        filterList.toArray(new QFilter[0]), null)) {
                    for (Row row : ds) {
                        // Keyed by the raw id value; later lookups use entityid read with getLong.
                        assistantId2NumberMap.put(row.get("id"), row.getString("number"));
                    }
                }

            }
            DynamicObject asstacttype = queryVal.getDynamicObject("asstacttype");
            reBuildModelAndGrid(list, vchTemplateType, asstacttype);
            // The saved record is loaded again by id to read its entryentity rows, which supply
            // the factor values.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(queryVal.get("id"), "ai_asstdimmaptype");
            DynamicObjectCollection dynamicCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection factorImpEntity = queryVal.getDynamicObjectCollection("factorimport");
            for (DynamicObject dynamic : dynamicCollection) {
                // Each saved entry row adds exactly one factorimport row.
                DynamicObject importRow = factorImpEntity.addNew();
                // 因子列索引
                int i = 0;
                DynamicObject asstBaseDyn = (DynamicObject)dynamic.get("asstfield");
                DynamicObject asstAsstDyn = (DynamicObject)dynamic.get("asstfield_asst");
                String asstText=(String)dynamic.get("asstfield_text");
                // Takes asstfield first, then asstfield_asst, then the text value; the text case
                // sets asstvalue but no asstname.
                if (null != asstBaseDyn) {
                    importRow.set("asstvalue", asstBaseDyn.get("number"));
                    importRow.set("asstname", asstBaseDyn.get("name"));
                }else if(null != asstAsstDyn){
                    importRow.set("asstvalue", asstAsstDyn.get("number"));
                    importRow.set("asstname", asstAsstDyn.get("name"));
                }else if(StringUtils.isNotBlank(asstText)){
                    importRow.set("asstvalue", asstText);
                }
                for (DynamicObject map : mapdatas) {
                    DynamicObject dyn = (DynamicObject)dynamic.get(map.getString("fieldkey"));
                    String datatype = map.getString("datatype");
                    if ("1".equals(datatype)) {
                        Long entityId = map.getLong("entityid");
                        // For example, entityid 100 whose group number is G01 writes "[2]G01".
                        importRow.set("factornumber" + i, "[2]" + assistantId2NumberMap.get(entityId));
                    }
                    if ("0".equals(datatype)) {
                        // datatype "0" writes the entity number itself as the factor number.
                        importRow.set("factornumber" + i, map.getString("entityid"));
                    }
                    // The entry value is read under the map row's fieldkey; value and name are
                    // written only when that field is set.
                    if (null != dyn) {
                        importRow.set("factorvalue" + i, dyn.get("number"));
                        importRow.set("factorname" + i, dyn.get("name"));
                    }
                    i++;
                }
            }
            // Emptying fieldmapentry leaves only the flattened factorimport data on the exported
            // row.
            mapdatas.clear();
        }
    }

    /**
     * Points each datatype "0" factor property, and asstfield, at the entity its data should load
     * from.
     */
    private void reBuildModelAndGrid(List<DSField> list, MainEntityType mainEntityType, DynamicObject asstacttype) {
        EntryProp entry = (EntryProp)mainEntityType.getProperty("entryentity");
        for (DSField field : list) {
            if ("0".equals(field.getDataType())) {
                BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                // bos_adminorg_structure factors are retargeted to bos_org; any other entity
                // number is used as given.
                if ("bos_adminorg_structure".equalsIgnoreCase(field.getEntityId())) {
                    prop.setBaseEntityId("bos_org");
                    prop.setComplexType(EntityMetadataCache.getDataEntityType("bos_org"));
                }else {
                    prop.setBaseEntityId(field.getEntityId());
                    prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
                }
            }
        }
        // Only an asstacttype with valuetype "1" and a resolvable entity number retargets
        // asstfield; otherwise it keeps its metadata.
        if(asstacttype !=null) {
            String valuetype = asstacttype.getString("valuetype");
            if ("1".equals(valuetype)) {
                String entityNumber = AsstDimConstant.getAsstactTypeEntityNumber(asstacttype);
                if(entityNumber !=null) {
                    BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty("asstfield");
                    prop.setBaseEntityId(entityNumber);
                    prop.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent class is not called here, and other toolbar items are ignored.
        if ("tbltemplateconnect".equals(evt.getItemKey())) {
            TemplateConnectUtil templateUtil = new TemplateConnectUtil();
            templateUtil.showTemplateConnectEditView(this.getView(), this.getModel());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Refreshes after marknormal so the list shows the updated records.
        if ("marknormal".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

}

/*
 * Runs a report query form whose ten filter slots (basedata0..4 and asstdata0..4) are retyped at
 * runtime to match the key dimensions of the model held in vladata. When that model is bound or
 * changed, createVlaPkFields resolves each dimension, points a slot at the referenced entity,
 * captions it, shows it, and writes a slot-to-dimension-id map as JSON to the page cache under
 * fahvladetail_pkfiledmap_data. That cached map is the shared state for the rest of the class:
 * getEntityType replays the same retyping on a cloned entity type through changeDynamicProps, and
 * beforeQuery passes the map to the query as a custom parameter. Clicking vladimdata opens a modal
 * picker, and its returned tuple fills vladimdata and vladimdatastr.
 */
package kd.fi.vla.formplugin.vlareport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.vla.FahVlaDataDao;

public class AbstractFahVlaReportEditPlugin extends AbstractReportFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener routes vladimdata through click(), which opens the picker form
        // instead of the default field editor.
        this.addClickListeners("vladimdata");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every slot starts hidden, so only the slots that createVlaPkFields assigns to a
        // dimension become visible.
        this.getView().setVisible(false, "basedata0", "basedata1", "basedata2", "basedata3", "basedata4", "asstdata0", "asstdata1", "asstdata2", "asstdata3", "asstdata4");
        Object value = this.getModel().getValue("vladata");
        if (StringUtils.isNotBlank(value)) {
            this.createVlaPkFields((DynamicObject)value);
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read; the field name is taken from the event's
        // property, not from this entry.
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        if (propName.equalsIgnoreCase("vladimdata")) {
            Object newValue = data.getNewValue();
            // Clearing vladimdata also clears its display string, so the two fields never
            // disagree.
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue("vladimdatastr", null);
            }
        } else if (propName.equalsIgnoreCase("vladata")) {
            Object newValue = data.getNewValue();
            // Slots are cleared before rebuilding so that slots left over from the previous model
            // are hidden and emptied; e.g. a model using basedata0..2 replaced by one using only
            // basedata0 leaves basedata1 and basedata2 null and hidden.
            this.clearVlaPkFields();
            if (StringUtils.isNotBlank(newValue)) {
                this.createVlaPkFields((DynamicObject)newValue);
            }
        }

    }

    /**
     * The query runs only if the base check passes, the model still exists, and a
     * fah_vladim_sequence row references the model id; a message is shown for the last two
     * failures only.
     */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Boolean result = super.verifyQuery(queryParam);
        DynamicObject vladata = (DynamicObject)this.getModel().getValue("vladata");
        if (vladata == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("配置的分户账模型已不存在，可能被删除。", "AbstractFahVlaReportEditPlugin_2", "fi-ai-formplugin", new Object[0]));
            return false;
        } else {
            boolean hasVlaDimSeq = QueryServiceHelper.exists("fah_vladim_sequence", new QFilter[]{new QFilter("vlamodel.id", "=", ObjectConverterFactory.getLong(vladata.getPkValue()))});
            if (!hasVlaDimSeq) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先配置分户账模型对应的“分户账查询显示顺序设置”。", "AbstractFahVlaReportEditPlugin_1", "fi-ai-formplugin", new Object[0]));
            }

            return result && hasVlaDimSeq;
        }
    }

    public void beforeQuery(ReportQueryParam queryParam) {
        // The slot map is forwarded so the query side can translate slot keys such as basedata0
        // into dimension ids; nothing is added when the cache is blank.
        String cachePKFieldMapStr = (String)this.getPageCache().get("fahvladetail_pkfiledmap_data");
        if (StringUtils.isNotBlank(cachePKFieldMapStr)) {
            queryParam.getCustomParam().put("fahvladetail_pkfiledmap_data", cachePKFieldMapStr);
        }

        super.beforeQuery(queryParam);
    }

    /**
     * Values are nulled as well as hidden, so a stale filter value cannot reach the next query
     * from a hidden slot.
     */
    private void clearVlaPkFields() {
        for(int i = 0; i < 5; ++i) {
            this.getModel().setValue("basedata" + i, null);
            this.getModel().setValue("asstdata" + i, null);
        }

        this.getView().setVisible(false, "basedata0", "basedata1", "basedata2", "basedata3", "basedata4", "asstdata0", "asstdata1", "asstdata2", "asstdata3", "asstdata4");
    }

    /**
     * Returns without touching the page cache when the model is null, has no pkfields, or pkfields
     * is not a DynamicObjectCollection; only the collection case rebuilds slots and rewrites the
     * cache.
     */
    public void createVlaPkFields(DynamicObject vlaDynData) {
        if (vlaDynData != null) {
            Object pkfields = vlaDynData.get("pkfields");
            Map<String, Long> pkNumberAndIds = new HashMap(16);
            if (pkfields == null) {
                return;
            }

            if (pkfields instanceof DynamicObjectCollection) {
                // The pkfields ids go through FahVlaDataDao.queryRegionDimInfo to get the
                // fah_ck_fulldimdata ids that are then loaded with their type and referenced
                // entity.
                List<Long> ids = (List)((DynamicObjectCollection)pkfields).stream().map((m) -> {
                    return ObjectConverterFactory.getLong(m.getPkValue());
                }).collect(Collectors.toList());
                DynamicObjectCollection regDimDataCol = QueryServiceHelper.query("fah_ck_fulldimdata", "id,srcdimnumber,srcdimname,dimdatatype,refbaseprop.id,refassitprop.id", new QFilter[]{new QFilter("id", "in", FahVlaDataDao.queryRegionDimInfo(ids))});
                // Separate counters hand out slots in row order: a BaseProp dimension takes the
                // next basedataN, any other type the next asstdataN; e.g. Base, Assist, Base gives
                // basedata0, asstdata0, basedata1.
                int baseDataIndex = 0;
                int asstDataIndex = 0;
                MainEntityType mainEntityType = this.getModel().getDataEntityType();
                Iterator iterator = regDimDataCol.iterator();

                while(iterator.hasNext()) {
                    DynamicObject pkData = (DynamicObject)iterator.next();
                    DataValueTypeEnum dimDataType = DataValueTypeEnum.getEnum(pkData.getString("dimdatatype"));
                    String numberKey;
                    BasedataEdit basedata;
                    String refbaseprop;
                    if (DataValueTypeEnum.BaseProp == dimDataType) {
                        // The index is consumed before the control check, so when the control is
                        // missing that slot stays unused and the dimension is left out of the map.
                        numberKey = "basedata" + baseDataIndex++;
                        BasedataProp fieldProp = (BasedataProp)mainEntityType.getProperty(numberKey);
                        basedata = (BasedataEdit)this.getView().getControl(numberKey);
                        if (basedata == null) {
                            continue;
                        }

                        refbaseprop = pkData.getString("refbaseprop.id");
                        basedata.setCaption(queryMultiLanguage(refbaseprop, true));
                        // Setting the base entity and complex type retypes the field, so its
                        // lookup lists data of the referenced entity named by refbaseprop.id.
                        fieldProp.setBaseEntityId(refbaseprop);
                        fieldProp.setComplexType(EntityMetadataCache.getDataEntityType(refbaseprop));
                        pkNumberAndIds.put(numberKey, pkData.getLong("id"));
                    } else {
                        numberKey = "asstdata" + asstDataIndex++;
                        AssistantProp fieldProp = (AssistantProp)mainEntityType.getProperty(numberKey);
                        basedata = (BasedataEdit)this.getView().getControl(numberKey);
                        if (basedata == null) {
                            continue;
                        }

                        refbaseprop = pkData.getString("refassitprop.id");
                        basedata.setCaption(queryMultiLanguage(refbaseprop, false));
                        // Assistant slots always target bos_assistantdata_detail; setAsstTypeId
                        // then narrows them to the group given by refassitprop.id.
                        fieldProp.setBaseEntityId("bos_assistantdata_detail");
                        fieldProp.setComplexType(EntityMetadataCache.getDataEntityType("bos_assistantdata_detail"));
                        fieldProp.setAsstTypeId(refbaseprop);
                        pkNumberAndIds.put(numberKey, pkData.getLong("id"));
                    }

                    this.getView().setVisible(true, new String[]{numberKey});
                }

                // The cached map looks like {"basedata0": 101, "asstdata0": 205}, keyed by slot
                // with fah_ck_fulldimdata ids as values; changeDynamicProps and beforeQuery both
                // read it back.
                this.getPageCache().put("fahvladetail_pkfiledmap_data", SerializationUtils.toJsonString(pkNumberAndIds));
                return;
            }
        }

    }

    /**
     * Loads the bos_entity record and reads fname for base data, or the bos_assistantdatagroup
     * record and reads name for assistant data; returns an empty LocaleString when the id is blank
     * or no record is found.
     */
    private static LocaleString queryMultiLanguage(String numberKey, boolean isBaseData) {
        if (StringUtils.isNotBlank(numberKey)) {
            DynamicObject bos_entity;
            if (isBaseData) {
                bos_entity = BusinessDataServiceHelper.loadSingle(numberKey, "bos_entity");
                if (bos_entity != null) {
                    return new LocaleString(((OrmLocaleValue)bos_entity.get("fname")).getLocaleValue());
                }
            } else {
                bos_entity = BusinessDataServiceHelper.loadSingle(numberKey, "bos_assistantdatagroup");
                if (bos_entity != null) {
                    return new LocaleString(((OrmLocaleValue)bos_entity.get("name")).getLocaleValue());
                }
            }
        }

        return new LocaleString();
    }

    /**
     * The original entity type is cloned and the clone is changed, so slot retyping applies to
     * this form's model only; a failed clone is rethrown as KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;

        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }

        this.changeDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Rebuilds the slot typing from the cached map alone, so the entity type requested on a later
     * round trip matches what createVlaPkFields set up; it returns early when the cache is blank
     * or the map is empty.
     */
    public void changeDynamicProps(MainEntityType newMainType) {
        String cacheKeyStr = (String)this.getPageCache().get("fahvladetail_pkfiledmap_data");
        if (StringUtils.isBlank(cacheKeyStr)) {
            return;
        }
        // The map's value type is not checked at runtime, so each value goes through
        // ObjectConverterFactory.getLong before it is compared with a row id.
        Map<String, Long> pkNumberAndIds = (Map)SerializationUtils.fromJsonString(cacheKeyStr, Map.class);
        if (pkNumberAndIds.isEmpty()) {
            return;
        }

        DynamicObjectCollection regDimDataCol = QueryServiceHelper.query("fah_ck_fulldimdata", "id,srcdimnumber,srcdimname,dimdatatype,refbaseprop.id,refassitprop.id", new QFilter[]{new QFilter("id", "in", pkNumberAndIds.values())});
        Iterator iterator = regDimDataCol.iterator();

        while(iterator.hasNext()) {
            DynamicObject pkFileddata = (DynamicObject)iterator.next();
            DataValueTypeEnum dimDataType = DataValueTypeEnum.getEnum(pkFileddata.getString("dimdatatype"));
            long id = pkFileddata.getLong("id");
            Optional<Map.Entry<String, Long>> first;
            String numberKey;
            BasedataEdit basedata;
            String refbaseprop;
            if (DataValueTypeEnum.BaseProp == dimDataType) {
                // The slot is found by searching for the map entry whose value equals this row's
                // id; the first match wins.
                first = pkNumberAndIds.entrySet().stream().filter((f) -> {
                    return ObjectConverterFactory.getLong(f.getValue()).equals(id);
                }).findFirst();
                numberKey = (String)first.map(Map.Entry::getKey).orElse(null);
                if (StringUtils.isNotBlank(numberKey)) {
                    BasedataProp fieldProp = (BasedataProp)newMainType.getProperty(numberKey);
                    // Unlike createVlaPkFields, the control is used without a null check.
                    basedata = (BasedataEdit)this.getView().getControl(numberKey);
                    refbaseprop = pkFileddata.getString("refbaseprop.id");
                    basedata.setCaption(queryMultiLanguage(refbaseprop, true));
                    fieldProp.setBaseEntityId(refbaseprop);
                    fieldProp.setComplexType(EntityMetadataCache.getDataEntityType(refbaseprop));
                }
            } else if (DataValueTypeEnum.AssistProp == dimDataType) {
                numberKey = (String)pkNumberAndIds.keySet().stream().filter((k) -> {
                    return ObjectConverterFactory.getLong(pkNumberAndIds.get(k)).equals(pkFileddata.getLong("id"));
                }).findFirst().orElse(null);
                if (StringUtils.isNotBlank(numberKey)) {
                    AssistantProp fieldProp = (AssistantProp)newMainType.getProperty(numberKey);
                    basedata = (BasedataEdit)this.getView().getControl(numberKey);
                    refbaseprop = pkFileddata.getString("refassitprop.id");
                    basedata.setCaption(queryMultiLanguage(refbaseprop, false));
                    fieldProp.setBaseEntityId("bos_assistantdata_detail");
                    fieldProp.setComplexType(EntityMetadataCache.getDataEntityType("bos_assistantdata_detail"));
                    fieldProp.setAsstTypeId(refbaseprop);
                }
            }
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        Object vladata;
        // A model must be chosen first, because the picker is opened with the model's
        // refstructure.id and the current vladimdatastr.
        if ("vladimdata".equalsIgnoreCase(key)) {
            vladata = this.getModel().getValue("vladata");
            Object vladimdatastr = this.getModel().getValue("vladimdatastr");
            if (vladata == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择分户账模型。", "AbstractFahVlaReportEditPlugin_0", "fi-ai-formplugin", new Object[0]));
                return;
            }

            long strucId = ((DynamicObject)vladata).getLong("refstructure.id");
            FormShowParameter param = new FormShowParameter();
            param.setFormId("fah_ck_vladimshow");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("strucid", strucId);
            param.setCustomParam("vladimdatastr", vladimdatastr);
            // The action id fah_ck_vladimshow set here is what closedCallBack matches to accept
            // the picker's result.
            param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "fah_ck_vladimshow"));
            this.getView().showForm(param);
        }

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return, as when the picker is closed without a choice, leaves both fields
        // unchanged; otherwise item1 goes to vladimdata and item2 to vladimdatastr.
        if ("fah_ck_vladimshow".equalsIgnoreCase(actionId) && returnData != null) {
            Tuple<String, String> result = (Tuple)returnData;
            this.getModel().setValue("vladimdata", result.item1);
            this.getModel().setValue("vladimdatastr", result.item2);
        }

    }
}

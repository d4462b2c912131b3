/*
 * Helpers of the dynamic extract fields: loading a saved setting by its branch id from
 * t_fah_dynextfld_valset, the definition of a page's field (its data type and referenced entity,
 * from fah_dyn_extfld_cfg), the source bill fields a page's field may read, the text shown for a
 * setting, and the parameters of the bill field tree for a common dimension.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;

public class ExtractFieldUtils {

    /** The saved setting with this branch id, its value sets in branch order; null when there is none. */
    public static DynamicExtractFieldValueSetData loadDynamicExtractFieldValueSetData(Long branchId) {
        if (branchId == null || branchId == 0L) {
            return null;
        }
        List<DynamicExtractFieldValueSet> valueSets = DB.query(DBRoute.of("fah"),
                "select fid, fruleid, fbranchseq, fgetvaluetype, ftextvalue, fconstantvalue, fexpressionvalue, frefpropvalue, fshowname"
                        + " from t_fah_dynextfld_valset where fbranchid = ? order by fbranchseq",
                new Object[]{branchId}, rs -> {
                    List<DynamicExtractFieldValueSet> list = new ArrayList<>();
                    while (rs.next()) {
                        DynamicExtractFieldValueSet vs = new DynamicExtractFieldValueSet();
                        vs.setId(rs.getLong("fid"));
                        vs.setRuleId(rs.getLong("fruleid"));
                        vs.setBranchSeq(rs.getInt("fbranchseq"));
                        vs.setGetValueType(ExtractTypeEnum.getEnumByCode(rs.getString("fgetvaluetype")));
                        vs.setTextValue(rs.getString("ftextvalue"));
                        vs.setConstantValue(rs.getString("fconstantvalue"));
                        vs.setExpressionValue(rs.getString("fexpressionvalue"));
                        vs.setRefPropValue(ObjectConverterFactory.getLong(rs.getObject("frefpropvalue")));
                        vs.setShowName(rs.getString("fshowname"));
                        list.add(vs);
                    }
                    return list;
                });
        if (valueSets.isEmpty()) {
            return null;
        }
        DynamicExtractFieldValueSetData data = new DynamicExtractFieldValueSetData();
        data.setBranchId(branchId);
        data.setFieldValueSetList(valueSets);
        data.setMultiBranch(valueSets.size() > 1);
        return data;
    }

    /** The definition of the page's field, or null when it has none. */
    public static DynamicExtractFieldCfg loadDynamicExtractFieldCfg(String sourcePage, String fieldKey) {
        DynamicObject row = QueryServiceHelper.queryOne("fah_dyn_extfld_cfg", "id,number,name,sourcepage,datatype,baseprop.id baseprop,assistprop",
                new QFilter[]{new QFilter("sourcepage", "=", sourcePage), new QFilter("number", "=", fieldKey)});
        if (row == null) {
            return null;
        }
        DynamicExtractFieldCfg cfg = new DynamicExtractFieldCfg();
        cfg.setId(row.getLong("id"));
        cfg.setSourcePage(row.getString("sourcepage"));
        cfg.setNumber(row.getString("number"));
        cfg.setName(row.getString("name"));
        cfg.setOutputDataType(DataValueTypeEnum.getEnum(row.getString("datatype")));
        cfg.setBaseProp(row.getString("baseprop"));
        cfg.setAssistProp(row.getLong("assistprop") == 0L ? null : row.getLong("assistprop"));
        return cfg;
    }

    /**
     * The fields of the source bill that a page's field can take its value from: the header's and
     * those of the entry and the entries above it, as combo items whose value is the field path
     * and whose caption is the entity captions and the field's. A field with a definition takes
     * the fields of its data type (for base data, of its entity); one without takes base data
     * fields, as a dimension does.
     */
    public static List<ComboItem> getEntityFieldFromSourcePageAndField(String sourcePage, String sourcePageField,
                                                                       String sourceBill, String entryNumber) {
        List<ComboItem> items = new ArrayList<>();
        MainEntityType mainType = FahQueryEntitySrcType.getMainEntityType(sourceBill);
        if (mainType == null) {
            return items;
        }
        Map<String, EntityType> entities = mainType.getAllEntities();
        List<EntityType> chain = new ArrayList<>();
        for (EntityType t = entities.get(entryNumber); t != null && t != mainType; t = (EntityType) t.getParent()) {
            chain.add(0, t);
        }
        chain.add(0, mainType);
        DynamicExtractFieldCfg cfg = loadDynamicExtractFieldCfg(sourcePage, sourcePageField);
        for (EntityType type : chain) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (cfg == null ? p instanceof BasedataProp && !(p instanceof EntryProp) : matches(cfg, p, type)) {
                    StringBuilder caption = new StringBuilder();
                    EventRuleUtils.generateParentCaption(caption, p.getParent());
                    StringBuilder value = new StringBuilder();
                    EventRuleUtils.generateParentValue(value, p.getParent());
                    items.add(new ComboItem(new LocaleString(caption + p.getDisplayName().getLocaleValue()), value + p.getName()));
                }
            }
        }
        return items;
    }

    private static boolean matches(DynamicExtractFieldCfg cfg, IDataEntityProperty p, EntityType owner) {
        if (p instanceof EntryProp || p.getName().equals(owner.getPrimaryKeyName()) || "seq".equals(p.getName())) {
            return false;
        }
        DataValueTypeEnum type = DataValueTypeEnum.getEnumByProperty(p);
        if (cfg.getOutputDataType() == null || (cfg.getOutputDataType() == DataValueTypeEnum.Decimal && type == DataValueTypeEnum.Amount)) {
            return true;
        }
        if (type != cfg.getOutputDataType()) {
            return false;
        }
        return type != DataValueTypeEnum.BaseProp || StringUtils.isEmpty(cfg.getBaseProp())
                || cfg.getBaseProp().equalsIgnoreCase(((BasedataProp) p).getBaseEntityId());
    }

    /**
     * The bill field tree input for a common dimension's value: fields of the source bill and its
     * entry that reference the dimension's base data entity, or assistant data for an assistant
     * data dimension.
     */
    public static DVFPropWinInputParam buildTreeParamOfComAssist(String sourcePage, String sourceField, String valueType,
                                                                 String valueSource, Long assValueSource, String sourceBill,
                                                                 String entryNumber) {
        DVFPropWinInputParam param = new DVFPropWinInputParam();
        param.setSourcePage(sourcePage);
        param.setSourceField(sourceField);
        param.getMainEntityInfo().setEntityType(sourceBill);
        if (StringUtils.isNotEmpty(entryNumber)) {
            param.getMainEntityInfo().getEntryNumbers().add(entryNumber);
        }
        param.getDefaultFieldFilter().setRequiredBaseEntity("1".equals(valueType) ? valueSource : "bos_assistantdata_detail");
        return param;
    }
}

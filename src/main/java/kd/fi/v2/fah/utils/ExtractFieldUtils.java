/*
 * Helpers of the dynamic extract fields: loading a saved setting by its branch id from
 * t_fah_dynextfld_valset, the source bill fields a rule field may read, the text shown for a
 * setting, and the parameters of the bill field tree for a common dimension.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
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

    /**
     * The base data fields of the source bill that a rule field such as a dimension can take its
     * value from: the header's and those of the entry and the entries above it, as combo items
     * whose value is the field path and whose caption is the entity captions and the field's.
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
        for (EntityType type : chain) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp && !(p instanceof EntryProp)) {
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

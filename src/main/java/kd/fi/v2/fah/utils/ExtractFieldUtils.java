/*
 * Helpers around dynamically extracted fields: the definition of a page's field (its data type
 * and referenced entity, from fah_dyn_extfld_cfg), and the fields of a source bill that can fill
 * it, offered as combo items.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldCfg;

public class ExtractFieldUtils {
    private static final String DYN_EXT_FIELD_CFG = "fah_dyn_extfld_cfg";

    private ExtractFieldUtils() {
    }

    /** The definition of the page's field, or null when it has none. */
    public static DynamicExtractFieldCfg loadDynamicExtractFieldCfg(String sourcePage, String fieldKey) {
        DynamicObject row = QueryServiceHelper.queryOne(DYN_EXT_FIELD_CFG, "id,number,name,sourcepage,datatype,baseprop.id baseprop,assistprop",
                new QFilter[]{new QFilter("sourcepage", "=", sourcePage), new QFilter("number", "=", fieldKey)});
        if (row == null) {
            return null;
        }
        DynamicExtractFieldCfg cfg = new DynamicExtractFieldCfg();
        cfg.setId(row.getLong("id"));
        cfg.setSourcePage(row.getString("sourcepage"));
        cfg.setNumber(row.getString("number"));
        cfg.setName(row.getString("name"));
        cfg.setDataType(DataValueTypeEnum.getEnum(row.getString("datatype")));
        cfg.setBaseProp(row.getString("baseprop"));
        cfg.setAssistProp(row.getLong("assistprop") == 0L ? null : row.getLong("assistprop"));
        return cfg;
    }

    /**
     * The fields of the bill that can fill the page's field: those of the entry (with the
     * entities above it; the header alone when the entry is not one of the bill's) whose data
     * type is the field's and, for base data, that refer to the same entity. Values are the
     * fields' paths ("entry.field"), captions their names with the entry names in front.
     */
    public static List<ComboItem> getEntityFieldFromSourcePageAndField(String sourcePage, String fieldKey,
                                                                       String billNumber, String entryNumber) {
        List<ComboItem> items = new ArrayList<>();
        DynamicExtractFieldCfg cfg = loadDynamicExtractFieldCfg(sourcePage, fieldKey);
        MainEntityType billType = StringUtils.isEmpty(billNumber) ? null : MetadataServiceHelper.getDataEntityType(billNumber);
        if (cfg == null || billType == null) {
            return items;
        }
        EntityType entity = billType.getAllEntities().get(entryNumber);
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t = entity == null ? billType : entity; t != null; t = (EntityType) t.getParent()) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof kd.bos.entity.property.EntryProp) && !p.getName().equals(t.getPrimaryKeyName())
                        && !"seq".equals(p.getName())) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        for (IDataEntityProperty p : fields.values()) {
            if (!matches(cfg, p)) {
                continue;
            }
            StringBuilder caption = new StringBuilder();
            EventRuleUtils.generateParentCaption(caption, p.getParent());
            StringBuilder value = new StringBuilder();
            EventRuleUtils.generateParentValue(value, p.getParent());
            items.add(new ComboItem(new kd.bos.dataentity.entity.LocaleString(caption + p.getDisplayName().getLocaleValue()),
                    value + p.getName()));
        }
        return items;
    }

    private static boolean matches(DynamicExtractFieldCfg cfg, IDataEntityProperty p) {
        DataValueTypeEnum type = DataValueTypeEnum.getEnumByProperty(p);
        if (cfg.getDataType() == null) {
            return true;
        }
        if (cfg.getDataType() == DataValueTypeEnum.Decimal && type == DataValueTypeEnum.Amount) {
            return true;
        }
        if (type != cfg.getDataType()) {
            return false;
        }
        return type != DataValueTypeEnum.BaseProp || StringUtils.isEmpty(cfg.getBaseProp())
                || cfg.getBaseProp().equalsIgnoreCase(((BasedataProp) p).getBaseEntityId());
    }
}

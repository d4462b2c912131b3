/*
 * The generated columns of the mapping type grid: rebuildEntityType replaces the properties of
 * the grid's entry by one base data property per base data factor (the administrative org
 * structure read as organisations), one assistant data property per assistant data group factor
 * and one account property per account table; createDynamicEntryAp describes the same columns
 * for the client.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.ai.formplugin.AcctTableField;
import kd.fi.ai.formplugin.DSField;

/**
 * Both builders handle the factors first and the account tables second, so the entry's properties
 * and the client's column descriptions come out in the same order with the same keys. Factors of
 * data type "1" become assistant data columns, and all other factors become base data columns
 * whose entity passes through entityOf. rebuildEntityType changes the given entity type in place,
 * so its caller must call it before that type is used for the new columns.
 */
public class DynamicModifyViewAndModelUtil {
    public static final String ACCOUNT_ENTITY = "bd_accountview";

    public static void rebuildEntityType(MainEntityType type, String entryKey, List<DSField> factors, List<AcctTableField> acctTables) {
        // entryKey must name an entry property of type, or the cast throws.
        EntityType entry = ((EntryProp) type.getProperty(entryKey)).getItemType();
        // Every property except the primary key and "seq" is collected here and then removed in
        // one call, instead of being removed inside the loop that reads the same list.
        List<IDataEntityProperty> previous = new ArrayList<>();
        for (IDataEntityProperty p : entry.getProperties()) {
            if (!p.getName().equals(entry.getPrimaryKeyName()) && !"seq".equals(p.getName())) {
                previous.add(p);
            }
        }
        entry.getProperties().removeAll(previous);
        for (DSField factor : factors) {
            BasedataProp p;
            // For data type "1" the factor's entity id is used as the assistant type, and the base
            // entity is always the assistant data detail.
            if ("1".equals(factor.getDataType())) {
                AssistantProp asst = new AssistantProp();
                asst.setBaseEntityId("bos_assistantdata_detail");
                asst.setAsstTypeId(factor.getEntityId());
                p = asst;
            } else {
                p = new BasedataProp();
                p.setBaseEntityId(entityOf(factor));
            }
            p.setName(factor.getFieldKey());
            p.setDisplayName(factor.getFieldName());
            entry.addProperty(p);
        }
        // Account table columns follow the factor columns, and each one refers to the account view
        // entity under the table's own field key.
        for (AcctTableField table : acctTables) {
            BasedataProp p = new BasedataProp();
            p.setName(table.getFieldKey());
            p.setBaseEntityId(ACCOUNT_ENTITY);
            p.setDisplayName(new LocaleString(table.getAcctTableName()));
            entry.addProperty(p);
        }
    }

    public static EntryAp createDynamicEntryAp(String entryKey, List<DSField> factors, List<AcctTableField> acctTables) {
        EntryAp ap = new EntryAp();
        ap.setKey(entryKey);
        for (DSField factor : factors) {
            BasedataField field;
            if ("1".equals(factor.getDataType())) {
                AssistantField asst = new AssistantField();
                asst.setAsstTypeId(factor.getEntityId());
                // The factor's entity id serves as both the assistant type id and the parent id.
                asst.setAsstParentId(factor.getEntityId());
                field = asst;
            } else {
                field = new BasedataField();
                field.setBaseEntityId(entityOf(factor));
            }
            ap.getItems().add(column(factor.getFieldKey(), factor.getFieldName(), field));
        }
        for (AcctTableField table : acctTables) {
            BasedataField field = new BasedataField();
            field.setBaseEntityId(ACCOUNT_ENTITY);
            ap.getItems().add(column(table.getFieldKey(), new LocaleString(table.getAcctTableName()), field));
        }
        return ap;
    }

    /**
     * For example, "BOS_ADMINORG_STRUCTURE" maps to "bos_org" because the comparison ignores case,
     * while "bd_customer" is returned unchanged.
     */
    private static String entityOf(DSField factor) {
        return "bos_adminorg_structure".equalsIgnoreCase(factor.getEntityId()) ? "bos_org" : factor.getEntityId();
    }

    private static EntryFieldAp column(String key, LocaleString name, BasedataField field) {
        field.setKey(key);
        // Each generated column shows the number and name of the record picked in it.
        field.setDisplayProp("number,name");
        EntryFieldAp ap = new EntryFieldAp();
        ap.setKey(key);
        ap.setName(name);
        ap.setField(field);
        return ap;
    }
}

/*
 * Texts and choices of the entry relation editor of voucher templates: the entries of a bill type
 * as combo items (captioned by their display names), the choices of related entries, the tip
 * naming the amount entry and the entries to relate, the description of a relation condition
 * (its expression with field captions) and the question asked about entries left unrelated.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.fi.v2.fah.utils.StringUtils;

public class VchTemplateEntryRelationUtils {
    /** One item per entry and sub-entry of the bill type. */
    public static List<ComboItem> buildEntryComboItemList(String billType) {
        List<ComboItem> items = new ArrayList<>();
        if (StringUtils.isBlank(billType)) {
            return items;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
        for (EntityType entry : type.getAllEntities().values()) {
            if (entry != type) {
                ComboItem item = new ComboItem();
                item.setValue(entry.getName());
                item.setCaption(new LocaleString(entry.getDisplayName().toString()));
                items.add(item);
            }
        }
        return items;
    }

    /** The entries a relation may point to: the listed entries (all when none are listed), except the amount entry. */
    public static List<ComboItem> buildRelateEntryComboItemList(String billType, String amtEntryNum, Set<String> relateEntries,
                                                                List<ComboItem> entryItems) {
        List<ComboItem> items = new ArrayList<>();
        for (ComboItem item : entryItems) {
            String entry = item.getValue();
            if (!entry.equals(amtEntryNum) && (relateEntries.isEmpty() || relateEntries.contains(entry))) {
                items.add(item);
            }
        }
        return items;
    }

    public static String buildEntriesTips(String billType, String amtEntryNum, String relateEntries) {
        List<String> related = new ArrayList<>();
        if (StringUtils.isNotEmpty(relateEntries)) {
            for (String entry : relateEntries.split(";")) {
                related.add(entryName(billType, entry));
            }
        }
        return ResManager.loadKDString("金额所在分录体：%1$s；需要关联的分录体：%2$s。", "VchTemplateEntryRelationUtils_0",
                "fi-ai-formplugin", entryName(billType, amtEntryNum), String.join("、", related));
    }

    /** The relation condition with field captions in place of the fields; empty for no condition. */
    public static String buildRelationDesc(String billType, String relation) {
        if (StringUtils.isBlank(relation)) {
            return "";
        }
        return BuildTree.tranExpression(relation, EntityMetadataCache.getDataEntityType(billType));
    }

    public static String buildConfirmMsg(String billType, String amtEntry, Collection<String> unrelatedEntries) {
        List<String> names = new ArrayList<>();
        for (String entry : unrelatedEntries) {
            names.add(entryName(billType, entry));
        }
        return ResManager.loadKDString("分录体%1$s未配置与金额所在分录体%2$s的关联关系，是否继续？", "VchTemplateEntryRelationUtils_1",
                "fi-ai-formplugin", String.join("、", names), entryName(billType, amtEntry));
    }

    /** The display name of an entry of the bill type, or the key when there is no such entry. */
    private static String entryName(String billType, String entry) {
        if (StringUtils.isBlank(billType) || StringUtils.isBlank(entry)) {
            return entry == null ? "" : entry;
        }
        EntityType type = EntityMetadataCache.getDataEntityType(billType).getAllEntities().get(entry);
        return type == null ? entry : type.getDisplayName().toString();
    }
}

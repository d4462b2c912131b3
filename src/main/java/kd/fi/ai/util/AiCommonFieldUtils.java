/*
 * Reads the common dimensions (bd_comassist) that account books use, from the books' common
 * dimension entry (comassistentry), in the books' order, and those of an account table.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.CommonAssistItem;

/**
 * Every method builds CommonAssistItem values from rows of a comassistentry entry, taking number,
 * name and value source from the bd_comassist record and accheck, isbalance and isrequire from the
 * row itself.
 */
public class AiCommonFieldUtils {

    /** The common dimensions of the books, by common dimension id; a dimension several books use appears once. */
    public static Map<Long, CommonAssistItem> getBatchComAssistMap(Set<Long> accountBookIds) {
        // LinkedHashMap keeps the first-seen order: books in the order load returns them, and each
        // book's rows in entry order.
        Map<Long, CommonAssistItem> items = new LinkedHashMap<>();
        // Null or empty input returns an empty map without querying.
        if (accountBookIds == null || accountBookIds.isEmpty()) {
            return items;
        }
        // Only id and comassistentry are asked for; ids with no matching book add nothing.
        DynamicObject[] books = BusinessDataServiceHelper.load("bd_accountbook", "id,comassistentry",
                new QFilter[]{new QFilter("id", "in", accountBookIds)});
        for (DynamicObject book : books) {
            int seq = 0;
            for (DynamicObject row : book.getDynamicObjectCollection("comassistentry")) {
                DynamicObject comAssist = row.getDynamicObject("comassist");
                // seq counts every row, including rows with no dimension, so rows [empty, X] give
                // X seq 2.
                seq++;
                // A dimension already taken from an earlier book is skipped, keeping that book's
                // seq and flags: books A [X, Y] and B [Y, Z] give X 1, Y 2 (from A), Z 2 (from B).
                if (comAssist == null || items.containsKey(comAssist.getLong("id"))) {
                    continue;
                }
                items.put(comAssist.getLong("id"), item(comAssist, row, seq));
            }
        }
        return items;
    }

    /** The common dimensions of each book (its comassistentry), in row order, by book id. */
    public static Map<Long, List<CommonAssistItem>> getBatchComAssistMapList(Set<Long> accountBookIds) {
        Map<Long, List<CommonAssistItem>> items = new LinkedHashMap<>();
        if (accountBookIds == null || accountBookIds.isEmpty()) {
            return items;
        }
        DynamicObject[] books = BusinessDataServiceHelper.load("bd_accountbook", "id,comassistentry",
                new QFilter[]{new QFilter("id", "in", accountBookIds)});
        for (DynamicObject book : books) {
            // Each book gets its own list; unlike the map above, a dimension listed twice in one
            // book appears twice, and a book without rows maps to an empty list.
            List<CommonAssistItem> bookItems = new ArrayList<>();
            int seq = 0;
            for (DynamicObject row : book.getDynamicObjectCollection("comassistentry")) {
                DynamicObject comAssist = row.getDynamicObject("comassist");
                seq++;
                if (comAssist == null) {
                    continue;
                }
                bookItems.add(item(comAssist, row, seq));
            }
            items.put(book.getLong("id"), bookItems);
        }
        return items;
    }

    private static CommonAssistItem item(DynamicObject comAssist, DynamicObject row, int seq) {
        String valueType = comAssist.getString("valuetype");
        // valuetype "1" takes the value source id as text; any other type uses the assistant type
        // id turned into a string.
        String valueSource = "1".equals(valueType) ? comAssist.getString("valuesource_id")
                : String.valueOf(comAssist.getLong("assistanttype_id"));
        // seq here is the caller's running position, not the row's own seq field.
        CommonAssistItem item = new CommonAssistItem(valueType, comAssist.getString("number"), comAssist.getString("name"),
                valueSource, row.getBoolean("accheck"), row.getBoolean("isbalance"), seq, row.getBoolean("isrequire"));
        item.setId(comAssist.getLong("id"));
        return item;
    }

    /** The common dimensions of the account book, in the book's row order. */
    public static List<CommonAssistItem> getComAssistByBookId(Long accountBookId) {
        // Goes through the deduplicating map, so a dimension repeated in the book's rows keeps
        // only its first position.
        return new ArrayList<>(getBatchComAssistMap(java.util.Collections.singleton(accountBookId)).values());
    }

    /** The common dimensions of the account table (its comassistentry), in row order; empty for an unknown table. */
    public static List<CommonAssistItem> getComAssist(Long accountTableId) {
        List<CommonAssistItem> items = new ArrayList<>();
        // A null id skips the query and returns an empty list.
        DynamicObject table = accountTableId == null ? null : BusinessDataServiceHelper.loadSingle(accountTableId, "bd_accounttable");
        if (table == null) {
            return items;
        }
        for (DynamicObject row : table.getDynamicObjectCollection("comassistentry")) {
            DynamicObject comAssist = row.getDynamicObject("comassist");
            if (comAssist == null) {
                continue;
            }
            String valueType = comAssist.getString("valuetype");
            String valueSource = "1".equals(valueType) ? comAssist.getString("valuesource_id")
                    : String.valueOf(comAssist.getLong("assistanttype_id"));
            // Unlike item(), seq comes from the row's seq field, and repeated dimensions are all
            // kept.
            CommonAssistItem item = new CommonAssistItem(valueType, comAssist.getString("number"), comAssist.getString("name"),
                    valueSource, row.getBoolean("accheck"), row.getBoolean("isbalance"), row.getInt("seq"), row.getBoolean("isrequire"));
            item.setId(comAssist.getLong("id"));
            items.add(item);
        }
        return items;
    }

    /** The common dimension records with these ids, by id. */
    public static Map<Long, DynamicObject> getCommonAssistDym(Set<Long> comAssistIds) {
        Map<Long, DynamicObject> records = new LinkedHashMap<>();
        // comAssistIds must not be null, since toArray is called without a check; keys come back
        // as Number and are turned into long.
        for (Map.Entry<Object, DynamicObject> e : BusinessDataServiceHelper.loadFromCache(comAssistIds.toArray(), "bd_comassist").entrySet()) {
            records.put(((Number) e.getKey()).longValue(), e.getValue());
        }
        return records;
    }
}

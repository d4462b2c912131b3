/*
 * What the mapping type imports share: a row's factor values arrive as "type:value" pairs
 * separated by commas (bdinfoimport), a type being an entity number, or "[2]" and an assistant
 * data group number; each pair is put into the factor column of its type, found in the rows of
 * fieldmapentry, as the data with that number. The saved column drops "show" from the column key.
 */
package kd.fi.ai.formplugin.importhandler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

class ImportFactorValues {
    private ImportFactorValues() {
    }

    /** Puts the values of every row's import string into the row's factor columns of the given entry. */
    static void fill(IDataModel model, String entryKey) {
        int rows = model.getEntryRowCount(entryKey);
        for (int row = 0; row < rows; row++) {
            String values = (String) model.getValue("bdinfoimport", row);
            if (StringUtils.isBlank(values)) {
                continue;
            }
            for (String pair : values.split(",")) {
                String[] typeAndValue = pair.split(":");
                if (typeAndValue.length == 2) {
                    fillOne(model, row, typeAndValue[0], typeAndValue[1]);
                }
            }
        }
    }

    private static void fillOne(IDataModel model, int row, String type, String number) {
        boolean assistant = type.startsWith("[2]");
        String factor = assistant ? type.substring(3) : type;
        for (DynamicObject map : model.getEntryEntity("fieldmapentry")) {
            DynamicObject data = assistant ? assistantItem(map.getString("entityid"), factor, number) : null;
            if (!assistant && factor.equals(map.getString("entityid"))) {
                data = QueryServiceHelper.queryOne(factor, "id", new QFilter[]{new QFilter("number", "=", number)});
            }
            if (data != null) {
                model.setValue(map.getString("fieldkey").replace("show", ""), data.get("id"), row);
            }
        }
    }

    /** The item with the number in the group, when the factor row is that group (by id) and the group has that number. */
    private static DynamicObject assistantItem(String groupId, String groupNumber, String number) {
        if (!StringUtils.isNumeric(groupId)) {
            return null;
        }
        return QueryServiceHelper.queryOne("bos_assistantdata_detail", "id", new QFilter[]{
            new QFilter("group", "=", Long.valueOf(groupId)), new QFilter("group.number", "=", groupNumber),
            new QFilter("number", "=", number)});
    }
}

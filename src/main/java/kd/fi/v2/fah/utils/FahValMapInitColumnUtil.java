/*
 * Builds the columns of one mapping slot of the mapping-setting page from the mapping's flex
 * structure (fah_flex_struc): a column per input field (in the structure's order), an arrow
 * column "<entry>mapto", then, when the target field must be chosen, a drop-down of the
 * structure's output fields (only those of the filtered data type, filterItem_attDataType), a
 * column per output field, and a column for the mapping type's applicable organisations. Each
 * column that the page reads back is described by a FahDynMapFieldInfo, keyed by its column key.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.MappingValueType;
import kd.fi.v2.fah.dto.FahDynMapFieldInfo;
import kd.fi.v2.fah.element.ComboElement;
import kd.fi.v2.fah.element.Element;
import kd.fi.v2.fah.element.TextElement;

public class FahValMapInitColumnUtil {

    /**
     * A structure row whose "usage" is "1" counts as an input field; every other usage value,
     * including null, counts as an output field.
     */
    private static final String USAGE_INPUT = "1";

    /**
     * Returns the columns in page order and, as it goes, puts a FahDynMapFieldInfo into the
     * caller's fieldInfoMap under each column key, so that map must not be null. One seq counter
     * runs across all described columns. For example, two inputs, a target drop-down and three
     * outputs get seq 1 and 2, then 3, then 4 to 6, and the organisation column gets 7.
     */
    public static List<Element> getElementList_config(Long mapStructId, String entryNum, Map<String, FahDynMapFieldInfo> fieldInfoMap,
                                                      boolean needChooseTargetField, Map<String, String> targetFieldFilterMap) {
        List<Element> elements = new ArrayList<>();
        // A null id, or an id with no stored structure, yields an empty list and leaves
        // fieldInfoMap untouched.
        DynamicObject struc = mapStructId == null ? null : BusinessDataServiceHelper.loadSingle(mapStructId, "fah_flex_struc");
        if (struc == null) {
            return elements;
        }
        List<DynamicObject> inputs = new ArrayList<>();
        List<DynamicObject> outputs = new ArrayList<>();
        // Each group keeps the order of the structure's entry rows, which becomes the column
        // order.
        for (DynamicObject row : struc.getDynamicObjectCollection("entryentity")) {
            (USAGE_INPUT.equals(row.getString("usage")) ? inputs : outputs).add(row);
        }
        int seq = 1;
        for (DynamicObject row : inputs) {
            FahDynMapFieldInfo info = fieldInfo(row, entryNum, seq++, MappingValueType.INPUT);
            elements.add(new TextElement(info.getPageFieldNum(), info.getPageFieldName(), entryNum, true));
            fieldInfoMap.put(info.getPageFieldNum(), info);
        }
        // The arrow column only separates inputs from outputs. It gets no FahDynMapFieldInfo and
        // takes no seq, so it never appears in fieldInfoMap.
        elements.add(new TextElement(entryNum + "mapto", "", entryNum));
        if (needChooseTargetField) {
            // With no filter map, or no "filterItem_attDataType" in it, the data type stays empty
            // and every output field is offered.
            String dataType = targetFieldFilterMap == null ? null : targetFieldFilterMap.get("filterItem_attDataType");
            FahDynMapFieldInfo info = new FahDynMapFieldInfo();
            info.setPageFieldNum(entryNum + "target");
            info.setPageFieldName(ResManager.loadKDString("目标字段", "FahValMapInitColumnUtil_0", "fi-ai-formplugin"));
            info.setMapEntryNum(entryNum);
            info.setSeq(seq++);
            info.setNeedChooseTargetField(true);
            LinkedHashMap<String, String> targets = new LinkedHashMap<>();
            for (DynamicObject row : outputs) {
                if (StringUtils.isEmpty(dataType) || dataType.equals(row.getString("datatype"))) {
                    // The key is the output row's id as text and the value is its field name.
                    // Because the map is a LinkedHashMap, the options keep the structure's order.
                    targets.put(String.valueOf(row.getLong("id")), row.getString("fieldname"));
                }
            }
            info.setTargetFieldIdNameMap(targets);
            elements.add(new ComboElement(info.getPageFieldNum(), info.getPageFieldName(), entryNum, null, null, true, null, true));
            fieldInfoMap.put(info.getPageFieldNum(), info);
        }
        for (DynamicObject row : outputs) {
            FahDynMapFieldInfo info = fieldInfo(row, entryNum, seq++, MappingValueType.OUTPUT);
            elements.add(new TextElement(info.getPageFieldNum(), info.getPageFieldName(), entryNum));
            fieldInfoMap.put(info.getPageFieldNum(), info);
        }
        FahDynMapFieldInfo org = new FahDynMapFieldInfo();
        org.setPageFieldNum(entryNum + "ownorg");
        org.setPageFieldName(ResManager.loadKDString("适用组织", "FahValMapInitColumnUtil_1", "fi-ai-formplugin"));
        org.setMapEntryNum(entryNum);
        // The organisation column is always last, so it takes the current seq without advancing
        // it.
        org.setSeq(seq);
        org.setOwnOrg(true);
        elements.add(new TextElement(org.getPageFieldNum(), org.getPageFieldName(), entryNum));
        fieldInfoMap.put(org.getPageFieldNum(), org);
        return elements;
    }

    /**
     * Describes one input or output column. Its key joins the entry number, "f" and the row id, so
     * entry "map1" with row id 5 gives "map1f5". Keys stay distinct within a slot as long as row
     * ids differ.
     */
    private static FahDynMapFieldInfo fieldInfo(DynamicObject row, String entryNum, int seq, MappingValueType type) {
        FahDynMapFieldInfo info = new FahDynMapFieldInfo();
        info.setPageFieldNum(entryNum + "f" + row.getLong("id"));
        info.setPageFieldName(row.getString("fieldname"));
        info.setMapEntryNum(entryNum);
        info.setMapStructFiledNum(row.getString("number"));
        info.setSeq(seq);
        info.setMappingValueType(type);
        info.setDataValueTypeEnum(DataValueTypeEnum.getEnum(row.getString("datatype")));
        String refEntity = row.getString("refentity_id");
        // An empty refentity_id is stored as null rather than as an empty string.
        info.setBaseDataType(StringUtils.isEmpty(refEntity) ? null : refEntity);
        info.setRefTypeId(row.getLong("reftypeid"));
        return info;
    }
}

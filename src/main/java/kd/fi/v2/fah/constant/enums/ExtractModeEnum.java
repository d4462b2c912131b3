/*
 * The ways a value can be fetched that a dynamic extract field dialog offers, one row each in
 * the function entry of the field configuration; the code is that row's index.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

public enum ExtractModeEnum {
    SOURCE_FIELD(0, new MultiLangEnumBridge("单据字段", "ExtractModeEnum_0", "fi-ai-common")),
    CONSTANT(1, new MultiLangEnumBridge("固定值", "ExtractModeEnum_1", "fi-ai-common")),
    EXPRESSION(2, new MultiLangEnumBridge("表达式", "ExtractModeEnum_2", "fi-ai-common")),
    MAPPING(3, new MultiLangEnumBridge("业财数据映射", "ExtractModeEnum_3", "fi-ai-common")),
    RELATION(4, new MultiLangEnumBridge("关联关系携带", "ExtractModeEnum_4", "fi-ai-common")),
    REFERENCE_FIELD(5, new MultiLangEnumBridge("引用字段", "ExtractModeEnum_5", "fi-ai-common")),
    PRESET_SYS_FIELD(6, new MultiLangEnumBridge("系统预置字段", "ExtractModeEnum_6", "fi-ai-common")),
    CONDITION_EXTRACT(7, new MultiLangEnumBridge("条件取值", "ExtractModeEnum_7", "fi-ai-common")),
    CUST_RULE(8, new MultiLangEnumBridge("自定义规则", "ExtractModeEnum_8", "fi-ai-common"));

    private final int code;
    private final MultiLangEnumBridge name;

    ExtractModeEnum(int code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public static ExtractModeEnum getEnumByCode(int code) {
        for (ExtractModeEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}

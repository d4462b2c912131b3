/*
 * The ways a dynamic extract field may take its value, as enabled on its configuration. The code
 * of each mode is also its row in the configuration's mode grid, so codes run from 0 without gaps;
 * enabled modes are stored as their codes joined by "|".
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

public enum ExtractModeEnum {
    CONSTANT(0, new MultiLangEnumBridge("常量", "ExtractModeEnum_0", "fi-ai-common")),
    BILL_FIELD(1, new MultiLangEnumBridge("单据字段", "ExtractModeEnum_1", "fi-ai-common")),
    EXPRESSION(2, new MultiLangEnumBridge("表达式", "ExtractModeEnum_2", "fi-ai-common")),
    MAPPING(3, new MultiLangEnumBridge("映射", "ExtractModeEnum_3", "fi-ai-common")),
    CUST_RULE(4, new MultiLangEnumBridge("自定义规则", "ExtractModeEnum_4", "fi-ai-common")),
    RELATION(5, new MultiLangEnumBridge("关系", "ExtractModeEnum_5", "fi-ai-common")),
    REFERENCE_FIELD(6, new MultiLangEnumBridge("引用字段", "ExtractModeEnum_6", "fi-ai-common")),
    PRESET_SYS_FIELD(7, new MultiLangEnumBridge("预置系统字段", "ExtractModeEnum_7", "fi-ai-common")),
    CONDITION_EXTRACT(8, new MultiLangEnumBridge("条件取值", "ExtractModeEnum_8", "fi-ai-common"));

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

    /** The mode with this code, or null when there is none. */
    public static ExtractModeEnum getEnumByCode(int code) {
        for (ExtractModeEnum e : values()) {
            if (e.code == code) {
                return e;
            }
        }
        return null;
    }
}

/*
 * How one dynamic extract field value set gets its value: from a source bill field, a constant,
 * an expression, a business-finance mapping, a relation carried from the event rule, a reference
 * field, a preset system field or a condition setting. Each type belongs to the extract mode
 * that the dialog offers for it; the code is what the value set tables store.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

public enum ExtractTypeEnum {
    SOURCE_FIELD(1, new MultiLangEnumBridge("单据字段", "ExtractTypeEnum_1", "fi-ai-common"), ExtractModeEnum.SOURCE_FIELD),
    CONSTANT_VALUE(2, new MultiLangEnumBridge("固定值", "ExtractTypeEnum_2", "fi-ai-common"), ExtractModeEnum.CONSTANT),
    EXPRESSION(3, new MultiLangEnumBridge("表达式", "ExtractTypeEnum_3", "fi-ai-common"), ExtractModeEnum.EXPRESSION),
    MAPPING(4, new MultiLangEnumBridge("业财数据映射", "ExtractTypeEnum_4", "fi-ai-common"), ExtractModeEnum.MAPPING),
    RELATION(5, new MultiLangEnumBridge("关联关系携带", "ExtractTypeEnum_5", "fi-ai-common"), ExtractModeEnum.RELATION),
    REFERENCE_FIELD(6, new MultiLangEnumBridge("引用字段", "ExtractTypeEnum_6", "fi-ai-common"), ExtractModeEnum.REFERENCE_FIELD),
    PRESET_SYS_FIELD(7, new MultiLangEnumBridge("系统预置字段", "ExtractTypeEnum_7", "fi-ai-common"), ExtractModeEnum.PRESET_SYS_FIELD),
    CONDITION_EXTRACT(8, new MultiLangEnumBridge("条件取值", "ExtractTypeEnum_8", "fi-ai-common"), ExtractModeEnum.CONDITION_EXTRACT);

    private final int code;
    private final MultiLangEnumBridge desc;
    private final ExtractModeEnum extractModeEnum;

    ExtractTypeEnum(int code, MultiLangEnumBridge desc, ExtractModeEnum extractModeEnum) {
        this.code = code;
        this.desc = desc;
        this.extractModeEnum = extractModeEnum;
    }

    public int getCode() {
        return code;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public ExtractModeEnum getExtractModeEnum() {
        return extractModeEnum;
    }

    /** The type with this code ("1" or 1), or null. */
    public static ExtractTypeEnum getEnumByCode(String code) {
        if (code == null) {
            return null;
        }
        for (ExtractTypeEnum e : values()) {
            if (String.valueOf(e.code).equals(code.trim())) {
                return e;
            }
        }
        return null;
    }

    /** The type that the given extract mode sets, or null for a mode with no type of its own. */
    public static ExtractTypeEnum getEnumByExtractModeEnum(ExtractModeEnum mode) {
        for (ExtractTypeEnum e : values()) {
            if (e.extractModeEnum == mode) {
                return e;
            }
        }
        return null;
    }
}

/*
 * How one value set of a dynamic extract field gets its value, stored by code (text in combos and
 * in t_fah_dynextfld_valset.fgetvaluetype). The codes are also the suffixes of the value dialog's
 * tabs (xx_fix_field_0, xx_source_field_1, ... xx_condition_11). Each type that the user can pick
 * belongs to the extract mode that enables it; the preset field has no mode of its own.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.MultiLangEnumBridge;

public enum ExtractTypeEnum {
    CONSTANT_VALUE(0, new MultiLangEnumBridge("固定值", "ExtractTypeEnum_0", "fi-ai-common"), ExtractModeEnum.CONSTANT),
    SOURCE_FIELD(1, new MultiLangEnumBridge("来源字段", "ExtractTypeEnum_1", "fi-ai-common"), ExtractModeEnum.BILL_FIELD),
    EXPRESSION(2, new MultiLangEnumBridge("表达式", "ExtractTypeEnum_2", "fi-ai-common"), ExtractModeEnum.EXPRESSION),
    MAPPING(3, new MultiLangEnumBridge("映射", "ExtractTypeEnum_3", "fi-ai-common"), ExtractModeEnum.MAPPING),
    PRESET_FILED(4, new MultiLangEnumBridge("预置字段", "ExtractTypeEnum_4", "fi-ai-common"), null),
    RELATION(8, new MultiLangEnumBridge("关系", "ExtractTypeEnum_8", "fi-ai-common"), ExtractModeEnum.RELATION),
    REFERENCE_FIELD(9, new MultiLangEnumBridge("引用字段", "ExtractTypeEnum_9", "fi-ai-common"), ExtractModeEnum.REFERENCE_FIELD),
    PRESET_SYS_FIELD(10, new MultiLangEnumBridge("预置系统字段", "ExtractTypeEnum_10", "fi-ai-common"), ExtractModeEnum.PRESET_SYS_FIELD),
    CONDITION_EXTRACT(11, new MultiLangEnumBridge("条件取值", "ExtractTypeEnum_11", "fi-ai-common"), ExtractModeEnum.CONDITION_EXTRACT);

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

    /** The type whose code is the given text, or null for an empty or unknown code. */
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

    /** The type that a mode enables, or null when the mode has none (custom rules). */
    public static ExtractTypeEnum getEnumByExtractModeEnum(ExtractModeEnum mode) {
        for (ExtractTypeEnum e : values()) {
            if (e.extractModeEnum != null && e.extractModeEnum == mode) {
                return e;
            }
        }
        return null;
    }
}

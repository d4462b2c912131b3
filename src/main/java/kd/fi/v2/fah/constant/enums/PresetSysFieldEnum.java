/*
 * System values a field can be preset to instead of a bill value; stored by code in the value
 * set's text value.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.ResManager;

public enum PresetSysFieldEnum {
    /** The operator of the local system that runs the generation. */
    LOCAL_SYS_OPERATOR("local_sys_operator", "本地系统操作员");

    private final String code;
    private final String desc;

    PresetSysFieldEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "PresetSysFieldEnum_" + code, "fi-ai-common");
    }

    public static PresetSysFieldEnum parseByCode(String code) {
        for (PresetSysFieldEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}

/*
 * Values the system supplies when an event is generated, offered as preset system fields in the
 * value setting dialog; the code is stored as the value set's text value.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.ResManager;

public enum PresetSysFieldEnum {
    /** The user who runs the generation. */
    LOCAL_SYS_OPERATOR("LOCAL_SYS_OPERATOR", "当前操作人");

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

    /** The field with this code, or null. */
    public static PresetSysFieldEnum parseByCode(String code) {
        for (PresetSysFieldEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}

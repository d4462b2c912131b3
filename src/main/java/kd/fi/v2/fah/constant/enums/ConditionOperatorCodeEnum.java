/*
 * The operators of a condition row, stored by their integer key: comparisons with a constant
 * (equal, not equal, in, not in), with another field (field equal, field not equal) and the
 * null checks.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ConditionOperatorCodeEnum {
    Equal(1, "等于"),
    Not_Equal(2, "不等于"),
    In(3, "包含"),
    Not_In(4, "不包含"),
    IsNUll(5, "为空"),
    IsNotNUll(6, "不为空"),
    FieldEqual(7, "等于字段"),
    FieldNotEqual(8, "不等于字段");

    private final int key;
    private final String name;

    ConditionOperatorCodeEnum(int key, String name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ConditionOperatorCodeEnum_" + key, "fi-ai-common");
    }

    /** The operator with this key, or null when there is none. */
    public static ConditionOperatorCodeEnum findByKey(Integer key) {
        if (key == null) {
            return null;
        }
        for (ConditionOperatorCodeEnum e : values()) {
            if (e.key == key) {
                return e;
            }
        }
        return null;
    }
}

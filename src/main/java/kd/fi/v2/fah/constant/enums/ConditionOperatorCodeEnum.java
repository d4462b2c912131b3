/*
 * The operators of a condition row, stored by their key as text (the operator combo's value):
 * comparisons with a constant (equal, not equal, in, not in), with another field (field equal,
 * field not equal) and the null checks. Visible operators are offered in the combo.
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ConditionOperatorCodeEnum {
    Equal(1, "等于", true),
    Not_Equal(2, "不等于", true),
    In(3, "包含", true),
    Not_In(4, "不包含", true),
    IsNUll(5, "为空", true),
    IsNotNUll(6, "不为空", true),
    FieldEqual(7, "等于字段", true),
    FieldNotEqual(8, "不等于字段", true);

    private final int key;
    private final String name;
    private final boolean visible;

    ConditionOperatorCodeEnum(int key, String name, boolean visible) {
        this.key = key;
        this.name = name;
        this.visible = visible;
    }

    /** The key as stored in a row's operator field. */
    public String getKey() {
        return String.valueOf(key);
    }

    /** Whether the operator combo offers it. */
    public boolean isVisible() {
        return visible;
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

/*
 * The data types a value setting can produce, stored by a one-byte code (kept as text in combos
 * and custom parameters): plain values (text, integer, decimal, amount, date, boolean, a list of
 * texts), references to base data or assistant data, and the value kinds of flex fields.
 */
package kd.fi.v2.fah.constant.enums;

public enum DataValueTypeEnum {
    String((byte) 1),
    Int((byte) 2),
    Decimal((byte) 3),
    Amount((byte) 4),
    Date((byte) 5),
    Bool((byte) 6),
    BaseProp((byte) 7),
    AssistProp((byte) 8),
    Mul_String((byte) 9),
    FahValueSet((byte) 10),
    Kingdee_AccountTable((byte) 11),
    Kingdee_AcctAssistDim((byte) 12);

    private final byte code;

    DataValueTypeEnum(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    public String getCodeString() {
        return java.lang.String.valueOf(code);
    }

    /** The type whose code is the given text, or null for an empty or unknown code. */
    public static DataValueTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        for (DataValueTypeEnum e : values()) {
            if (e.getCodeString().equals(code.trim())) {
                return e;
            }
        }
        return null;
    }
}

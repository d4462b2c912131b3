/*
 * The data types a value setting can produce, stored by a one-byte code (kept as text in combos
 * and custom parameters): plain values (text, integer, decimal, amount, date, boolean, a list of
 * texts), references to base data or assistant data, and the value kinds of flex fields. A
 * business dimension type stores its own data type codes, which getEnumByFlexFieldDataType reads.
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

    /**
     * The type of a business dimension type's data type code: "1" base data, "2" assistant data,
     * "3" text, "4" decimal, "5" date, "6" yes/no; null for any other code.
     */
    public static DataValueTypeEnum getEnumByFlexFieldDataType(java.lang.String flexFieldDataType) {
        if (flexFieldDataType == null) {
            return null;
        }
        switch (flexFieldDataType.trim()) {
            case "1":
                return BaseProp;
            case "2":
                return AssistProp;
            case "3":
                return String;
            case "4":
                return Decimal;
            case "5":
                return Date;
            case "6":
                return Bool;
            default:
                return null;
        }
    }

    /** The type of the values a field of an entity holds. */
    public static DataValueTypeEnum getEnumByProperty(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        if (property instanceof kd.bos.entity.property.AssistantProp) {
            return AssistProp;
        }
        if (property instanceof kd.bos.entity.property.BasedataProp) {
            return BaseProp;
        }
        if (property instanceof kd.bos.entity.property.AmountProp) {
            return Amount;
        }
        if (property instanceof kd.bos.entity.property.DecimalProp) {
            return Decimal;
        }
        if (property instanceof kd.bos.entity.property.IntegerProp || property instanceof kd.bos.entity.property.LongProp) {
            return Int;
        }
        if (property instanceof kd.bos.entity.property.DateTimeProp) {
            return Date;
        }
        if (property instanceof kd.bos.entity.property.BooleanProp) {
            return Bool;
        }
        return String;
    }
}

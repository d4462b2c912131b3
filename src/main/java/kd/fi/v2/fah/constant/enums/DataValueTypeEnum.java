/*
 * The data types a value of the accounting hub can have: text, whole number, decimal, amount,
 * date, yes/no, a base data or assistant data reference, several base data, the account table
 * and assistant dimensions of the general ledger, and a hub value set. The code is what the
 * tables store; the flex field data type is the code a business dimension type stores ("1" base
 * data, "2" assistant data, "3" text, "4" decimal, "5" date, "6" yes/no).
 */
package kd.fi.v2.fah.constant.enums;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

public enum DataValueTypeEnum {
    String((byte) 1, "3"),
    Int((byte) 2, null),
    Decimal((byte) 3, "4"),
    Amount((byte) 4, null),
    Date((byte) 5, "5"),
    Bool((byte) 6, "6"),
    BaseProp((byte) 7, "1"),
    AssistProp((byte) 8, "2"),
    Mul((byte) 9, null),
    Kingdee_AccountTable((byte) 10, null),
    Kingdee_AcctAssistDim((byte) 11, null),
    FahValueSet((byte) 12, null);

    private final byte code;
    private final String flexFieldDataType;

    DataValueTypeEnum(byte code, String flexFieldDataType) {
        this.code = code;
        this.flexFieldDataType = flexFieldDataType;
    }

    public byte getCode() {
        return code;
    }

    /** The type with this code (a number or its text), or null. */
    public static DataValueTypeEnum getEnum(Object code) {
        if (code == null || code.toString().trim().isEmpty()) {
            return null;
        }
        for (DataValueTypeEnum e : values()) {
            if (java.lang.String.valueOf(e.code).equals(code.toString().trim())) {
                return e;
            }
        }
        return null;
    }

    /** The type of a business dimension type's data type code, or null. */
    public static DataValueTypeEnum getEnumByFlexFieldDataType(String flexFieldDataType) {
        if (flexFieldDataType == null) {
            return null;
        }
        for (DataValueTypeEnum e : values()) {
            if (flexFieldDataType.trim().equals(e.flexFieldDataType)) {
                return e;
            }
        }
        return null;
    }

    /** The type of the values a field of an entity holds. */
    public static DataValueTypeEnum getEnumByProperty(IDataEntityProperty property) {
        if (property instanceof AssistantProp) {
            return AssistProp;
        }
        if (property instanceof BasedataProp) {
            return BaseProp;
        }
        if (property instanceof AmountProp) {
            return Amount;
        }
        if (property instanceof DecimalProp) {
            return Decimal;
        }
        if (property instanceof IntegerProp || property instanceof LongProp) {
            return Int;
        }
        if (property instanceof DateTimeProp) {
            return Date;
        }
        if (property instanceof BooleanProp) {
            return Bool;
        }
        return String;
    }
}

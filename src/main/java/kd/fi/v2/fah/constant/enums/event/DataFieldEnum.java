/*
 * The data types of business dimensions (ai_asstacttype): 1 base data, 2 assistant data, 3 text,
 * 4 number, and the Java type of a value of each; and, for a data value type code
 * (DataValueTypeEnum), the kind of bill field that can hold such a value.
 */
package kd.fi.v2.fah.constant.enums.event;

import java.math.BigDecimal;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

public enum DataFieldEnum {
    BASEDATA((byte) 1, Long.class),
    ASSISTANT((byte) 2, Long.class),
    TEXT((byte) 3, String.class),
    NUMBER((byte) 4, BigDecimal.class);

    private final byte code;
    private final Class<?> dataType;

    DataFieldEnum(byte code, Class<?> dataType) {
        this.code = code;
        this.dataType = dataType;
    }

    /** The Java type of a value of a dimension of this data type; null for an unknown type. */
    public static Class<?> getAsstActTypeDataType(Byte code) {
        for (DataFieldEnum e : values()) {
            if (code != null && e.code == code) {
                return e.dataType;
            }
        }
        return null;
    }

    /**
     * The property class of the bill fields that hold a value of the data value type with this
     * code: text, integer, decimal (amounts too), date, check box, or base data for reference
     * values; null for an unknown code.
     */
    public static Class<?> getDataType(byte dataValueTypeCode) {
        for (DataValueTypeEnum type : DataValueTypeEnum.values()) {
            if (type.getCode() != dataValueTypeCode) {
                continue;
            }
            switch (type) {
                case Int:
                    return IntegerProp.class;
                case Decimal:
                case Amount:
                    return DecimalProp.class;
                case Date:
                    return DateTimeProp.class;
                case Bool:
                    return BooleanProp.class;
                case BaseProp:
                case AssistProp:
                case Kingdee_AccountTable:
                case Kingdee_AcctAssistDim:
                    return BasedataProp.class;
                default:
                    return TextProp.class;
            }
        }
        return null;
    }
}

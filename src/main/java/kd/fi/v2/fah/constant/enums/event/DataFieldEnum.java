/*
 * The data types of business dimensions (ai_asstacttype): 1 base data, 2 assistant data, 3 text,
 * 4 number, and the Java type of a value of each.
 */
package kd.fi.v2.fah.constant.enums.event;

import java.math.BigDecimal;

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
}

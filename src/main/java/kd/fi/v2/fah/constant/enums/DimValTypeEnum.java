/*
 * The value types of a business dimension (ai_asstacttype datatype): base data, assistant data,
 * text, number, date and yes/no, each with the data value type its values have.
 */
package kd.fi.v2.fah.constant.enums;

public enum DimValTypeEnum {
    BASE_DATA("1", DataValueTypeEnum.BaseProp),
    ASSIST("2", DataValueTypeEnum.AssistProp),
    TEXT("3", DataValueTypeEnum.String),
    NUMBER("4", DataValueTypeEnum.Decimal),
    DATE("5", DataValueTypeEnum.Date),
    BOOL("6", DataValueTypeEnum.Bool);

    private final String type;
    private final DataValueTypeEnum dataValueTypeEnum;

    DimValTypeEnum(String type, DataValueTypeEnum dataValueTypeEnum) {
        this.type = type;
        this.dataValueTypeEnum = dataValueTypeEnum;
    }

    public DataValueTypeEnum getDataValueTypeEnum() {
        return dataValueTypeEnum;
    }

    /** The value type with the given code, or null for none. */
    public static DimValTypeEnum byType(String type) {
        for (DimValTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}

/*
 * Looks up the display value of one business dimension value: its data type code, its value id
 * and, for base data and assistant data, the entity the id belongs to ("" for plain values).
 */
package kd.fi.v2.fah.dim.db.pojo;

import java.util.Objects;

public class BizDataShowKey {
    private byte dataType;
    private Long id;
    private String basePropNumber;

    public BizDataShowKey(Long id) {
        this.id = id;
    }

    public BizDataShowKey(byte dataType, Long id, String basePropNumber) {
        this.dataType = dataType;
        this.id = id;
        this.basePropNumber = basePropNumber;
    }

    public void setDataType(byte dataType) {
        this.dataType = dataType;
    }

    public void setBasePropNumber(String basePropNumber) {
        this.basePropNumber = basePropNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BizDataShowKey)) {
            return false;
        }
        BizDataShowKey other = (BizDataShowKey) o;
        return dataType == other.dataType && Objects.equals(id, other.id) && Objects.equals(basePropNumber, other.basePropNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, id, basePropNumber);
    }
}

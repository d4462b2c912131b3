/* Stand-in for the host platform: a base data field whose entity is named by another field of the row (its item class type field). */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private String typePropName;

    /** The field that holds the entity number of the referred data. */
    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}

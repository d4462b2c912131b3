/* Stand-in for the host platform: the type of a base data entity. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    /** The field that holds a base data record's number. */
    public String getNumberProperty() {
        return "number";
    }

    /** The field that holds a base data record's name. */
    public String getNameProperty() {
        return "name";
    }

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }
}

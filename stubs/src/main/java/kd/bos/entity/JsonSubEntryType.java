/* Stand-in for the host platform: a sub-entry stored as JSON inside its parent row, an entry the forms skip when listing entries. */
package kd.bos.entity;

public class JsonSubEntryType extends SubEntryType {
    public JsonSubEntryType(String name) {
        super(name);
    }
}

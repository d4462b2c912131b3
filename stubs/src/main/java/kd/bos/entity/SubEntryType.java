/* Stand-in for the host platform: the row type of a sub-entry grid, nested in an entry row. */
package kd.bos.entity;

public class SubEntryType extends EntryType {
    private static final long serialVersionUID = 1L;

    public SubEntryType() {
    }

    public SubEntryType(String name) {
        super(name);
    }
}

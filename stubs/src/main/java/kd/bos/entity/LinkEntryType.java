/* Stand-in for the host platform: the entry that links a bill's rows to their source rows. */
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    private static final long serialVersionUID = 1L;

    public LinkEntryType(String name) {
        super(name);
    }
}

/* Stand-in for the host platform: the link entry of a bill (its source-bill tracking rows), an entry the forms skip when listing entries. */
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}

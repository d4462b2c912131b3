/* Stand-in for the host platform: the data entity type of a plain Java class, for the serializer. */
package kd.bos.dataentity.metadata.clr;

public class ClrEntityType {
    private final Class<?> type;

    public ClrEntityType(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }
}

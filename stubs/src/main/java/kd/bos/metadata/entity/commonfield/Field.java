/* Stand-in for the host platform: the metadata of a field of an entity: id, key and type. */
package kd.bos.metadata.entity.commonfield;

public abstract class Field {
    private String id;
    private String key;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The field type as the client knows it. */
    public abstract String getType();
}

/* Stand-in for the host platform: the designer's description of a base data field: its key, the entity it refers to and the properties it shows. */
package kd.bos.metadata.entity.businessfield;

public class BasedataField {
    private String key;
    private String baseEntityId;
    private String displayProp;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}

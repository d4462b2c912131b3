/* Stand-in for the host platform: a field referring to an assistant data item. */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private String asstTypeId;
    private String asstParentId;

    /** The assistant data group whose items the field's lookup starts from. */
    public String getAsstParentId() {
        return asstParentId;
    }

    public void setAsstParentId(String asstParentId) {
        this.asstParentId = asstParentId;
    }

    /** The assistant data type (group) whose items the field offers. */
    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}

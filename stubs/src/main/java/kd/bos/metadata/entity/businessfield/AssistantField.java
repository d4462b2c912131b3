/* Stand-in for the host platform: the designer's description of an assistant data field: the group its items come from. */
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {
    private String asstTypeId;
    private String asstParentId;

    public AssistantField() {
        setBaseEntityId("bos_assistantdata_detail");
    }

    public String getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    public String getAsstParentId() {
        return asstParentId;
    }

    public void setAsstParentId(String asstParentId) {
        this.asstParentId = asstParentId;
    }
}

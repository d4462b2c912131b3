/* Stand-in for the host platform: a field referring to an assistant data item. */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
    private Object asstTypeId;

    /** The assistant data group whose items the field offers ("group" in the metadata). */
    public Object getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(Object asstTypeId) {
        this.asstTypeId = asstTypeId;
    }
}

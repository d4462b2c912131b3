/* Stand-in for the host platform: the metadata of a text field. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    @Override
    public String getType() {
        return "text";
    }
}

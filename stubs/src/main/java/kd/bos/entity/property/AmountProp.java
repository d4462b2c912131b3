/* Stand-in for the host platform: an amount field. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private static final long serialVersionUID = 1L;
    private String controlPropName;

    /** The currency field that this amount is in (metadata "currency"). */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}

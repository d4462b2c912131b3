/* Stand-in for the host platform: delivers a closed child form's returned data to the plugin that opened it. */
package kd.bos.form.events;

public class ClosedCallBackEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private String actionId;
    private Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void setReturnData(Object returnData) {
        this.returnData = returnData;
    }
}

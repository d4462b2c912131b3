/* Stand-in for the host platform: fired on a list when a bill form opened from it closes. */
package kd.bos.list.events;

import java.util.EventObject;

public class BillClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public BillClosedCallBackEvent(Object source) {
        super(source);
    }
}

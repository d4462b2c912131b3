/*
 * What an expression or condition dialog hands back: whether the input was valid, the message
 * when it was not, and the result (an expression as JSON) when it was.
 */
package kd.fi.ai;

import java.io.Serializable;

public class VchReturnData implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean status;
    private String message;
    private String dataStr;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDataStr() {
        return dataStr;
    }

    public void setDataStr(String dataStr) {
        this.dataStr = dataStr;
    }
}

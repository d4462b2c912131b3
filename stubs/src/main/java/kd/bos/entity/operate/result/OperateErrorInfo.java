/* Stand-in for the host platform: one error message of an operation. */
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}

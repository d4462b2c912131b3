/*
 * The result of a ledger service call: whether it succeeded, its message and how many rows it
 * handled.
 */
package kd.fi.vla.fah.services.common;

import java.io.Serializable;

public class FahVLAServiceResultImpl implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success;
    private String message;
    private int count;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "{success=" + success + ", count=" + count + (message == null ? "" : ", message=" + message) + "}";
    }

}

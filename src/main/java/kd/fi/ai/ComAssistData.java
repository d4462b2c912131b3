/*
 * One common assist value of a voucher entry: the entry field it fills ("comassist1",
 * "comassist2") and the id of the value.
 */
package kd.fi.ai;

import java.io.Serializable;

public class ComAssistData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private Object result;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}

/* Stand-in for the host platform: the result of an accounting hub service call: status and message. */
package kd.bos.ext.fi.ai.v2.fah.service.common;

import java.io.Serializable;

import kd.bos.ext.fi.ai.v2.fah.service.enums.FahServiceResultStatusEnum;

public class FahBaseServiceResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public FahServiceResultStatusEnum resultStatus = FahServiceResultStatusEnum.Success;
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

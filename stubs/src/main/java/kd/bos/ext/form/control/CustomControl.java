/* Stand-in for the host platform: a custom (front-end) control; the data set on it is what the client receives, recorded as an action. */
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("setData", getKey() + ": "
                    + JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    public Object getData() {
        return data;
    }
}

/* Stand-in for the host platform: the delete-entry-row operation; plugins may leave values in its parameter map for after the operation. */
package kd.bos.form.operate.formop;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    private final Map<String, Object> parameter = new HashMap<>();

    public Map<String, Object> getParameter() {
        return parameter;
    }
}

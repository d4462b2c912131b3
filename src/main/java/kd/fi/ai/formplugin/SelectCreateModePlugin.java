/*
 * Closes a dialog for choosing the creation mode by sending the caller's context back to the
 * parent page, together with the option picked in the radio group. The parent receives a JSON
 * object of strings only when the OK button is clicked.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class SelectCreateModePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            String pageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
            String operatorName = (String) this.getView().getFormShowParameter().getCustomParam("operatorName");
            String operateKey = (String) this.getView().getFormShowParameter().getCustomParam("operateKey");
            String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
            // The chosen mode is read from the radio group field and sent as create_mode. The
            // entityId parameter is returned under the same key.
            String createMode = (String) this.getModel().getValue("radiogroupfield");
            Map<String, String> map = new HashMap<>();
            map.put("pageId", pageId);
            map.put("operateKey", operateKey);
            map.put("operatorName", operatorName);
            map.put("create_mode", createMode);
            map.put("entityId", entityName);
            // createXlaMode为1时补充eventGenOpr参数
            String createXlaMode = FahOptimizeControlPanel.getCreateXlaMode();
            // The eventGenOpr entry is added only when the control panel reports mode "1". Any
            // other value, including null, leaves it out.
            if ("1".equals(createXlaMode)) {
                map.put("eventGenOpr", FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL.getCode());
            }
            this.getView().returnDataToParent(FahSerializeHelper.toJsonString(map));
            this.getView().close();
        }
    }
}

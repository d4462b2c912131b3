/*
 * A value-setting form that can also live inside the tabbed value dialog (fah_dyn_getvaluen4)
 * as one tab's content. initView hides the form's own OK/cancel panel when the opener asks for it
 * (dyn_param_hide_button) and, when embedded, records the form's page id in the opener's page
 * cache under child_page_id, so the dialog can reach it. The dialog then checks the setting with
 * checkSetting (a message, or null when it may be accepted) and accepts it with click_OK, which
 * clicks the form's OK button.
 */
package kd.fi.v2.fah.dyn.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public interface IFahDynSetting {

    /** A message telling what is missing in the setting, or null when it may be accepted. */
    String checkSetting();

    default void initView(IFormView view, String operatePanelKey) {
        Object hideButton = view.getFormShowParameter().getCustomParam("dyn_param_hide_button");
        if ("true".equals(String.valueOf(hideButton))) {
            view.setVisible(Boolean.FALSE, operatePanelKey);
        }
        Object inContainer = view.getFormShowParameter().getCustomParam("isInContainer");
        IFormView parent = view.getParentView();
        if (Boolean.TRUE.equals(inContainer) && parent != null) {
            parent.getPageCache().put("child_page_id", view.getPageId());
        }
    }

    /** Accepts the setting as if the user clicked the form's OK button. */
    default void click_OK(EventObject evt) {
        if (this instanceof ClickListener) {
            ((ClickListener) this).click(evt);
        }
    }
}

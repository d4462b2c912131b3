/*
 * A setting dialog that can also be shown inside a dynamic setting panel of the accounting hub.
 * Opened that way (custom parameter "isdynsetting" true), the panel supplies the buttons, so
 * initView hides the dialog's own button panel; checkSetting tells the panel what is still wrong
 * with the setting, or null when it is complete.
 */
package kd.fi.v2.fah.dyn.plugin;

import kd.bos.form.IFormView;

public interface IFahDynSetting {
    String CUSTPARAM_DYN_SETTING = "isdynsetting";

    default void initView(IFormView view, String buttonPanelKey) {
        if (Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam(CUSTPARAM_DYN_SETTING))) {
            view.setVisible(Boolean.FALSE, buttonPanelKey);
        }
    }

    String checkSetting();
}

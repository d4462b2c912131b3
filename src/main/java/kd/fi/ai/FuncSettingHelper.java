/*
 * Opens the function-setting dialog of the formula editors: it lists the functions given as XML,
 * lets the user fill a function's arguments from the field tree given as JSON, and returns the
 * function text through the close callback.
 */
package kd.fi.ai;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
    public static final String FORM_ID = "ai_funcsetting";

    private FuncSettingHelper() {
    }

    public static void show(String functionsXml, String entityKey, String fieldTreeJson, Object selectedFunction,
                            IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("functions", functionsXml);
        p.setCustomParam("entitykey", entityKey);
        p.setCustomParam("treenodes", fieldTreeJson);
        if (selectedFunction != null) {
            p.setCustomParam("function", selectedFunction);
        }
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
    }
}

/*
 * Opens the function-setting dialog of the formula editors: the user picks a function and fills
 * its arguments from the field tree; the dialog returns the function text to the given callback.
 */
package kd.fi.ai;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FuncSettingHelper {
    public static final String FORM_FUNCSETTING = "ai_funcsetting";

    /**
     * @param funcsXML     the functions offered, as FunctionTypes XML
     * @param entityNumber the source entity whose fields fill the arguments
     * @param treeNodes    the source's field tree as JSON
     * @param selectedFunc the function to start from, or null for none
     */
    public static void show(String funcsXML, String entityNumber, String treeNodes, String selectedFunc, IFormView view,
                            CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_FUNCSETTING);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("functiontypes", funcsXML);
        parameter.setCustomParam("entitynumber", entityNumber);
        parameter.setCustomParam("treenodes", treeNodes);
        if (selectedFunc != null) {
            parameter.setCustomParam("function", selectedFunc);
        }
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}

/*
 * Opens the editor that links the mapping types selected in a list to voucher templates. The
 * editor gets the mapping entity and the selected ids; with nothing selected the user is told to
 * select rows first.
 */
package kd.fi.ai.formplugin.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;

public class TemplateConnectUtil {
    public static final String FORM_TEMPLATE_CONNECT = "ai_templateconnect";

    public void showTemplateConnectEditView(IFormView view, IDataModel model) {
        ListSelectedRowCollection selected = ((IListView) view).getSelectedRows();
        if (selected.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择需要配置模板关联的数据。", "TemplateConnectUtil_0", "fi-ai-formplugin"));
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            ids.add(row.getPrimaryKeyValue());
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_TEMPLATE_CONNECT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entitynumber", model.getDataEntityType().getName());
        parameter.setCustomParam("ids", ids);
        view.showForm(parameter);
    }
}

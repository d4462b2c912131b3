/*
 * Shows common dimensions for the user to pick and returns their numbers to the calling form.
 * Before binding, it builds the list from the JSON custom parameter ASSISTANT_ITEMS. When that is
 * blank or empty, it falls back to the dimensions looked up for the "accounttable" id. Items whose
 * id appears in the "hasselectvalue" JSON list are left out, and every other item becomes one
 * entry row. Clicking OK collects the "number" of each selected row and closes the dialog.
 */
package kd.fi.vla.formplugin.balance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.CommonAssistItem;
import kd.fi.ai.util.AiCommonFieldUtils;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 描述:公共维度选择器表单插件<br>
 */
public class FahCommonSelectEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok is registered, so click handles that one button.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key_cl = ((Control) evt.getSource()).getKey();
        if (key_cl.equalsIgnoreCase("btn_ok")) {
            EntryGrid entryentity = getView().getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // With no row selected, an error is shown and the dialog stays open.
            if (selectRows.length <= 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择公共维度。",
                        "FahCommonSelectEdit_1", "fi-ai-formplugin"));
                return;
            }
            // Numbers are returned in the order of getSelectRows, one per selected row.
            List<String> result = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                String number = (String) getModel().getValue("number", selectRow);
                result.add(number);
            }
            getView().returnDataToParent(result);
            getView().close();
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rows are created before binding so the grid shows them on first display.
        loadData();
    }

    public void loadData() {
        Object accounttable = getView().getFormShowParameter().getCustomParam("accounttable");
        Object hasSelectValue = getView().getFormShowParameter().getCustomParam("hasselectvalue");
        String assistantItemsStr = (String) getView().getFormShowParameter().getCustomParam("ASSISTANT_ITEMS");
        // With neither source given, an error is shown and no rows are created.
        if (StringUtils.isBlank(assistantItemsStr) && accounttable == null) {
            getView().showErrorNotification(ResManager.loadKDString("当前科目表未查询到符合的公共维度。",
                    "FahCommonSelectEdit_0", "fi-ai-formplugin"));
            return;
        }
        List<CommonAssistItem> comAssist = null;
        if (StringUtils.isNotBlank(assistantItemsStr)) {
            comAssist = FahSerializeHelper.fromJsonArrayString(assistantItemsStr, CommonAssistItem.class);
        }
        if (null == comAssist || comAssist.isEmpty()) {
            // Falls back to the account table only when the JSON parameter gave no items.
            if (accounttable != null) {
                comAssist = AiCommonFieldUtils.getComAssist(ObjectConverterFactory.getLong(accounttable));
            }
        }
        if (null == comAssist || comAssist.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("当前科目表未查询到符合的公共维度。",
                    "FahCommonSelectEdit_0", "fi-ai-formplugin"));
            return;
        }

        // 过滤已经选中的
        List<Object> selectDatas = new ArrayList<>();
        // An item is skipped only when the deserialized list contains an element equal to its id
        // under equals.
        if (StringUtils.isNotBlank(hasSelectValue)) {
            selectDatas = SerializationUtils.fromJsonString(hasSelectValue.toString(), List.class);
        }
        for (CommonAssistItem commonAssistItem : comAssist) {
            if (selectDatas.contains(commonAssistItem.getId())) {
                continue;
            }
            // Each remaining item gets its own new row, and all values below are set on that row's
            // index.
            int currRowIndex = getModel().createNewEntryRow("entryentity");
            getModel().setValue("number", commonAssistItem.getComassistnumber(), currRowIndex);
            getModel().setValue("name", commonAssistItem.getComassistname(), currRowIndex);
            getModel().setValue("type", commonAssistItem.getValuesourcetype(), currRowIndex);
            // Only a source type of exactly "1", ignoring case, fills "valuesource"; any other
            // value fills "assistantvaluesource".
            if (commonAssistItem.getValuesourcetype().equalsIgnoreCase("1")) {// 基础资料
                getModel().setValue("valuesource", commonAssistItem.getValuesource(), currRowIndex);
            } else {// 辅助资料
                getModel().setValue("assistantvaluesource", commonAssistItem.getValuesource(),
                        currRowIndex);
            }
            getModel().setValue("isbalance", commonAssistItem.isIsbalance(), currRowIndex);
            getModel().setValue("isrequire", commonAssistItem.isIsrequire(), currRowIndex);
            getModel().setValue("accheck", commonAssistItem.isAccheck(), currRowIndex);
        }
    }
}

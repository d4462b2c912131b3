/*
 * Edits a list of rows, each relating an amount entry to another entry of a bill type, with a
 * query type and a relation condition per row. Parameters from the opening form are copied into
 * header fields, and initConfigPage reads them back to fill a tip label, the two entry drop-downs
 * and the rows parsed from the relations JSON. Clicking OK validates the rows and may ask for
 * confirmation when some listed entries are unused; it then sends the rows back to the caller as
 * JSON and closes. Clicking the description cell opens a modal condition form whose result is
 * written into the focused row, and field-change handlers keep query type, relation and
 * description consistent.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.dto.vchtemplate.RelateDTO;
import kd.fi.ai.dto.vchtemplate.RelationsDTO;
import kd.fi.ai.util.VchTemplateEntryRelationUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <code>VchTemplateEntryRelationEdit</code>
 * 分录关联编辑器
 *
 */
public class VchTemplateEntryRelationEdit extends AbstractFormPlugin implements IConfirmCallBack {

    private static final Log logger = LogFactory.getLog(VchTemplateEntryRelationEdit.class);

    /**
     * Callback id shared by the confirm dialog raised in validateConfigRows and the branch in
     * confirmCallBack that goes on to return the data.
     */
    public static final String Key_confirm = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // btnok drives validation and return, and relationdesc opens the condition form; toolbar
        // item clicks reach itemClick, which only defers to the parent.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok", "relationdesc");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The four custom parameters are read as strings; a missing one is null, which the later
        // emptiness checks treat as nothing configured.
        String billType = (String) this.getView().getFormShowParameter().getCustomParam("billtype");
        String amtEntryNum = (String) this.getView().getFormShowParameter().getCustomParam("amtentrynum");
        String relateEntries = (String) this.getView().getFormShowParameter().getCustomParam("relateentries");
        String entryRelations = (String) this.getView().getFormShowParameter().getCustomParam("entryrelations");

        // Values are stored in the model before initConfigPage because that method reads them from
        // the model, not from the show parameters, so it can also be rerun when entryrelations
        // changes.
        this.getModel().setValue("billtype", billType);
        this.getModel().setValue("amtentrynum", amtEntryNum);
        this.getModel().setValue("relateentries", relateEntries);
        this.getModel().setValue("entryrelations", entryRelations);

        //初始化页面
        this.initConfigPage();

    }

    /**
     * 初始化配置页面
     */
    private void initConfigPage() {
        String billType = (String) this.getModel().getValue("billtype");
        String amtEntryNum = (String) this.getModel().getValue("amtentrynum");
        String relateEntries = (String) this.getModel().getValue("relateentries");
        String entryRelations = (String) this.getModel().getValue("entryrelations");

        //构建label标签值
        String tips = VchTemplateEntryRelationUtils.buildEntriesTips(billType, amtEntryNum, relateEntries);

        Label lblTip = this.getControl("labelap");
        lblTip.setText(tips);

        //已配置的分录编号集合
        Set<String> relateEntrySet = new HashSet<>(4);
        // relateEntries is semicolon-separated, so "e1;e2" gives the set {e1, e2}, which is used
        // to narrow the related-entry choices.
        if (StringUtils.isNotEmpty(relateEntries)) {
            String[] entries = relateEntries.split(";");
            relateEntrySet.addAll(Arrays.asList(entries));
        }

        //构建分录ComboItem
        List<ComboItem> entryComboItemList = VchTemplateEntryRelationUtils.buildEntryComboItemList(billType);

        ComboEdit amtEntryComboEdit = this.getControl("amtentry");
        ComboEdit relateEntryComboEdit = this.getControl("relateentry");

        // The amount entry drop-down always offers every entry of the bill type; the related entry
        // drop-down is narrowed only when an amount entry number is known.
        amtEntryComboEdit.setComboItems(entryComboItemList);

        if (StringUtils.isEmpty(amtEntryNum)) {
            relateEntryComboEdit.setComboItems(entryComboItemList);
        }

        else {
            List<ComboItem> relateEntryComboItemList = VchTemplateEntryRelationUtils
                .buildRelateEntryComboItemList(billType, amtEntryNum, relateEntrySet, entryComboItemList);

            relateEntryComboEdit.setComboItems(relateEntryComboItemList);
        }

        //移除单据上现有的分录行
        this.getModel().deleteEntryData("entry");

        if (StringUtils.isNotEmpty(entryRelations)) {
            // entryrelations is RelationsDTO JSON; each RelateDTO becomes one row, created in one
            // batch and then filled by index 0..n-1 in list order.
            RelationsDTO relationsDTO = JSON.parseObject(entryRelations, RelationsDTO.class);

            if (CollectionUtils.isNotEmpty(relationsDTO.getRelateDTOList())) {
                int rowIndex = 0;

                this.getModel().batchCreateNewEntryRow("entry", relationsDTO.getRelateDTOList().size());

                for (RelateDTO relateDTO : relationsDTO.getRelateDTOList()) {
                    String amtEntry = relateDTO.getAmtEntry();
                    String relateEntry = relateDTO.getRelateEntry();
                    String queryType = relateDTO.getQueryType();
                    String relation = relateDTO.getRelation();

                    // relateentry is set before querytype and relation because a relateentry
                    // change blanks those fields in propertyChanged; the later assignments put the
                    // stored values back.
                    this.getModel().setValue("amtentry", amtEntry, rowIndex);
                    this.getModel().setValue("relateentry", relateEntry, rowIndex);
                    this.getModel().setValue("querytype", queryType, rowIndex);
                    this.getModel().setValue("relation", relation, rowIndex);

                    // The description is not part of RelateDTO; it is derived from the bill type
                    // and relation each time rows are loaded.
                    String relationDesc = VchTemplateEntryRelationUtils.buildRelationDesc(billType, relation);
                    this.getModel().setValue("relationdesc", relationDesc, rowIndex);

                    rowIndex++;
                }

            }

        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {

            case "btnok":
                // returnData runs here only when validation passes without a prompt; if a
                // confirmation is shown, returning is left to confirmCallBack.
                if (this.validateConfigRows()) {
                    this.returnData();
                }
                break;

            case "relationdesc":
                this.showRelationConfigForm();
                break;
        }

    }

    /**
     * 验证配置行，返回是否通过验证
     *
     * @return 是否通过验证
     */
    private boolean validateConfigRows() {
        // Messages are gathered for all rows and thrown together, so the user sees every
        // incomplete row and not just the first.
        StringBuilder errMsg = new StringBuilder();

        // Every amount entry and related entry used by any row goes into this set, so an entry
        // counts as configured in whichever column it appears.
        Set<String> configedRelateEntrySet = new HashSet<>(4);

        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (DynamicObject row : entry) {
            int seq = row.getInt("seq");

            List<String> rowMsgList = new ArrayList<>(2);

            String amtEntry = row.getString("amtentry");
            if (StringUtils.isEmpty(amtEntry)) {
                rowMsgList.add(ResManager
                    .loadKDString("金额所在分录体为空", "VchTemplateEntryRelationEdit_0", "fi-ai-formplugin"));
            } else {
                configedRelateEntrySet.add(amtEntry);
            }

            String relateEntry = row.getString("relateentry");
            if (StringUtils.isEmpty(relateEntry)) {
                rowMsgList.add(
                    ResManager.loadKDString("关联分录体为空", "VchTemplateEntryRelationEdit_1", "fi-ai-formplugin"));
            } else {
                configedRelateEntrySet.add(relateEntry);
            }

            String queryType = row.getString("querytype");
            if (StringUtils.isEmpty(queryType)) {
                rowMsgList.add(ResManager.loadKDString("取值方式为空", "VchTemplateEntryRelationEdit_2", "fi-ai-formplugin"));
            }

            // A relation condition is required only for the match query type; rows with other
            // query types may leave relation empty.
            if ("match".equals(queryType)) {
                String relation = row.getString("relation");
                if (StringUtils.isEmpty(relation)) {
                    rowMsgList
                        .add(ResManager.loadKDString("关联条件配置为空", "VchTemplateEntryRelationEdit_3", "fi-ai-formplugin"));
                }
            }

            if (rowMsgList.size() > 0) {
                // Row problems are joined with commas and rows with semicolons; with the default
                // text, row 2 missing both entries gives "第2行：金额所在分录体为空,关联分录体为空;".
                String rowMsg =
                    String.format(ResManager.loadKDString("第%1$d行：%2$s", "VchTemplateEntryRelationEdit_6", "fi-ai-formplugin"),
                        seq,
                        String.join(",", rowMsgList));

                errMsg.append(rowMsg).append(";");
            }

        }

        // Throwing aborts the click handler, so neither the unused-entry check nor returnData runs
        // while any row is incomplete.
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }

        //检查已配置的分录
        String relateEntries = (String) this.getModel().getValue("relateentries");
        if (StringUtils.isNotEmpty(relateEntries)) {
            List<String> relateEntryList = Arrays.asList(relateEntries.split(";"));
            Set<String> relateEntrySet = new HashSet<>(relateEntryList);

            // What remains are listed entries that no row mentions; "a;b;c" with rows using a and
            // b leaves {c}, which raises the confirmation.
            relateEntrySet.removeAll(configedRelateEntrySet);

            if (CollectionUtils.isNotEmpty(relateEntrySet)) {
                String billType = (String) this.getModel().getValue("billtype");
                String amtEntry = (String) this.getModel().getValue("amtentrynum");

                String confirmMsg = VchTemplateEntryRelationUtils.buildConfirmMsg(billType, amtEntry, relateEntrySet);

                this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(Key_confirm, this));

                // Returning false stops the click path, and the confirm dialog's callback then
                // decides whether the data is returned.
                return false;
            }

        }

        return true;
    }

    /**
     * 返回编辑的分录行信息
     */
    private void returnData() {
        // One RelateDTO is built per grid row in display order; validation has already run on
        // either path that reaches here.
        List<RelateDTO> relateDTOList = new ArrayList<>(4);

        DynamicObjectCollection entry = this.getModel().getEntryEntity("entry");
        for (DynamicObject row : entry) {
            RelateDTO relateDTO = new RelateDTO();
            relateDTO.setAmtEntry(row.getString("amtentry"));
            relateDTO.setRelateEntry(row.getString("relateentry"));
            relateDTO.setQueryType(row.getString("querytype"));
            relateDTO.setRelation(row.getString("relation"));

            relateDTOList.add(relateDTO);
        }

        // The header values go back unchanged, so the caller receives the bill type, amount entry
        // and entry list together with the edited rows.
        RelationsDTO relationsDTO = new RelationsDTO();
        relationsDTO.setBillType((String) this.getModel().getValue("billtype"));
        relationsDTO.setAmtEntry((String) this.getModel().getValue("amtentrynum"));
        relationsDTO.setRelateEntries((String) this.getModel().getValue("relateentries"));
        relationsDTO.setRelateDTOList(relateDTOList);

        //返回值
        this.getView().returnDataToParent(JSON.toJSONString(relationsDTO));

        //关闭页面
        this.getView().close();

    }

    /**
     * 展示关联条件配置页面
     */
    public void showRelationConfigForm() {
        // Reading an entry field without a row index takes the focused row, so the condition form
        // works on the row whose cell was clicked.
        String queryType = (String) this.getModel().getValue("querytype");
        if (!"match".equals(queryType)) {
            throw new KDBizException(
                ResManager.loadKDString("请先选择取值方式。", "VchTemplateEntryRelationEdit_7", "fi-ai-formplugin"));
        }

        FormShowParameter showParameter = new FormShowParameter();

        // The form opens modally and receives the bill type (as both entitynumber and billtype),
        // the row's two entries and its current relation, so an existing condition can be edited.
        showParameter.setFormId("ai_vchtemp_ercfg");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        String billType = (String) this.getModel().getValue("billtype");
        String amtEntry = (String) this.getModel().getValue("amtentry");
        String relateEntry = (String) this.getModel().getValue("relateentry");

        showParameter.setCustomParam("entitynumber", billType);
        showParameter.setCustomParam("billtype", billType);
        showParameter.setCustomParam("amtentry", amtEntry);
        showParameter.setCustomParam("relateentry", relateEntry);

        String relation = (String) this.getModel().getValue("relation");
        showParameter.setCustomParam("relation", relation);

        // The action id "relationdesc" routes the form's return value to the matching branch of
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "relationdesc");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId) {

            case "relationdesc":

                // A null return, for example when the form is closed without returning, leaves the
                // row untouched.
                if (closedCallBackEvent.getReturnData() != null) {
                    String billType = (String) this.getModel().getValue("billtype");
                    String returnStr = (String) closedCallBackEvent.getReturnData();
                    String relationDesc = VchTemplateEntryRelationUtils.buildRelationDesc(billType, returnStr);

                    // The returned string becomes the row's relation, and its description is
                    // derived from it; both are written to the focused row.
                    this.getModel().setValue("relation", returnStr);
                    this.getModel().setValue("relationdesc", relationDesc);

                }

                break;

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();

        switch (callBackId) {

            case Key_confirm:

                // Only a Yes result returns the data; any other result keeps the form open for
                // further editing.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.returnData();
                }

                break;

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void beforeAddRow(BeforeAddRowEventArgs e) {
        super.beforeAddRow(e);

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // Every row the add produced defaults its amount entry to the header amount entry number.
        String amtEntry = (String) this.getModel().getValue("amtentrynum");
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity row : rowDataEntities) {
            int rowIndex = row.getRowIndex();
            // 默认按金额所在分录填充
            this.getModel().setValue("amtentry", amtEntry, rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change in the set is read, and it supplies the row index and new value
        // used below.
        ChangeData data = e.getChangeSet()[0];

        String propName = e.getProperty().getName();
        int currentRow = data.getRowIndex();
        Object newValue = data.getNewValue();

        switch (propName) {

            case "relateentry":
                //切换关联分录后需要重新录入关联条件
                this.getModel().setValue("querytype", "", currentRow);
                this.getModel().setValue("relation", "", currentRow);
                this.getModel().setValue("relationdesc", "", currentRow);
                break;

            case "querytype":

                // match enables the description cell; any other value clears the row's relation
                // and description, and only selectone also disables the cell.
                if ("match".equals(newValue)) {
                    this.getView().setEnable(true, currentRow, "relationdesc");
                }

                //取匹配值时，切换其它选项，需要清除已配置的关联条件
                else {
                    this.getModel().setValue("relation", "", currentRow);
                    this.getModel().setValue("relationdesc", "", currentRow);

                    if ("selectone".equals(newValue)) {
                        this.getView().setEnable(false, currentRow, "relationdesc");
                    }

                }
                break;

            case "relationdesc":
                //如果清空配置的关联条件说明，则须将relation也清空
                if (StringUtils.isEmpty(newValue)) {
                    this.getModel().setValue("relation", "", currentRow);
                }

                break;

            case "entryrelations":
                //传递过来的分录关联数据发生变化，需要重新加载配置页面
                this.initConfigPage();

                break;

        }

    }
}

/*
 * Applies the results of closed dialogs to an accounting rule form and runs its toolbar actions on
 * rule entry rows and business dimension rows. The dialog results handled are voucher type,
 * account purposes added or copied, and event rules edited or added. Most actions follow one
 * pattern: check the selected row or focused cell, flush the page into the rule DTO from
 * getAcctRuleDto, delegate the change to FahAcctRuleUniversalUtil, then write the DTO back with
 * cacheAcctRuleDto. The page cache key "currentAcctPurpose" carries the source purpose id for
 * copying. Delete and fill-by-row only ask for confirmation; the work runs when the answer comes
 * back under the keys "delentry" and "fillbyrow".
 */
package kd.fi.v2.fah.formplugin.eventcenter;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleDetailInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleInfo;
import kd.fi.v2.fah.dto.acctruleuniversal.FahAcctRuleUniversalDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahRuleBatchFillFieldEnum;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalDataUtil;
import kd.fi.v2.fah.formplugin.utils.FahAcctRuleUniversalUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * Form plugin that also listens for tree node clicks, entry row clicks, F7 selection and quick add
 * on the rule form.
 */
public class FahAcctRuleUniversalPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener {
  protected void closedCallBack_setVchType(DynamicExtractFieldValueSetData data, Long branchId) {
    IDataModel model = getView().getModel();
    // Read before the setValue calls below replace it, so cacheData receives the previous voucher
    // type id.
    Long oldId = model.getDataEntity().getLong("vouchertypeid");
    String voucherTypeDesc = getDisplayMsg(data);
    // With no returned data nothing is cached, but both voucher type fields are still overwritten.
    if (data != null) {
      cacheData(data, oldId);
    }
    model.setValue("vouchertype", voucherTypeDesc);
    model.setValue("vouchertypeid", branchId);
  }

  /**
   * Creates one accountpurpose_entry row per selected row and stores that row's primary key in it;
   * index keeps the first new row, e.g. 2 existing rows and 3 picks give new rows 2, 3 and 4 with
   * index 2.
   */
  protected void closedCallBack_addNewAcctPurpose(Object returnData) {
    // A result that is not a non-empty selection collection, such as a cancelled dialog, leaves
    // the form unchanged.
    if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
      return;
    }
    IDataModel model = this.getView().getModel();
    int index = -1;
    for (ListSelectedRow selectedRow : ((ListSelectedRowCollection) returnData)) {
      int newEntryRow = model.createNewEntryRow("accountpurpose_entry");
      if (index == -1) {
        index = newEntryRow;
      }
      model.setValue("accountpurpose", selectedRow.getPrimaryKeyValue(), newEntryRow);
    }
    // Select the first inserted row.
    EntryGrid entryGrid = (EntryGrid) this.getControl("accountpurpose_entry");
    entryGrid.selectRows(index);
    // Trigger the row click for the first inserted row.
    this.entryRowClick(new RowClickEvent(this.getControl("accountpurpose_entry"), index));
  }

  protected void closedCallBack_copyAcctPurpose(Object returnData, FahAcctRuleUniversalDTO acctRuleDto) {
    if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
      return;
    }
    IDataModel model = this.getView().getModel();
    String currentEvtNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(this.getView());
    String sourceAcctPurposeIdStr = (String) getPageCache().get("currentAcctPurpose");
    // An empty cached value gives a null id, and the source detail is then looked up with a null
    // key.
    Long sourceAcctPurposeId = StringUtils.isEmpty(sourceAcctPurposeIdStr)? null: Long.valueOf(sourceAcctPurposeIdStr);
    FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(currentEvtNodeId);
    if (acctRuleInfo == null) {
      return;
    }
    // Save the current page before copying.
    this.cacheCurrentPage(acctRuleDto, currentEvtNodeId, sourceAcctPurposeIdStr);

    Map<Long, FahAcctRuleDetailInfo> acctRuleDetailInfos = acctRuleInfo.getAcctRuleDetailInfos();
    FahAcctRuleDetailInfo sourceDetailInfo = acctRuleDetailInfos.get(sourceAcctPurposeId);
    if (sourceDetailInfo == null) {
      this.getView().showTipNotification(ResManager.loadKDString("未找到源核算目的的核算信息，无法复制。",
              "FahAcctRuleUniversalPlugin_31", "fi-ai-formplugin", new Object[0]));
      return;
    }
    int index = -1;
    Map<Long, DynamicExtractFieldValueSetData> dynFieldData = acctRuleDto.getDynFieldData();
    Long acctRuleId = acctRuleInfo.getAcctRuleId();
    for (ListSelectedRow selectedRow : ((ListSelectedRowCollection) returnData)) {
      // Converted to Long because the detail map is keyed by Long purpose ids.
      Long targetAcctPurposeId = ObjectConverterFactory.getLong(selectedRow.getPrimaryKeyValue());
      int newEntryRow = model.createNewEntryRow("accountpurpose_entry");
      if (index == -1) {
        index = newEntryRow;
      }
      model.setValue("accountpurpose", targetAcctPurposeId, newEntryRow);
      // Entry row created.
      FahAcctRuleDetailInfo newDetailInfo = sourceDetailInfo.copy(dynFieldData, acctRuleId);
      newDetailInfo.setAcctPurposeId(targetAcctPurposeId);
      // Register the copied detail for the target purpose.
      acctRuleDetailInfos.put(targetAcctPurposeId, newDetailInfo);
    }
    // The detail map belongs to acctRuleDto and was changed in place, so caching the DTO once
    // after the loop stores all copies.
    this.cacheAcctRuleDto(acctRuleDto);
    // Clears the source marker after copying; a later copy without a new marker reads an empty
    // value.
    getPageCache().remove("currentAcctPurpose");
    // Select the first inserted row.
    if (index != -1) {
      EntryGrid entryGrid = (EntryGrid) this.getControl("accountpurpose_entry");
      entryGrid.selectRows(index);
      // Trigger the row click for the first inserted row.
      this.entryRowClick(new RowClickEvent(this.getControl("accountpurpose_entry"), index));
    }
  }

  /**
   * Rebuilds the rule from the dialog's JSON, but takes the enable flag from the stored rule info
   * with the same id, so editing keeps the rule's current enabled state.
   */
  protected void closedCallBack_editRule(Object returnData) {
    // A non-string or blank result means the dialog returned nothing to apply.
    if (!(returnData instanceof String) || !StringUtils.isNotBlank(returnData)) {
      return;
    }
    FahEvtRuleDynDTO ruleDynDTO = (FahEvtRuleDynDTO) FahSerializeHelper.fromJsonString((String) returnData, FahEvtRuleDynDTO.class);
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    FahAcctRuleInfo acctRuleInfo = acctRuleDto.getAcctRuleInfo(String.valueOf(ruleDynDTO.getId()));
    ruleDynDTO.setEnable(acctRuleInfo.isEvtEnable());
    FahAcctRuleUniversalUtil.editEvtRuleNode(this, Collections.singletonList(ruleDynDTO));
  }

  protected void closedCallBack_addNewRule(Object returnData) {
    if (!(returnData instanceof String) || !StringUtils.isNotBlank(returnData)) {
      return;
    }
    FahEvtRuleDynDTO ruleDynDTO = (FahEvtRuleDynDTO) FahSerializeHelper.fromJsonString((String) returnData, FahEvtRuleDynDTO.class);
    ruleDynDTO.setEnable(true);// New rules are enabled by default.
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    String newEvtRuleId = String.valueOf(ruleDynDTO.getId());
    // Reuses stored rule info for this id if it exists, otherwise starts a fresh FahAcctRuleInfo.
    FahAcctRuleInfo acctRuleInfo = Optional.of(acctRuleDto).map(d -> d.getAcctRuleInfo(newEvtRuleId))
            .orElseGet(FahAcctRuleInfo::new);
    acctRuleInfo.setEvtRuleId(ruleDynDTO.getId());
    acctRuleInfo.setEvtEnable(true);
    // Keyed by the string form of the id, the same key form getAcctRuleInfo is called with.
    acctRuleDto.getEvtRuleInfos().put(newEvtRuleId, acctRuleInfo);
    // The DTO holding the new rule is cached before the tree node is added.
    this.cacheAcctRuleDto(acctRuleDto);

    FahAcctRuleUniversalUtil.addEvtRuleNode(this, Collections.singletonList(ruleDynDTO));
  }

  private void itemClickDelRuleEntry() {
    // Refuses when exactly one row is left, so the user cannot remove the last rule entry row this
    // way.
    if (this.getModel().getEntryEntity("entryentity").size() == 1) {
      this.getView().showTipNotification(ResManager.loadKDString("不允许删除所有分录行。", "FahAcctRuleEdit_23", "fi-ai-formplugin", new Object[0]));
      return;
    }
    // Only asks for confirmation; the rows are deleted when the OK answer comes back under
    // "delentry". The message warns that data of other account purposes is deleted too.
    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delentry", this);
    this.getView().showConfirm(ResManager.loadKDString("删除后其他核算目的的信息将同步删除，请确认是否删除？",
            "FahAcctRuleUniversalPlugin_0", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
            confirmCallBackListener);
  }

  /**
   * Copies the selected rule entry row.
   */
  private void itemClickCopyRuleEntryRow() {
    int entryCurrentRow = FahFormUtils.getEntryCurrentRow(this.getModel(), "entryentity");
    // A current row of -1 means no row is selected.
    if (entryCurrentRow == -1 || FahFormUtils.getEntryRowCount(this.getModel(), "entryentity") == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择整行复制的来源分录行。", "FahAcctRuleUniversalPlugin_28", "fi-ai-formplugin", new Object[0]));
      return;
    }
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    // The modified data on the current page needs to be saved to the dto first.
    String currentEvtNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(this.getView());
    // Flushes page edits into the DTO first, so copyEntryRow works from current values and not
    // stale cached ones.
    this.updateCurrentPageDataToDto(acctRuleDto, currentEvtNodeId);
    // copyEntryRow changes acctRuleDto, which is then cached.
    FahAcctRuleUniversalUtil.copyEntryRow(this, acctRuleDto, entryCurrentRow);
    this.cacheAcctRuleDto(acctRuleDto);
  }

  /**
   * Batch Fill Rule Line.
   */
  private void itemClickBatchFillRuleEntry() {
    int entryCurrentRow = FahFormUtils.getEntryCurrentRow(this.getModel(), "entryentity");
    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
    // The focused cell is taken as the source field for the fill.
    String selKey = entryGrid.getEntryState().getFocusField();
    if (entryCurrentRow == -1 || StringUtils.isEmpty(selKey)) {
      this.getView().showTipNotification(
              ResManager.loadKDString("请选择批量填充的来源字段。", "FahAcctRuleUniversalPlugin_14", "fi-ai-formplugin", new Object[0]));
      return;
    }
    // Restrict the scope of some fields.
    if (!FahRuleBatchFillFieldEnum.isSupportBatchFill(selKey)) {
      FahRuleBatchFillFieldEnum notSupFld = FahRuleBatchFillFieldEnum.getByFieldKey(selKey);
      // Falls back to the raw field key when the enum has no entry for it.
      String fldName = (notSupFld == null) ? selKey : notSupFld.getDisplayName();
      this.getView().showTipNotification(String.format(ResManager.loadKDString("所选字段“%1$s”不支持批量填充。",
              "FahAcctRuleUniversalPlugin_15", "fi-ai-formplugin", new Object[0]), fldName));
      return;
    }
    // If the selected value of the current field is empty, batch filling is not supported.
    Object selValue = this.getModel().getValue(selKey, entryCurrentRow);
    // A blank or null source value cannot be used as the fill value.
    if (StringUtils.isEmpty(selValue)) {
      FahRuleBatchFillFieldEnum notSupFld = FahRuleBatchFillFieldEnum.getByFieldKey(selKey);
      String fldName = (notSupFld == null) ? selKey : notSupFld.getDisplayName();
      this.getView().showTipNotification(String.format(ResManager.loadKDString("所选字段“%1$s”值为空，不支持批量填充。",
              "FahAcctRuleUniversalPlugin_20", "fi-ai-formplugin", new Object[0]), fldName));
      return;
    }
    String srcBillType = this.getSrcBillType();
    // Currency fields can only be batch filled when the source is an event bill.
    if (selKey.startsWith("entry_currency") && !DataModelUtils.isEventBill(srcBillType)) {
      this.getView().showTipNotification(ResManager.loadKDString("非外部数据的标准单据所有“币种”字段不支持批量填充。",
              "FahAcctRuleUniversalPlugin_16", "fi-ai-formplugin", new Object[0]));
      return;
    }
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    // The modified data on the current page needs to be saved to the dto first.
    String currentEvtNodeId = FahAcctRuleUniversalDataUtil.getCurrentEvtNodeId(this.getView());
    // Flush before filling so rows not yet saved to the DTO are filled from their current values.
    this.updateCurrentPageDataToDto(acctRuleDto, currentEvtNodeId);
    FahAcctRuleUniversalUtil.batchFillEntry(this, acctRuleDto, entryCurrentRow, selKey);
    this.cacheAcctRuleDto(acctRuleDto);
    // The tip depends on the filled field: filling the amount updates all rows and clears
    // amount-related fields in rows with a different source; other fields only reach rows sharing
    // the amount source entry.
    if (FahRuleBatchFillFieldEnum.ENTRY_AMOUNT.getFieldKey().equals(selKey)) {
      this.getView().showTipNotification(ResManager.loadKDString("所有规则行的原币金额字段均已更新，其中来源不同的行中与原币金额相关的字段值已被清空。",
              "FahAcctRuleUniversalPlugin_27", "fi-ai-formplugin", new Object[0]));
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("已将所选内容填充至原币金额来源分录相同的规则行，来源不同的行无法填充。",
              "FahAcctRuleUniversalPlugin_17", "fi-ai-formplugin", new Object[0]));
    }
  }


  /**
   * Checks only that a row is selected; other rows are overwritten only when the Yes answer comes
   * back under "fillbyrow".
   */
  private void itemClickFillBizDimByRow() {
    int entryCurrentRow = FahFormUtils.getEntryCurrentRow(this.getModel(), "bizdimentry");
    if (entryCurrentRow == -1) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择按行填充的来源分录行。",
              "FahAcctRuleUniversalPlugin_18", "fi-ai-formplugin", new Object[0]));
      return;
    }
    this.getView().showConfirm(ResManager.loadKDString("按行填充操作将覆盖其他行中已配置的业务维度，是否继续执行该操作？",
            "FahAcctRuleUniversalPlugin_21", "fi-ai-formplugin", new Object[0]), MessageBoxOptions.YesNo,
            new ConfirmCallBackListener("fillbyrow", this));
  }

  /**
   * Fills the focused business dimension column from the current row into other rows. Checks run
   * in order: row and cell selected, column is a biz_desc_ column, row has a source entry, row has
   * a dimension group, dimension exists in the group, value is set.
   */
  private void itemClickFillBizDimByColumn() {
    int entryCurrentRow = FahFormUtils.getEntryCurrentRow(this.getModel(), "bizdimentry");
    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("bizdimentry");
    String selKey = entryGrid.getEntryState().getFocusField();
    if (entryCurrentRow == -1 || StringUtils.isEmpty(selKey)) {
      this.getView().showTipNotification(
              ResManager.loadKDString("请选择按列填充的业务维度字段。", "FahAcctRuleUniversalPlugin_19", "fi-ai-formplugin", new Object[0]));
      return;
    }
    // Only business dimension description columns can be filled by column.
    if (!selKey.startsWith("biz_desc_")) {
      FahRuleBatchFillFieldEnum fillKey = FahRuleBatchFillFieldEnum.getByFieldKey(selKey);
      String keyName = (fillKey == null) ? selKey : fillKey.getDisplayName();
      this.getView().showTipNotification(
              String.format(ResManager.loadKDString("字段“%1$s”不能按列填充。", "FahAcctRuleUniversalPlugin_29",
                      "fi-ai-formplugin", new Object[0]), keyName));
      return;
    }
    // The row must have a source entry configured.
    Object srcEntry = this.getModel().getValue("bizsrcentry", entryCurrentRow);
    if (StringUtils.isEmpty(srcEntry)) {
      this.getView().showTipNotification(
              ResManager.loadKDString("所选行未配置“金额（原币）”，不能按列填充。", "FahAcctRuleUniversalPlugin_25",
                      "fi-ai-formplugin", new Object[0]));
      return;
    }
    // The row must have a business dimension group.
    Object bidDimGrp = this.getModel().getValue("bizbizdimgrp", entryCurrentRow);
    if (bidDimGrp == null) {
      this.getView().showTipNotification(
              ResManager.loadKDString("所选行不存在业务维度组合，不能按列填充。", "FahAcctRuleUniversalPlugin_22",
                      "fi-ai-formplugin", new Object[0]));
      return;
    }
    // If this business dimension value is non-existent, it cannot be filled in by column.
    String value = (String) this.getModel().getValue(selKey, entryCurrentRow);
    // "-" marks a dimension that is not part of this row's dimension group, as the tip shown says.
    if ("-".equals(value)) {
      String bizDimGrpName = FahAcctRuleUniversalDataUtil.getBizDimGrpName(this.getModel(), entryCurrentRow);
      this.getView().showTipNotification(
              String.format(ResManager.loadKDString("所选业务维度字段在业务维度组合“%1$s”中不存在，不能按列填充。",
                      "FahAcctRuleUniversalPlugin_23", "fi-ai-formplugin", new Object[0]), bizDimGrpName));
      return;
    }
    // Empty values cannot be filled in by column.
    Long bizDimVal = FahAcctRuleUniversalDataUtil.getBizDimVal(this.getModel(), entryCurrentRow, selKey);
    // A zero id counts as empty, the same as null.
    if (bizDimVal == null || bizDimVal == 0) {
      this.getView()
              .showTipNotification(ResManager.loadKDString("所选业务维度字段值为空，不能按列填充。",
                      "FahAcctRuleUniversalPlugin_24", "fi-ai-formplugin", new Object[0]));
      return;
    }
    // Unlike the rule entry actions, the page is not flushed into the DTO before this fill.
    FahAcctRuleUniversalDTO acctRuleDto = this.getAcctRuleDto();
    FahAcctRuleUniversalUtil.fillBizDimByColumn(this, acctRuleDto, entryCurrentRow, selKey);
    this.cacheAcctRuleDto(acctRuleDto);
    this.getView().showTipNotification(
            ResManager.loadKDString("已将所选内容填充至来源单据体相同的业务维度行，来源不同的行无法填充。",
                    "FahAcctRuleUniversalPlugin_26", "fi-ai-formplugin", new Object[0]));
  }

}

/*
 * Form plugin for editing an event-center registration record that binds a source bill type to its
 * organisation, date, event-status and bill-status fields, a write-back plugin and an optional
 * custom data-source plugin. Picking a source bill type clears the dependent fields, then refills
 * their combo lists from that bill's metadata. Saving runs licence, copy-of-preset,
 * single-enabled-record and plugin-class checks. A confirm dialog and a page-cache flag link two
 * save attempts: answering Yes disables the copied record, stores the flag and re-invokes save,
 * and the second pass consumes the flag so the same dialog is not shown again.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.fi.ai.v2.fah.datasource.common.IFahCustomXLADataSource;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * The plugin registers itself as the F7 listener on the source bill type field, so beforeF7Select
 * here filters that lookup.
 */
public class FahRegBillEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
  /**
   * Callback id used to route the copy-of-preset confirm dialog result back to
   * systemConfirm(MessageBoxResult).
   */
  private static final String CP_FROM_SYSTEM_CONFIRM_CALL_BACK = "CP_FROM_SYSTEM_CONFIRM_CALL_BACK";
  private static final String CP_FROM_SYSTEM_CONFIRM_YES_CACHE_KEY =
      "CP_FROM_SYSTEM_CONFIRM_YES_CACHE_KEY";

  /**
   * Must run before the user opens the lookup, otherwise the deploy-status filter in
   * beforeF7Select is never applied.
   */
  @Override
  public void registerListener(EventObject e) {
    BasedataEdit basedataEdit = (BasedataEdit) this.getControl("srcbilltype");
    basedataEdit.addBeforeF7SelectListener(this);
  }

  /**
   * Combo lists are not stored with the record, so when a saved record opens they are rebuilt from
   * the bound source bill type before the stored selections can be shown.
   */
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
    if (srcBillType != null) {
      this.buildComboEditValue(srcBillType);
    }

    // The plugin path field is shown only while the enable flag is true; propertyChanged repeats
    // this rule when the flag is toggled.
    Object value = this.getModel().getValue("enablecustomdataplugin");
    this.getView().setVisible((Boolean) value, new String[] { "customdatapluginpath" });
  }

  /**
   * Only three properties are handled; the others fall through with no effect beyond the
   * superclass.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    String propName = e.getProperty().getName();
    if (propName.equals("srcbilltype")) {
      // Clearing first means that setting the bill type to empty leaves every dependent field and
      // list empty, and the early return below stops there.
      clearAllField();
      DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
      if (srcBillType == null) {
        return;
      }
      this.buildComboEditValue(srcBillType);
      // The write-back plugin is looked up from the new bill's number, replacing the null set by
      // clearAllField.
      this.getModel().setValue("writebackplugin", FahRegBillDao.getDapWBPlugin(srcBillType.getString("number")));
      getView().updateView("keyfieldentry");
    } else if (propName.equals("srcbillstatusfield")) {
      DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
      if (srcBillType == null) {
        return;
      }
      List<ComboItem> comboItems = this.buildSrcBillStatus(srcBillType.getString("number"),
          (String) this.getModel().getValue("srcbillstatusfield"));
      ((ComboEdit) this.getControl("srcbillstatusval")).setComboItems(comboItems);
      this.getModel().setValue("srcbillstatusval", null);
      getView().updateView("keyfieldentry");
    } else if (propName.equals("enablecustomdataplugin")) {
      Object value = this.getModel().getValue("enablecustomdataplugin");
      this.getView().setVisible((Boolean) value, new String[] { "customdatapluginpath" });
    }

  }

  /**
   * Resets both the stored values and the combo choices of every field that depends on the source
   * bill type.
   */
  private void clearAllField() {

    // The org field is set to an empty string while the others are set to null.
    this.getModel().setValue("srcbillorgfield", "");
    this.getModel().setValue("srcbilldatefieldnum", null);
    this.getModel().setValue("evtstatusfieldnum", null);
    this.getModel().setValue("srcbillstatusfield", null);
    this.getModel().setValue("srcbillstatusval", null);
    this.getModel().setValue("writebackplugin", null);

    ((ComboEdit) this.getControl("srcbillorgfield")).setComboItems(Collections.emptyList());
    ((ComboEdit) this.getControl("srcbilldatefieldnum")).setComboItems(Collections.emptyList());
    ((ComboEdit) this.getControl("evtstatusfieldnum")).setComboItems(Collections.emptyList());
    ((ComboEdit) this.getControl("srcbillstatusfield")).setComboItems(Collections.emptyList());
    ((ComboEdit) this.getControl("srcbillstatusval")).setComboItems(Collections.emptyList());

  }

  /**
   * Fills the combo lists for a chosen bill in a fixed order; the status value list is built last
   * because it depends on the status field chosen just before it.
   */
  private void buildComboEditValue(DynamicObject srcBillType) {
    String billNumber = srcBillType.getString("number");
    List<ComboItem> comboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField(
        "fah_regbill", "srcbillorgfield", billNumber, "fah_regbill");
    ((ComboEdit) this.getControl("srcbillorgfield")).setComboItems(comboItems);

    comboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_regbill",
        "srcbilldatefieldnum", billNumber, "fah_regbill");
    ((ComboEdit) this.getControl("srcbilldatefieldnum")).setComboItems(comboItems);

    comboItems = ExtractFieldUtils.getEntityFieldFromSourcePageAndField("fah_regbill",
        "evtstatusfieldnum", billNumber, "fah_regbill");
    ((ComboEdit) this.getControl("evtstatusfieldnum")).setComboItems(comboItems);

    // Auto-selection happens only when the key field entry is empty and exactly one candidate
    // exists: one candidate with no entries selects it, while two candidates, or any entry rows,
    // leave the field unchanged.
    DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("keyfieldentry");
    if ((value == null || value.isEmpty()) && comboItems != null && comboItems.size() == 1) {
      this.getModel().setValue("evtstatusfieldnum", comboItems.get(0).getValue());
    }

    comboItems = this.buildBillStatusField(billNumber);
    ((ComboEdit) this.getControl("srcbillstatusfield")).setComboItems(comboItems);
    // A status field already chosen is kept; otherwise "billstatus" is used, so an empty or null
    // value becomes "billstatus" before the value list is built.
    String defaultField =
        (String) this.getModel().getValue("srcbillstatusfield");
    defaultField = defaultField != null && !defaultField.isEmpty() ? defaultField : "billstatus";
    this.getModel().setValue("srcbillstatusfield", defaultField);

    comboItems = this.buildSrcBillStatus(billNumber, defaultField);
    ((ComboEdit) this.getControl("srcbillstatusval")).setComboItems(comboItems);
  }

  /**
   * Returns an empty list when the number is empty, the bill has no metadata, or the field is
   * neither a combo nor a boolean.
   */
  private List<ComboItem> buildSrcBillStatus(String billNumber, String field) {
    if (billNumber == null || billNumber.isEmpty()) {
      return new ArrayList<>();
    }
    MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);
    if (billMainType == null) {
      return new ArrayList<>();
    }
    List<ComboItem> items = new ArrayList<>();
    DynamicProperty property = billMainType.getProperty(field);
    // For a combo field, each of its enum items is copied with its name and value unchanged.
    if (property instanceof ComboProp) {
      ComboProp prop = (ComboProp) property;
      for (ValueMapItem item : prop.getComboItems()) {
        ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
        items.add(comboItem);
      }
    } else if (property instanceof BooleanProp) {
      ComboItem comboItem =
          new ComboItem(new LocaleString(ResManager
              .loadKDString("是", "FahRegBillEdit_2", "fi-ai-formplugin", new Object[0])),
              "1");
      items.add(comboItem);
      comboItem =
          new ComboItem(new LocaleString(ResManager
              .loadKDString("否", "FahRegBillEdit_3", "fi-ai-formplugin", new Object[0])),
              "0");
      items.add(comboItem);
    }
    return items;
  }

  /**
   * Lists the combo or boolean fields that have a non-empty alias and belong to the main entity,
   * keyed by field name and labelled with the display name.
   */
  private List<ComboItem> buildBillStatusField(String billNumber) {
    MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);

    Map<String, EntityType> allEntities = billMainType.getAllEntities();
    // After the main bill is removed, the map holds only child entities, so any field whose parent
    // is still in it comes from an entry and is skipped.
    allEntities.remove(billNumber);
    Map<String, IDataEntityProperty> allFields = billMainType.getAllFields();
    List<ComboItem> items = new ArrayList<>();

    allFields.forEach((k, v) -> {
      if (!allEntities.containsKey(v.getParent().getName())
          && (v instanceof ComboProp || v instanceof BooleanProp)
          && StringUtils.isNotEmptyEx(v.getAlias())) {
        ComboItem comboItem = new ComboItem(v.getDisplayName(), k);
        items.add(comboItem);
      }
    });
    return items;
  }

  /**
   * Only the source bill type lookup is restricted; other F7 fields pass through unchanged.
   */
  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    String fieldKey = beforeF7SelectEvent.getProperty().getName();
    if (StringUtils.isEquals(fieldKey, "srcbilltype")) {
      // Limits the choices to bill types whose business app has deploy status "2".
      QFilter idDeploy = new QFilter("bizappid.deploystatus", "=", "2");
      beforeF7SelectEvent.addCustomQFilter(idDeploy);
    }
  }

  /**
   * Only Save is checked; other operations proceed untouched.
   */
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    FormOperate operateInfo = (FormOperate) args.getSource();
    if (operateInfo instanceof Save) {
      boolean hasLicense = LicenseUtil.checkFahLicenseWithTips(this.getView());
      // Validation runs only when the licence check returns true; the plugin check below runs
      // either way and can still cancel.
      if (hasLicense) {
        boolean continueOp = this.validateSave();
        args.setCancel(!continueOp);
      }
      // Runs after validateSave, so a failed plugin check sets cancel to true even when
      // validateSave passed.
      if (!this.checkThirdPartyPlugin()) {
        args.setCancel(true);
      }
    }
  }

  /**
   * Returns true when the custom plugin is disabled; otherwise the path must be non-empty, start
   * with "kd." and load as a class that can be instantiated as IFahCustomXLADataSource.
   */
  boolean checkThirdPartyPlugin() {
    String pluginClass = (String) this.getModel().getValue("customdatapluginpath");
    if ((Boolean) this.getModel().getValue("enablecustomdataplugin")) {
      if (StringUtils.isEmpty(pluginClass)) {
        this.getView()
            .showTipNotification(ResManager.loadKDString(
                "启用第三方取数插件的情况下,【第三方取数插件】不允许为空。",
                "FahRegBillEdit_6", "fi-ai-formplugin", new Object[0]));
        return false;
      }
      // Paths outside the "kd." package prefix are refused before any class loading is tried.
      if (!pluginClass.startsWith("kd.")) {
        this.getView()
            .showTipNotification(ResManager.loadKDString(
                "第三方取数插件非法。",
                "FahRegBillEdit_9", "fi-ai-formplugin", new Object[0]));
        return false;
      }
      // The class is loaded and instantiated here only to prove it exists and implements the
      // interface; the instance is then discarded.
      try {
        Class<?> clazz = Class.forName(pluginClass);
        IFahCustomXLADataSource xlaDataSource =
            (IFahCustomXLADataSource) clazz.newInstance();
        return xlaDataSource != null;
      }
      catch (ClassNotFoundException e) {

        // A missing class gets its own message, separate from the other failures.
        this.getView()
            .showTipNotification(ResManager.loadKDString("第三方取数插件未部署。",
                "FahRegBillEdit_7", "fi-ai-formplugin", new Object[0]));
        return false;
      }
      catch (Exception e) {

        // Any other failure, such as a failed cast or a constructor error, shows a general
        // input-error tip.
        this.getView()
            .showTipNotification(ResManager.loadKDString(
                "第三方取数插件输入有误，请检查。",
                "FahRegBillEdit_8", "fi-ai-formplugin", new Object[0]));
        return false;
      }
    }
    return true;
  }

  /**
   * Only the copy-confirm dialog is handled; callbacks with other ids are ignored.
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent event) {
    String callBackId = event.getCallBackId();
    if (CP_FROM_SYSTEM_CONFIRM_CALL_BACK.equals(callBackId)) {
      systemConfirm(event.getResult());
    }
  }

  /**
   * Treats a missing issystem value as false.
   */
  boolean isSystemValue() {
    Object value = this.getModel().getValue("issystem");
    return value != null && value.equals(true);
  }

  /**
   * Returns the bill number, or an empty string when no source bill type is set.
   */
  private String getSrcBillType() {
    DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
    if (srcBillType == null) {
      return "";
    }
    return srcBillType.getString("number");
  }

  private String getSrcBillName() {
    DynamicObject srcBillType = (DynamicObject) this.getModel().getValue("srcbilltype");
    if (srcBillType == null) {
      return "";
    }
    return srcBillType.getString("name");
  }

  /**
   * true: 确定执行
   * <p>
   * false: 取消执行
   * </p>
   */
  boolean systemConfirm() {
    // Reads the one-shot flag and removes it on use, so one Yes answer lets exactly one later save
    // skip the copy prompt.
    String confirmResult = getPageCache().get(CP_FROM_SYSTEM_CONFIRM_YES_CACHE_KEY);
    if (MessageBoxResult.Yes.name().equals(confirmResult)) {
      getPageCache().remove(CP_FROM_SYSTEM_CONFIRM_YES_CACHE_KEY);
      return true;
    }
    return false;
  }

  /**
   * On Yes, disables the copied record, sets the flag and re-runs save; any other answer leaves
   * the save cancelled.
   */
  void systemConfirm(MessageBoxResult result) {
    if (result == MessageBoxResult.Yes) {
      // The source record's id comes from the view's copy context, the same one validateCpDataSave
      // read.
      Long copyId = FahFormUtils.getCopyId(this.getView());
      // 禁用被复制的数据
      FahRegBillDao.updateEnable(Collections.singletonList(copyId), "0");
      // The flag must be stored before invoking save, because that save calls validateCpDataSave,
      // which consumes it through systemConfirm().
      getPageCache().put(CP_FROM_SYSTEM_CONFIRM_YES_CACHE_KEY,
          MessageBoxResult.Yes.name());
      this.getView().invokeOperation("save");
    }
  }

  /**
   * The copy check runs first and short-circuits, so the enabled-record check runs only once no
   * confirm dialog is pending.
   */
  boolean validateSave() {
    return validateCpDataSave() && validateEnableDataSave();
  }

  /** 校验是否存在复制的预制数据 */
  boolean validateCpDataSave() {
    // Applies only to copies; after a confirmed Yes the check is skipped for that one save.
    if (FahFormUtils.isCopy(this.getView()) && !systemConfirm()) {
      Long copyId = FahFormUtils.getCopyId(this.getView());
      // An empty result, meaning the copied record was not found, lets the save continue.
      Map<Object, DynamicObject> id2Obj =
          FahRegBillDao.queryBillInfoByIds(Collections.singletonList(copyId));
      if (!id2Obj.isEmpty()) {
        DynamicObject regBill = id2Obj.get(copyId);
        boolean isSystem = regBill.getBoolean("issystem");
        boolean isEnable = regBill.getBoolean("enable");
        // Prompts only when the copied record is both preset and enabled; in every other case the
        // save goes on.
        if (isSystem && isEnable) {
          String billName = this.getSrcBillName();
          this.getView().showConfirm(
              String.format(ResManager.loadKDString(
                  "当前单据类型“%1$s”已有预置数据，是否禁用原有数据？", "FahRegBillEdit_4",
                  "fi-ai-formplugin", new Object[0]), billName),
              MessageBoxOptions.OKCancel, ConfirmTypes.Default,
              new ConfirmCallBackListener(CP_FROM_SYSTEM_CONFIRM_CALL_BACK, this));
          // Cancels this save; the dialog callback starts a new one if the user confirms.
          return false;
        }
      }
    }
    return true;
  }

  /** 保存时校验是否已有启用的数据 */
  boolean validateEnableDataSave() {
    // The record's own id is excluded, so re-saving an already enabled record does not count
    // against itself.
    Long pkId = FahFormUtils.getPKId(this.getModel());
    // Passes the bill number, or an empty string when no source bill type is set, as the only bill
    // type to check for other enabled records.
    boolean exist = FahRegBillDao.existOtherEnableRegBill(
        Collections.singletonList(this.getSrcBillType()),
        new HashSet<>(Collections.singleton(pkId)));
    if (exist) {
      String billName = this.getSrcBillName();
      this.getView().showTipNotification(
          String.format(ResManager.loadKDString("当前单据类型“%1$s”已有启用数据，请先禁用原数据。",
              "FahRegBillEdit_5", "fi-ai-formplugin", new Object[0]), billName));
      return false;
    }
    return true;
  }



}

/*
 * Edits the list of bill zones in a dispatch setting as a grid of zone and enable rows. On
 * creation the zone combo is filled from the bill named by the "group" parameter, then one row is
 * made for each stored zone in the JSON "fieldsetting" parameter. A zone edit is undone when its
 * row is enabled or when another row already holds that zone. The new-entry operation is refused
 * once ten rows exist. OK checks for repeated zones, rebuilds the setting from the stored JSON and
 * the grid rows, returns it to the parent as JSON and closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahEventDispatchSchemeDataUtil;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 分流调度方案――单据区域设置
 * 一、编辑单据区域
 *   a.最多10行，单据区域不可重复
 *   b.已配置分流字段的单据区域不可修改
 * 二、保存单据区域
 * 三、取消
 */
public class FahDispBillAreaEdit extends AbstractFormPlugin {

	/**
	 * Checked by the newentry operation with >=, so nine rows may still gain a tenth, but ten rows
	 * block any further row.
	 */
	private static final int ENTRY_MAX_SIZE = 10;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok", "btncancel", "zone");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		this.initZoneCombo();// 初始化单据区域下拉框
		// Runs after the combo is filled, and writes zone and enable into rows in stored order.
		initDispatchZoneFieldSettingInfo();//初始化分流调度单据区域设置
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		switch (control.getKey()) {
		case "btnok":
			// The dialog stays open with a tip when any zone repeats; only a setting with distinct
			// zones is sent back.
			if (validateSavable()) {
				DispatchZoneFieldSettingInfo currSetting = getDispatchZoneFieldSettingInfo();
				getView().returnDataToParent(FahSerializeHelper.toJsonString(currSetting));
				getView().close();
			}
			break;
		case "btncancel":
			getView().close();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate cloudOp = (AbstractOperate) args.getSource();

		switch (cloudOp.getOperateKey()) {
		case "newentry":
			DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
			if (entries.size() >= ENTRY_MAX_SIZE) {
				this.getView().showTipNotification(ResManager.loadKDString("单据区域最多维护10条数据。",
						"FahDispBillAreaEdit_0", "fi-ai-formplugin", new Object[] {}));
				args.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case "zone":
			// Only the first change entry is used; its row index and old value drive both the
			// check and the undo.
			ChangeData changeData = e.getChangeSet()[0];
			if (!validateCanChangeZone(changeData)) {
				// Puts the previous zone back on the same row, so a refused choice never stays in
				// the grid.
				getModel().beginInit();
				getModel().setValue("zone", changeData.getOldValue(), changeData.getRowIndex());
				getModel().endInit();
				getView().updateView("zone", changeData.getRowIndex());
			}
			break;
		default:
			break;
		}
	}

	private String getSrcBillNumber() {
		return (String) this.getView().getFormShowParameter().getCustomParam("group");
	}

	private DispatchZoneFieldSettingInfo getZoneFieldSetting() {
		// The JSON is parsed again on every call, so loading the grid and building the OK result
		// each work on their own object.
		String fieldSetting = (String) this.getView().getFormShowParameter().getCustomParam("fieldsetting");
		return FahSerializeHelper.fromJsonString(fieldSetting, DispatchZoneFieldSettingInfo.class);
	}

	/**
	 * 填充单据区域下拉框
	 */
	private void initZoneCombo() {
		List<ComboItem> items = new ArrayList<>(10);
		// Map keys become combo values and map values become captions; the map keeps the order it
		// was built in.
		LinkedHashMap<String, String> entryName = FahEventDispatchSchemeDataUtil.getEntryName(getSrcBillNumber());
		for (Map.Entry<String, String> entry : entryName.entrySet()) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(entry.getValue()));
			comboItem.setValue(entry.getKey());
			items.add(comboItem);
		}
		ComboEdit comboEdit = this.getView().getControl("zone");
		comboEdit.setComboItems(items);
	}

	/**
	 * 初始化分流调度数据区域设置
	 */
	private void initDispatchZoneFieldSettingInfo() {
		DispatchZoneFieldSettingInfo settingInfo = getZoneFieldSetting();
		if (!settingInfo.isEmpty()) {
			// Rows are made in one batch and then filled by position, so the i-th stored zone goes
			// to row i.
			this.getModel().batchCreateNewEntryRow("entryentity", settingInfo.size());
			int index = 0;
			for (DispatchZoneInfo data : settingInfo) {
				getModel().setValue("zone", data.getZone(), index);
				getModel().setValue("enable", data.getEnable(), index);
				index++;
			}
		}
	}

	/**
	 * 数据是否可保存 校验：数据是否有重复
	 */
	private boolean validateSavable() {
		DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
		// Rows with equal zones, including two empty rows, collapse into one set entry. For
		// example, zones A, B and A give a set of 2 against 3 rows, which fails the check.
		Set<String> zoneSet = new HashSet<>(ENTRY_MAX_SIZE);
		for (DynamicObject entry : entries) {
			zoneSet.add(entry.getString("zone"));
		}
		if (zoneSet.size() != entries.size()) {
			this.getView().showTipNotification(ResManager.loadKDString("单据区域选择重复，请检查。",
					"FahDispBillAreaEdit_1", "fi-ai-formplugin", new Object[] {}));
			return false;
		}
		return true;
	}

	/**
	 * 获取分流调度数据区域设置 注意：区域发生变化后，需要清空区域已经设置的分流字段
	 */
	private DispatchZoneFieldSettingInfo getDispatchZoneFieldSettingInfo() {
		// Grid row i is paired with stored entry i. A row whose zone differs from the stored one
		// gets the new zone and an empty field list, so a change from A to B returns B with no
		// fields. Rows whose zone is unchanged keep their field settings, and a row added past the
		// stored zones is added as a new zone without fields.
		DispatchZoneFieldSettingInfo fldSetting = getZoneFieldSetting();

		DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
		for (int i = 0; i < entries.size(); i++) {
			if (i == fldSetting.size()) {
				DispatchZoneInfo newZoneInfo = new DispatchZoneInfo();
				newZoneInfo.setIndex(String.valueOf(i));
				newZoneInfo.setZone("");
				newZoneInfo.setType("1");
				newZoneInfo.setEnable(Boolean.FALSE);
				newZoneInfo.setFieldSettings(new LinkedList<>());
				fldSetting.add(newZoneInfo);
			}
			DispatchZoneInfo dispatchZoneInfo = (DispatchZoneInfo) fldSetting.get(i);
			DynamicObject obj = (DynamicObject) entries.get(i);
			if (!dispatchZoneInfo.getZone().equals(obj.getString("zone"))) {
				dispatchZoneInfo.setZone(obj.getString("zone"));
				dispatchZoneInfo.setFieldSettings(new LinkedList<>());
			}
		}
		return fldSetting;
	}

	/**
	 * 校验区域能否修改
	 */
	private boolean validateCanChangeZone(ChangeData changeData) {
		DynamicObjectCollection entries = getModel().getEntryEntity("entryentity");
		int rowIndex = changeData.getRowIndex();
		DynamicObject obj = (DynamicObject) entries.get(rowIndex);
		// An enabled row is refused before the duplicate scan runs.
		if (obj.getBoolean("enable")) {
			this.getView().showTipNotification(ResManager.loadKDString("单据区域已经配置分流字段，不能修改。",
					"FahDispBillAreaEdit_2", "fi-ai-formplugin", new Object[] {}));
			return false;
		}
		for (int i = 0; i < entries.size(); i++) {
			obj = (DynamicObject) entries.get(i);
			String zone = obj.getString("zone");
			// The row being edited is skipped, and the tip shows a one-based number, so a clash
			// found at index 2 reports row 3.
			if (i != rowIndex && zone.equals(changeData.getNewValue())) {
				this.getView()
						.showTipNotification(String.format(ResManager.loadKDString("所选单据区域在第%1$d行已配置，不能重复选择。",
								"FahDispBillAreaEdit_3", "fi-ai-formplugin", new Object[] {}), i + 1));
				return false;
			}
		}
		return true;
	}

}

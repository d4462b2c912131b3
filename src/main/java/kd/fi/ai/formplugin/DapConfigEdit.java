/*
 * Edit page plugin for source bill configuration that fills two combo controls. billstatusfield
 * lists the combo-typed header fields of the selected bill entity, and billstatusval lists the
 * enum items of the chosen status field. Both lists are rebuilt after data binding and whenever
 * billentity or billstatusfield changes. After binding, a stored record that still has a value in
 * writebackplugin but no rows in entryentity gets that value moved into a new first row, and is
 * then saved and refreshed.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 源单据配置信息编辑页面增强类<br>
 * 1、设置单据状态类下拉框列表
 */
public class DapConfigEdit extends AbstractFormPlugin {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Combo item lists belong to the controls and are not stored with the data, so they are
		// rebuilt every time data is bound.
		DynamicObject srcBillType = (DynamicObject) getModel().getValue("billentity");
		if (srcBillType != null) {
			buildComboEditValue(srcBillType);
		}
		// 兼容历史数据，写回插件迁移至配置分录体
		String oldPlugin = (String) getModel().getValue("writebackplugin");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
		// 判断当前页面是否编辑已创建的单据，StringUtils.isNotEmpty(oldPlugin)条件确保只在新旧数据差异情况进行处理更新操作
		if (fromDatabase && StringUtils.isNotEmpty(oldPlugin) && entryEntity.isEmpty()) {
			// 处理并保存
			getModel().createNewEntryRow("entryentity");
			// 老字段写回插件全路径迁移至新增行第一行
			getModel().setValue("path", oldPlugin, 0);
			// Saving persists the migrated row, and the refresh that follows reloads the page from
			// the saved state.
			getView().invokeOperation("save");
			// 刷新单据
			getView().invokeOperation("refresh");
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		
		String propName = e.getProperty().getName();
		// 单据选择改变事件
		if (propName.equals("billentity")) {
			DynamicObject srcBillType = (DynamicObject) getModel().getValue("billentity");
			if (srcBillType == null) {
				// Clearing billentity leaves both combo lists as they were.
				return;
			}
			buildComboEditValue(srcBillType);
		}
		// 单据状态字段改变事件
		else if (propName.equalsIgnoreCase("billstatusfield")) {
			DynamicObject srcBillType = (DynamicObject) getModel().getValue("billentity");
			if (srcBillType == null) {
				return;
			}
			List<ComboItem> comboItems = buildSrcBillStatus(srcBillType.getString("number"),
					(String) getModel().getValue("billstatusfield"));
			// The previous status value is cleared because it may not exist in the new field's
			// enum list.
			getModel().setValue("billstatusval", null);
			((ComboEdit) this.getControl("billstatusval")).setComboItems(comboItems);
		}
	}
	
	/**
	 * 设置下拉框列表信息
	 */
	private void buildComboEditValue(DynamicObject srcBillType) {
		String billNumber = srcBillType.getString("number");
		List<ComboItem> comboItems = buildBillStatusField(billNumber);
		((ComboEdit) this.getControl("billstatusfield")).setComboItems(comboItems);
		String defaultField = (String) getModel().getValue("billstatusfield");
		// An empty status field falls back to "billstatus", which is written to the model and then
		// used to build the status value list.
		defaultField = (defaultField == null || defaultField.isEmpty()) ? "billstatus" : defaultField; // 设置默认值到中间变量
		getModel().setValue("billstatusfield", defaultField);
		comboItems = buildSrcBillStatus(billNumber, defaultField);
		((ComboEdit) this.getControl("billstatusval")).setComboItems(comboItems);
	}
	
	/**
	 * 构造单据状态字段列表信息(类型为combo类的字段)
	 * @param billNumber 单据标识
	 * @return 单据状态字段列表
	 */
	private List<ComboItem> buildBillStatusField(String billNumber) {
		MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);
		Map<String, EntityType> allEntities = billMainType.getAllEntities();
		// After the bill's own entry is removed, a field whose parent is still in the map belongs
		// to an entry entity and is excluded, so only header fields remain.
		allEntities.remove(billNumber); // 从映射中移除实体本身
		Map<String,IDataEntityProperty> allFields = billMainType.getAllFields();
		List<ComboItem> items = new ArrayList<>();
		allFields.forEach((key, value) -> {
			if (!allEntities.containsKey(value.getParent().getName()) && value instanceof ComboProp
					&& StringUtils.isNotEmptyEx(value.getAlias())) {
				// Each item shows the field's display name and stores the field key as its value.
				ComboItem comboItem = new ComboItem(value.getDisplayName(), key);
				items.add(comboItem);
			}
		});
		return items;
	}
	
	/**
	 * 构造单据状态字段的下拉枚举值列表信息
	 * @param billNumber 单据标识
	 * @param field 单据状态字段
	 * @return 单据状态列表
	 */
	private List<ComboItem> buildSrcBillStatus(String billNumber, String field) {
		// An empty bill number or unknown entity returns an empty list, which clears the combo
		// instead of failing.
		if (billNumber == null || billNumber.isEmpty()) {
			return new ArrayList<>();
		}
		MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);
		if (billMainType == null) {
			return new ArrayList<>();
		}
		List<ComboItem> items = new ArrayList<>();
		DynamicProperty property = billMainType.getProperty(field);
		// A missing field or one that is not a ComboProp yields an empty list.
		if (property instanceof ComboProp) {
			ComboProp prop = (ComboProp) property;
			for (ValueMapItem item : prop.getComboItems()) { // 遍历取到所有下拉枚举值
				ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
				items.add(comboItem);
			}
		}
		return items;
	}

}

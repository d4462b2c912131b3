/*
 * Fills a grid with the summary fields stored for a model and returns the ids of the rows the user
 * selects. On creation it reads two custom parameters, strucid and selectfieldids. The first
 * drives a query through FahVlaDataDao that rebuilds the entryentity rows and yields a map from
 * field id to row index. The second, a JSON list, is passed with that map to setSelectRows.
 * Pressing OK collects the srcentryid of each selected row and returns them to the parent as a
 * JSON string before closing.
 */
package kd.fi.vla.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.vla.FahVlaStrucMergeField;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.vla.FahVlaDataDao;

/**
 * 汇总字段设置
 */
public class FahVlaMergeFieldPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取自定义参数 模型id、已经选中的汇总列标识
		final Object strucId = getView().getFormShowParameter().getCustomParam("strucid");
		Map<Long, Integer> mergeFieldLines = null;
		// Without a model id no rows are loaded and the map stays null.
		if (StringUtils.isNotBlank(strucId)) {
			// 初始化汇总字段
			mergeFieldLines = this.initMergeField(ObjectConverterFactory.getLong(strucId));
		}
		final Object selectfieldids = getView().getFormShowParameter().getCustomParam("selectfieldids");
		if (StringUtils.isNotBlank(selectfieldids)) {
			// The previously chosen ids arrive as a JSON array string and are parsed into a list
			// here.
			this.setSelectRows((EntryGrid) getControl("entryentity"),
					SerializationUtils.fromJsonString(selectfieldids.toString(), List.class), mergeFieldLines);
		}
	}

	private void setSelectRows(EntryGrid entryentity, List<Long> selectfieldids, Map<Long, Integer> mergeFieldLines) {
		if (mergeFieldLines == null || mergeFieldLines.isEmpty()) {
			return;
		}
		// The ids arrive from JSON, so each is converted before its row is looked up; ids without a row are skipped.
		entryentity.selectRows(((List<?>) selectfieldids).stream().map(id -> mergeFieldLines.get(ObjectConverterFactory.getLong(id)))
				.filter(java.util.Objects::nonNull).mapToInt(Integer::intValue).toArray());
	}

	/**
	 * 初始化汇总字段
	 */
	private Map<Long, Integer> initMergeField(long strucId) {
		final Map<Long, Integer> result = new HashMap<>(16);
		final List<FahVlaStrucMergeField> mergeFields = FahVlaDataDao.queryVlaStrucMergeField(strucId);
		// Existing rows are cleared first, so the grid is replaced rather than appended to; an
		// empty query result leaves the grid empty and returns an empty map.
		getModel().getEntryEntity("entryentity").clear();
		if (mergeFields.isEmpty()) {
			return result;
		}
		// Rows are created in one batch, and entryentities[i] holds the row index for
		// mergeFields.get(i); for example, three fields give three indexes used in the same order.
		int[] entryentities = getModel().batchCreateNewEntryRow("entryentity", mergeFields.size());
		for (int i = 0; i < mergeFields.size(); ++i) {
			final FahVlaStrucMergeField mergeField = mergeFields.get(i);
			getModel().setValue("name", mergeField.getFieldName(), entryentities[i]);
			// Both name and number are filled from the field name.
			getModel().setValue("number", mergeField.getFieldName(), entryentities[i]);
			getModel().setValue("datatype", mergeField.getFieldType(), entryentities[i]);
			getModel().setValue("fieldsrc", ObjectConverterFactory.getString(mergeField.getFieldSrc()),
					entryentities[i]);
			// srcentryid keeps the field id on the row, and it is the value OK later returns; the
			// id is also mapped to its row index, and a repeated field id keeps only the later
			// row.
			getModel().setValue("srcentryid", mergeField.getFieldId(), entryentities[i]);
			// 记录ID&行号对应关系
			result.put(mergeField.getFieldId(), entryentities[i]);
		}
		return result;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final Control source = (Control) evt.getSource();
		// 点击确定按钮，返回选择的汇总字段id
		if ("btnok".equals(source.getKey())) {
			final EntryGrid entryentity = (EntryGrid) getView().getControl("entryentity");
			final int[] selectRows = entryentity.getSelectRows();
			// An empty selection yields an empty list, returned as the JSON text [].
			final List<Long> selectFieldIds = new ArrayList<>(selectRows.length);
			for (int selectRow : selectRows) {
				// Each selected row index is looked up in the model's entry collection, so ids
				// come back in selection order.
				selectFieldIds.add(
						((DynamicObject) getModel().getEntryEntity("entryentity").get(selectRow)).getLong("srcentryid"));
			}
			getView().returnDataToParent(SerializationUtils.toJsonString(selectFieldIds));
			getView().close();
		}
	}
}

/*
 * Shows the modifiable voucher fields that are not already chosen in an entry grid and lets the
 * user collect some of them in an F7 selection list before returning them to the parent form. The
 * grid is filled once from the modifiable-property list when the form is created. Row clicks and
 * list removals update two maps: `selectCache` maps display text to field key, and `selectIndex`
 * maps field key to grid row. Both maps are reloaded from and written back to the page cache
 * around each event, so the selection survives between events. The OK button sends `selectCache`
 * to the parent as JSON and closes the view.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.fi.ai.constant.AiCommonConstant;
import kd.fi.ai.mservice.service.InvokeBdCodeServiceImpl;

/**
 * @desc: 取凭证修改字段 编辑页面
 **/
public class VchChangeSelectEdit extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";

    public static final String CLOSE_ACTION = "vchSelectField";

    private static final String FIELD_NAME = "fieldname";

    private static final String FIELD = "field";

    private static final String SELECT_CACHE_KEY = "selectCacheKey";

    private static final String SELECT_INDEX_KEY = "selectIndexKey";

    /**
     * Display text to field key, kept in click order; reloaded from the page cache before it is
     * read.
     */
    private Map<String, String> selectCache = new LinkedHashMap<>();

    /**
     * Field key to grid row index, used to re-highlight the chosen rows after each change.
     */
    private Map<String, String> selectIndex = new HashMap<>();

    /**
     * Properties whose display text is prefixed with the localized label loaded under key
     * `VchChangeSelectEdit_1`, so that the entry-level field can be told apart.
     */
    private static final Set<String> specificField = new HashSet<>(1);

    static {
        specificField.add("ebizdate");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        // The row-click and list-removal listeners are only attached when the form has the
        // selection-list control.
        if (f7SelectedList != null) {
            this.addF7SelectedListener(grid);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // `selectField` is a JSON set of field keys the parent already uses, and
        // `usebizvoucheredit` limits the list to business-voucher fields.
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();

        Map<String, String> fieldMap =
			initFieldInfo(SerializationUtils.fromJsonString(String.valueOf(param.get("selectField")), Set.class),
				param.get("usebizvoucheredit"));

        TableValueSetter vs = new TableValueSetter();
        vs.addField(FIELD, new Object[0]);
        vs.addField(FIELD_NAME, new Object[0]);

        fieldMap.forEach((key, value) -> vs.addRow(new Object[] {key, value}));

        // All rows are built in one batch between `beginInit` and `endInit`, and the grid is then
        // refreshed so the new rows are shown.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Builds the map of offered fields. For example, if the keys are a, b and c and `selected`
     * holds b, the grid shows a and c. Only a `Boolean.TRUE` flag triggers the business-voucher
     * filter, so a null or string flag keeps every field.
     */
    private Map<String, String> initFieldInfo(Set<String> selected, Object isUseBizVoucher) {

        Map<String, String> fieldMap = getFieldMap();

		if (Boolean.TRUE.equals(isUseBizVoucher)) {

            //如果在业务凭证中修改字段，只保留业务凭证允许编辑的字段
            Map<String, String> useBizVoucherFieldMap = new LinkedHashMap<>(3);
            for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
                if (AiCommonConstant.USE_BIZVOUCER_EDIT_SET.contains(entry.getKey())) {
                    useBizVoucherFieldMap.put(entry.getKey(), entry.getValue());
                }
            }

            fieldMap = useBizVoucherFieldMap;
        }

        for (String s : selected) {
            fieldMap.remove(s);
        }

        return fieldMap;
    }

    /**
     *
     * 获取可编辑凭证可编辑字段
     * 
     * @return 可编辑字段
     */
    public static Map<String, String> getFieldMap() {

        // The insertion order of the modifiable-property list is kept, which becomes the grid row
        // order.
        Map<String, String> fieldMap = new LinkedHashMap<>(22);
        List<IDataEntityProperty> properties = InvokeBdCodeServiceImpl.getAllModifiableProperties();
        String preFieldMessage = ResManager.loadKDString("分录", "VchChangeSelectEdit_1", "fi-ai-formplugin");
        // When a property name appears twice, the later entry overwrites the earlier one.
        properties.forEach(property -> fieldMap.put(property.getName(),
                specificField.contains(property.getName()) ? preFieldMessage + property.getDisplayName().getLocaleValue()
                        : property.getDisplayName().getLocaleValue()));

        return fieldMap;
    }

    @Override
    public void click(final EventObject evt) {

        super.click(evt);
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        // 確定
        if ("btnok".equals(key)) {
            this.returnSelectField();
        }
    }

    private void returnSelectField() {
        initSelectCache();

        // The parent receives a JSON map from display text to field key, built from the
        // page-cached selection rather than from the grid state.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(selectCache));
        this.getView().close();
    }

    private void addF7SelectedListener(AbstractGrid grid) {

        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        IDataModel model = this.getModel();
        grid.addRowClickListener(new RowClickEventListener() {
            public void entryRowClick(RowClickEvent evt) {
                // 选中行添加到选择区
                int[] rows = grid.getEntryState().getSelectedRows();
                if (rows != null) {
                    for (int row : rows) {
                        // The display text is passed as `field` and the key as `fieldName`, so
                        // `selectCache` is keyed by display text and `selectIndex` by field key.
                        VchChangeSelectEdit.this.addOrDelSelectCache(
                            String.valueOf(model.getValue(VchChangeSelectEdit.FIELD_NAME, row)),
                                String.valueOf(model.getValue(VchChangeSelectEdit.FIELD, row)), true, row);
                    }
                }
                f7SelectedList.addItems(VchChangeSelectEdit.this.getItem());

                VchChangeSelectEdit.this.selectRows();

            }
        });
        f7SelectedList.addF7SelectedListRemoveListener(remove -> {
            // 选中行从选择区删除
            VchChangeSelectEdit.this.addOrDelSelectCache(remove.getParam().toString(), "", false, 0);
            f7SelectedList.addItems(this.getItem());
            selectRows();
        });
        f7SelectedList.addF7SelectedListRemoveAllListener(allRemove -> {
            // Empties both maps and writes them back to the page cache, then rebuilds the list;
            // selectRows returns at once on the empty map, so the grid highlight is left as it was.
            VchChangeSelectEdit.this.selectCache = new LinkedHashMap<>();
            VchChangeSelectEdit.this.selectIndex = new HashMap<>();
            VchChangeSelectEdit.this.putSelectCache();
            f7SelectedList.addItems(this.getItem());
            selectRows();
        });
    }

    private List<ValueTextItem> getItem() {
        initSelectCache();
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectCache.size());
        for (Map.Entry<String, String> entry : selectCache.entrySet()) {
            // Each item carries the field key as its value and the display text as its label.
            valueTextItems.add(new ValueTextItem(entry.getValue(), entry.getKey()));
        }
        return valueTextItems;
    }

    private void addOrDelSelectCache(String field, String fieldName, boolean isAdd, int row) {
        initSelectCache();
        // An add only happens when the stored key for this display text differs. Every other call
        // falls through to the removal branch.
        if (isAdd && !Objects.equals(selectCache.get(field), fieldName)) {
            selectIndex.put(fieldName, String.valueOf(row));
            selectCache.put(field, fieldName);
        } else {
            selectCache.values().remove(field);
            selectIndex.remove(field);
        }
        putSelectCache();
    }

    private void initSelectCache() {
        // Entries are only replaced when the page cache holds a value, so the field initializers
        // apply on the first event.
        if (getPageCache().get(SELECT_CACHE_KEY) != null) {
            selectCache = SerializationUtils.fromJsonString(getPageCache().get(SELECT_CACHE_KEY), Map.class);
        }
        if (getPageCache().get(SELECT_INDEX_KEY) != null) {
            selectIndex = SerializationUtils.fromJsonString(getPageCache().get(SELECT_INDEX_KEY), Map.class);
        }
    }

    private void putSelectCache() {
        getPageCache().put(SELECT_CACHE_KEY, SerializationUtils.toJsonString(selectCache));
        getPageCache().put(SELECT_INDEX_KEY, SerializationUtils.toJsonString(selectIndex));
    }

    private void selectRows() {

        EntryGrid selGrid = this.getControl(ENTRY_ENTITY);

        // With nothing recorded the method returns early, so the grid highlight is left unchanged.
        int[] selRows = new int[selectIndex.size()];

        if (selRows.length == 0) {
            return;
        }

        // The current focus row is read first so that the focus can be restored after the
        // reselection.
        int focus = selGrid.getSelectRows()[0];
        int index = 0;
        for (Object i : selectIndex.values()) {
            // Values may come back from the JSON round-trip as strings or numbers, so each one is
            // converted through its string form.
            selRows[index++] = Integer.parseInt(String.valueOf(i));
        }
        selGrid.selectRows(selRows, 0);
        selGrid.focusCell(focus, "fieldname");
    }

}

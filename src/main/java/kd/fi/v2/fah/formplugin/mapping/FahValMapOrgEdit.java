/*
 * Fills an entry grid with the organisations that a mapping type applies to, lets the user add
 * organisations from the org-tree list or delete rows, and sends the result back to the calling
 * page. The starting list comes from a Base64 custom parameter or from MappingValueDao by the
 * mapping type id. In "selectCustom" mode the list is cut down to the ids in "permorg", and rows
 * are read-only apart from selection. Custom parameters passed in by the caller decide the tip
 * text, each row's duplicate flag, and which rows may be deleted. On OK the rows are serialized to
 * Base64 and returned to the parent before the view closes.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.ai.enums.BosOrgBizTypeEnum;
import kd.fi.v2.fah.constant.enums.MappingGroupEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Listens for toolbar item clicks (add row) and button clicks (OK); the entry grid is always
 * addressed by the literal "entryentity".
 */
public class FahValMapOrgEdit extends AbstractFormPlugin implements ClickListener, RowClickEventListener{

    private static final String ENTRYENTITY = "entryentity";
    private static final String KEY_ORGID = "orgid";
    /**
     * Custom-parameter key holding the id of the creating organisation; that org's row has its
     * description locked and cannot be deleted.
     */
    public static final String PARAM_CREATEORG = "createorg";
    /**
     * Custom-parameter key naming the calling page; "fah_valmap_typenew" changes how deleting the
     * creating organisation is handled.
     */
    public static final String PARAM_PAGE_FROM = "pageFrom";

    /**
     * Both registrations are needed for itemClick and click to receive the add-row and OK events.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }

    /**
     * Builds the grid once when the form data is created; the tip text and list filtering depend
     * on the mode and on the "sourcePage" or "grouptype" parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //优先使用传入的组织列表缓存，否则按映射类型查询
        String orgcache = (String) formShowParameter.getCustomParam("OWN_ORG_LIST_CACHE");
        List<MappingValueTypeOrg> orglist;
        if (StringUtils.isNotEmpty(orgcache)) {
            orglist = SerializationUtils.deSerializeFromBase64(orgcache);
        } else {
            MappingValueDao dao = new MappingValueDaoImpl();
            orglist = dao.queryOrgRecordsByTypeId(this.getTypeId());
        }

        // In "selectCustom" mode the user only picks from the list, so the duplicate column and
        // the add and delete buttons are hidden.
        if (this.isSelectCustom()) {
            this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("个性化组织设置", "FahValMapOrgEdit_0", "fi-ai-formplugin")));
            this.getView().setVisible(Boolean.FALSE, new String[]{"repeat", "add_row", "delete_row"});
            // Only orgs whose id is in this set are kept, giving the intersection of the
            // applicable orgs and the orgs the operator has rights to; for example, applicable ids
            // {1,2,3} with permorg {2,3,4} show rows 2 and 3.
            Set<Long> orgs = SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("permorg"));
            List<MappingValueTypeOrg> orgList2 = new LinkedList<>();

            for (MappingValueTypeOrg org : orglist) {
                if (orgs.contains(org.getId())) {
                    orgList2.add(org);
                }
            }
            orglist = orgList2;

            final Label lblTip = (Label)this.getControl("labelap");
            lblTip.setText(ResManager.loadKDString("个性化组织数据范围为以下条件的交集：1、在“适用组织”里维护的组织。2、操作人有权限的组织。", "FahValMapOrgEdit_3", "fi-ai-formplugin"));
        } else {
            final Label lblTip = (Label)this.getControl("labelap");
            // A "sourcePage" of "fah_evt_dispatch_scheme" takes priority over "grouptype" when
            // choosing the tip text.
            Object customParam = formShowParameter.getCustomParam("sourcePage");
            if ("fah_evt_dispatch_scheme".equals(customParam)){
                lblTip.setText(ResManager.loadKDString("一个单据类型下适用组织不能重复。", "FahValMapOrgEdit_5", "fi-ai-formplugin"));
            }else{
                // Only the "accounting_purposes" group type shows the no-repeat tip; any other
                // group type clears the label.
                String grouptype = (String)this.getView().getFormShowParameter().getCustomParam("grouptype");
                if (grouptype != null && "accounting_purposes".equals(grouptype.trim())) {
                    lblTip.setText(ResManager.loadKDString("一个分组下适用组织不能重复。", "FahValMapOrgEdit_4", "fi-ai-formplugin"));
                } else {
                    lblTip.setText("");
                }
            }
        }
        // Runs after the mode filter, so in selectCustom mode only the permitted orgs become rows.
        this.setValueByOrgList(orglist);
    }

    /**
     * Creates every row in one batch and then fills each one by its position; a null or empty list
     * leaves the grid unchanged.
     */
    private void setValueByOrgList(List<MappingValueTypeOrg> orglist) {
        if (orglist != null && !orglist.isEmpty()) {
            this.getModel().batchCreateNewEntryRow("entryentity", orglist.size());
            int index = 0;

            for (MappingValueTypeOrg org : orglist) {
                this.getModel().setValue("number", org.getNumber(), index);
                this.getModel().setValue("name", org.getName(), index);
                this.getModel().setValue("orgid", org.getId(), index);
                this.getModel().setValue("iscustom", org.isCustom(), index);
                this.getModel().setValue("description", org.getDescription(), index);
                // Row index i in the grid matches the position in orglist, so both the duplicate
                // flag and the cell colour go to the right row.
                setDuplicateMessage((Long)org.getId(), index);
                // Number and name are always locked; the description is also locked in
                // selectCustom mode or on the creating organisation's row.
                setDisable(index, isSelectCustom() || isCreateOrg((Long)org.getId()));

                index++;
            }
        }
    }

    //根据场景显示重复信息
    private void setDuplicateMessage(Long orgId, int i) {
        // Sets "repeat" to "0" (duplicate, red) or "1" (no duplicate, green); checkstatus "0"
        // marks every row as non-duplicate and skips both checks below.
        String checkstatus = (String) this.getView().getFormShowParameter().getCustomParam("checkstatus");
        if ("0".equals(checkstatus)) {
            this.getModel().setValue("repeat", "1", i);
            setCellStyle(i, "1");
            return;
        }

        String dupcheck = (String)getView().getFormShowParameter().getCustomParam("dupcheck");
        if (StringUtils.isNotEmpty(dupcheck)) {
            Map<Long, List<Set<Integer>>> dupMap = SerializationUtils.deSerializeFromBase64(dupcheck);
            if (!dupMap.isEmpty()) {
                List<Set<Integer>> list = dupMap.get(orgId);
                // An org counts as duplicate only when its list holds at least one non-empty set;
                // a missing entry, an empty list, or a list of only empty sets gives "1".
                if (list != null && !list.isEmpty() && !isChildAllEmpty(list)) {
                    this.getModel().setValue("repeat", "0", i);
                    setCellStyle(i, "0");
                } else {
                    this.getModel().setValue("repeat", "1", i);
                    setCellStyle(i, "1");
                }
            }
        }

        // 处理单据类型维度的 组织表
        String dispatchDupcheck = (String)getView().getFormShowParameter().getCustomParam("dispatchDupcheck");
        // Runs after the dupcheck branch, so when both parameters are present this result
        // overwrites the earlier one for the row.
        if (StringUtils.isNotEmpty(dispatchDupcheck)) {
            Map<String, Map<String, List<Set<Integer>>>> dispatchDupMap = SerializationUtils.deSerializeFromBase64(dispatchDupcheck);
            // Map keys are read as the org id followed by "$" and more text; the part before the
            // first "$" becomes the id, so "100$x" yields 100.
            Set<Long> orgIdSet = dispatchDupMap.keySet().stream().map(o -> ObjectConverterFactory.getLong(o.split("\\$")[0])).collect(Collectors.toSet());
            if (orgIdSet.contains(orgId)){//存在重复
                this.getModel().setValue("repeat", "0", i);
                setCellStyle(i, "0");
            }else{
                this.getModel().setValue("repeat", "1", i);
                setCellStyle(i, "1");
            }
        }
    }

    /**
     * Returns true when the list has no non-empty set, including an empty list; it stops at the
     * first non-empty set.
     */
    private boolean isChildAllEmpty(List<Set<Integer>> serialNumsList) {
        boolean flag = true;

        for (Set<Integer> integers : serialNumsList) {
            if (!integers.isEmpty()) {
                flag = false;
                break;
            }
        }

        return flag;
    }

    /**
     * 设置重复列单元格的字体颜色
     */
    private void setCellStyle(int rownum, String status){
        // Colours only the "repeat" cell of one row; each call sends a one-element style list for
        // that row.
        EntryGrid grid = ((EntryGrid)this.getView().getControl("entryentity"));
        CellStyle item = new CellStyle();
        item.setFieldKey("repeat");
        item.setRow(rownum);
        item.setForeColor("0".equals(status)?"red":"green");
        List<CellStyle> cellStyles = new ArrayList<>();
        cellStyles.add(item);
        grid.setCellStyle(cellStyles);
    }

    /**
     * Only "add_row" is handled; it opens the org picker, and its result arrives in
     * closedCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        switch (key) {
            case "add_row":
                showOrgTreeForm();
                break;
            default:
                break;
        }
    }

    /**
     * Blocks "deleteentry" when a selected row is the creating org (unless opened from
     * fah_valmap_typenew) or already has mapping data; the first blocking row shows its tip and
     * cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if (key.equals("deleteentry")) {
            // When opened from "fah_valmap_typenew", creating-org rows are skipped without a tip,
            // so the rest of the selection is still checked.
            boolean isFromValMap = "fah_valmap_typenew".equals(getPageFrom());

            EntryGrid control = (EntryGrid)this.getView().getControl("entryentity");
            int[] selectedData = control.getSelectRows();
            DynamicObjectCollection rows =  this.getModel().getEntryEntity("entryentity");
            // Selected indexes come from the grid and are used directly as positions in the entry
            // collection.
            for (int index : selectedData) {
                DynamicObject row = rows.get(index);
                long orgId = row.getLong(KEY_ORGID);
                boolean isCreateOrg = isCreateOrg(orgId);
                if (isFromValMap && isCreateOrg) {
                    continue;
                }

                if (isCreateOrg) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("创建组织不能删除。","FahValMapOrgEdit_1", "fi-ai-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // A row whose "iscustom" flag is set has mapping data, and its name and number in
                // the form "name(number)" are shown in the tip.
                if (row.getBoolean("iscustom")) {
                    this.getView()
                            .showTipNotification(String.format(ResManager.loadKDString("组织“%1$s”已存在映射数据，请先删除组织对应的映射数据再进行删除。",
                                            "FahValMapOrgEdit_2", "fi-ai-formplugin"),
                                    row.getString("name") + '(' + row.getString("number") + ')'));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Only "btnok" is handled; it returns the rows to the parent as a Base64-serialized list of
     * MappingValueTypeOrg and then closes the view.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        switch (key) {
            case "btnok":
                DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
                // In selectCustom mode only the grid's checked rows are returned, so an empty
                // selection returns an empty list.
                if (this.isSelectCustom()){//个性化组织返回勾选的组织
                    EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
                    int[] selectRows = entryGrid.getSelectRows();
                    List<MappingValueTypeOrg> result = new ArrayList<MappingValueTypeOrg>(selectRows.length);

                    for(int selectRow : selectRows) {
                        DynamicObject row = rows.get(selectRow);
                        MappingValueTypeOrg org = new MappingValueTypeOrg(row.getLong(KEY_ORGID), row.getString("number"), row.getString("name"), row.getString("description"), row.getString("orgtype"), row.getBoolean("iscustom"));
                        result.add(org);
                    }

                    this.getView().returnDataToParent(SerializationUtils.serializeToBase64(result));
                }else{//全量组织返回所有的组织
                    // Outside selectCustom mode every row is returned, including rows added from
                    // the picker, which carry no description.
                    List<MappingValueTypeOrg> result = new ArrayList<MappingValueTypeOrg>(rows.size());
                    for (DynamicObject row : rows) {
                        MappingValueTypeOrg org = new MappingValueTypeOrg(row.getLong(KEY_ORGID), row.getString("number"), row.getString("name"), row.getString("description"), row.getString("orgtype"), row.getBoolean("iscustom"));
                        result.add(org);
                    }
                    this.getView().returnDataToParent(SerializationUtils.serializeToBase64(result));
                }
                // Closing comes after returnDataToParent so the parent's close callback receives
                // the data.
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the multi-select org tree list as a modal lookup with permission checks, using the org
     * function type from getOrgType.
     */
    private void showOrgTreeForm() {
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);

        para.setBillFormId("bos_org");
        para.setCustomParam("orgFuncId", this.getOrgType());
        para.setShowTitle(false);
        para.setFormId("bos_orgtreelistf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // Orgs already in the grid are pre-selected in the picker.
        para.setSelectedRows(this.getEntryOrgIDs().toArray(new Long[0]));
        para.setMultiSelect(true);
        // The action id "orgrangeSelected" must match the one checked in closedCallBack, or the
        // picked orgs are dropped.
        para.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
        this.getView().showForm(para);
    }

    private String getOrgType() {
        String groupType = (String)this.getView().getFormShowParameter().getCustomParam("grouptype");
        MappingGroupEnum mappingGroup = MappingGroupEnum.getEnumByNumber(groupType);
        // A grouptype that matches no MappingGroupEnum, including a missing one, falls back to the
        // BOS_ORG business type.
        return null == mappingGroup ? BosOrgBizTypeEnum.BOS_ORG.getNumber() : mappingGroup.getOrgType().getNumber();
    }

    /**
     * Gathers the org ids of all current rows; a HashSet drops repeated ids.
     */
    private Set<Long> getEntryOrgIDs() {
        Set<Long> result = new HashSet<Long>();
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");

        for (DynamicObject row : rows) {
            result.add(row.getLong(KEY_ORGID));
        }

        return result;
    }

    /**
     * Adds a row for each picked org not yet in the grid; an empty or null selection leaves the
     * grid unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("orgrangeSelected".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)evt.getReturnData();
            if (returnData == null || returnData.isEmpty()) {
                return;
            }

            Set<Long> selectedIds = getSelectedIds();
            // Primary keys are cast to Long, so the picker's keys must be Long values for
            // removeAll to match the ids already in the grid.
            Set<Long> ids = returnData.stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toSet());
            ids.removeAll(selectedIds);//取分录中尚未存在的组织
            if (!ids.isEmpty()) {
                Long createOrg = getCreateOrg();

                // Loops over returnData rather than the id set so new rows keep the order in which
                // the picker returned them.
                for (ListSelectedRow row : returnData) {
                    if(ids.contains((Long)row.getPrimaryKeyValue())){
                        int i = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("number", row.getNumber(), i);
                        this.getModel().setValue("name", row.getName(), i);
                        this.getModel().setValue(KEY_ORGID, row.getPrimaryKeyValue(), i);
                        // The "iscustom" flag is set only for the creating organisation; added
                        // rows get no duplicate flag or cell colour.
                        this.getModel().setValue("iscustom", row.getPrimaryKeyValue().equals(createOrg) ? Boolean.TRUE : Boolean.FALSE, i);
                        this.setDisable(i, isSelectCustom());
                    }
                }
            }
        }
    }

    /**
     * Same ids as getEntryOrgIDs, collected with a stream; used to find which picked orgs are new.
     */
    private Set<Long> getSelectedIds() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        return rows.stream().map(o -> o.getLong(KEY_ORGID)).collect(Collectors.toSet());
    }

    /**
     * Number and name are always locked on the row; the description is locked only when the flag
     * is true.
     */
    private void setDisable(int index, boolean isRemarkDisabled) {
        this.getView().setEnable(Boolean.FALSE, index, new String[]{"number"});
        this.getView().setEnable(Boolean.FALSE, index, new String[]{"name"});
        if (isRemarkDisabled) {
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"description"});
        }
    }

    /**
     * Reads the calling-page parameter as a String through ObjectConverterFactory.
     */
    private String getPageFrom() {
        return ObjectConverterFactory.getString(getView().getFormShowParameter().getCustomParam(PARAM_PAGE_FROM));
    }

    /**
     * Reads the creating-org id from the custom parameters and converts it to Long with
     * ObjectConverterFactory.
     */
    private Long getCreateOrg() {
        return ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam(PARAM_CREATEORG));
    }

    /**
     * Returns false when no creating org was passed, so no row is treated as the creating org.
     */
    private boolean isCreateOrg(long orgId) {
        Long createOrg = getCreateOrg();
        return createOrg != null && createOrg.equals(orgId);
    }

    /**
     * The "MAP_TYPE_ID" parameter is used only when no cached org list was passed in.
     */
    private Long getTypeId() {
        return ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam("MAP_TYPE_ID"));
    }

    /**
     * True only when the "mode" parameter equals "selectCustom"; any other value, or none, means
     * the full list can be edited.
     */
    private Boolean isSelectCustom() {
        if ("selectCustom".equals(getView().getFormShowParameter().getCustomParam("mode"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}

/*
 * Edit-form plugin for a ledger model that is bound to a data structure (refstructure). Binding or
 * changing the structure fills the account-channel entry (entryentity1) from the structure's
 * fields. Rule rows are then loaded into three entries: filter rules in entryentity, per-field
 * left/right calculation rules in entryentity1, and balance rules in entryentity2. Saving
 * validates the number, fills derived header fields and, once the save succeeds, rewrites all rule
 * rows into the temporary rule table. Publishing pushes the model and bumps activeversion. A
 * page-cache flag marks the save window, and F7 selectors are filtered by the chosen structure.
 */
package kd.fi.vla.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.FahVlaStrucUtils;
import kd.fi.vla.fah.dao.vla.FahVLAStrucDao;
import kd.fi.vla.fah.dao.vla.FahVlaDataDao;

/**
 * @description 分户账模型 编辑界面插件
 */
public class FahVlaModelEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Prefix of the generated ledger table name stored in regcktable; number "AR_01" yields
     * "t_fvla_ar_01".
     */
    public static final String table_pre = "t_fvla_";
    /**
     * Page-cache key that holds "doing" from beforeDoOperation until afterDoOperation, so
     * beforeDeleteRow can refuse row deletions while a save is running.
     */
    private static final String cache_save_data = "savingvlamodeldata";

    /**
     * Wires the clicks that open the filter and merge-field dialogs, the publish toolbar item, and
     * F7 listeners. The listeners let beforeF7Select narrow pkfields and the three
     * calculation-rule pickers to the current structure.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("filter", "publish", "mergefieldstr");
        this.addItemClickListeners("tbmain");
        MulBasedataEdit pkfields = this.getControl("pkfields");
        pkfields.addBeforeF7SelectListener(this);
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "advcontoolbarap2");

        BasedataEdit calruleleft = this.getControl("calruleleft");
        BasedataEdit calruleright = this.getControl("calruleright");
        BasedataEdit calrule = this.getControl("calrule");
        calruleleft.addBeforeF7SelectListener(this);
        calruleright.addBeforeF7SelectListener(this);
        calrule.addBeforeF7SelectListener(this);

    }

    /**
     * Only a new bill gets an id drawn from the model table's id sequence. The id exists before
     * the first save because saveCurrDataToTemp keys every temporary rule row by it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            // 生成新的数据模型id
            this.getModel().setValue("id", DB.genLongId("t_fah_vla_model"));
        }
    }

    /**
     * Rebuilds the entries when data is bound. entryentity1 is filled from the structure first,
     * because type "1" rules in writeVlaModelEntryData find their row by matching refstrucentryid
     * against these rows. The rule source is then chosen by release state.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // publish is hidden on every load; afterDoOperation shows it only after a successful save,
        // and publishing hides it again.
        this.getView().setVisible(false, "publish");

        Object id = this.getModel().getValue("id");

        // 根据选取的数据结构，给账户渠道一部分赋值
        Object refstructure = this.getModel().getValue("refstructure");
        // Clears the model's empty placeholder rows before creating account rows, so the created
        // rows are the only ones in entryentity1.
        if (StringUtils.isNotBlank(refstructure)) {
            this.getModel().clearNoDataRow();
            try (DataSet dataSet = FahVLAStrucDao.queryStrucDataFromId(((DynamicObject) refstructure).getLong("id"), false)) {
                for (Row data : dataSet) {
                    String ffieldsrctype = data.getString("ffieldsrctype");
                    // Only structure fields with ffieldsrctype "2" become account-channel rows,
                    // each keeping the structure entry id as refstrucentryid for later rule
                    // matching.
                    if (ffieldsrctype.equalsIgnoreCase("2")) {
                        // 创建新行
                        int currRow = this.getModel().createNewEntryRow("entryentity1");
                        this.getModel().setValue("cunumber", data.get("fnumber"), currRow);
                        this.getModel().setValue("cuname", data.get("fname"), currRow);
                        this.getModel().setValue("refstrucentryid", data.get("fentryid"), currRow);
                    }
                }
            }
        }
        // id数据和发布状态的判断，决定取值方法
        String lastsyncstatus = (String) this.getModel().getValue("lastreleasestatus");
        // Three cases follow. Status "4" loads the main-table rules (false flag). A model never
        // published (activeversion below 1) loads the temporary table (true flag). Otherwise the
        // user is asked, and confirmCallBack performs the load.
        int activeversion = (int) this.getModel().getValue("activeversion");

        // 根据状态判断当前界面应该展示已经发布的数据内容，还是未发布的数据内容
        if (lastsyncstatus.equals("4")) {
            writeVlaModelEntryData(FahVLAStrucDao.queryVlaModelDataFromId(ObjectConverterFactory.getLong(id), false));
        } else if (activeversion < 1) {
            // 模型从未发布过
            writeVlaModelEntryData(FahVLAStrucDao.queryVlaModelDataFromId(ObjectConverterFactory.getLong(id), true));
        } else {
            // The confirm is asynchronous, so in this branch the rule entries stay empty until the
            // "show_notpublish_data" callback runs.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("show_notpublish_data", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("存在上一次修改未发布数据，是否加载上次修改未发布数据，若选否则不" +
                            "加载上次修改数据并还原至上一次发布版本数据。", "FahVlaStrucEditPlugin_2",
                            "fi-ai-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBackListener
            );
        }

        // 当前界面可点
        this.getView().setVisible(true, "btn_ok");
        this.getView().setVisible(false, "publish");

        // mergefield holds a JSON list of ids. Its display text mergefieldstr is rebuilt from the
        // structure names that FahVlaDataDao returns for that list.
        Object mergefield = this.getModel().getValue("mergefield");
        if (StringUtils.isNotBlank(mergefield)) {
            List<Object> dataCol = SerializationUtils.fromJsonString(mergefield.toString(), List.class);
            this.getModel().setValue("mergefieldstr", FahVlaDataDao.queryVlaStrucName(dataCol));
        }

    }

    /**
     * Caps entryentity2 at five rows. When a sixth row arrives (size 6 > 5), the user is warned,
     * the last element is removed from the collection, and the grid is refreshed so the view
     * matches the data.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        if ("entryentity2".equalsIgnoreCase(name)) {
            DynamicObjectCollection baseentryentity = this.getModel().getEntryEntity("entryentity2");
            if (baseentryentity.size() > 5) {
                this.getView().showErrorNotification(ResManager.loadKDString("分户账主要用于分类查询，过多的计算规则会大幅度降低性能，因此限定数据计算规则数量不超过5个，若您有更多的计算需求，请使用报表或者分析类产品。", "FahVlaModelEditPlugin_1", "fi-ai-formplugin"
                ));
                baseentryentity.remove(baseentryentity.size() - 1);
                this.getView().updateView("entryentity2");
            }
        }
    }

    /**
     * Reacts to structure and merge-field edits. Only the first change in the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();
        data.getRowIndex();

        // A new structure invalidates everything keyed to the old one. All three rule entries and
        // pkfields are cleared, schemeid is copied from the structure's schema, and entryentity1
        // is refilled exactly as in afterBindData. A null or unchanged value leaves the entries
        // untouched.
        if ("refstructure".equalsIgnoreCase(propName)) {
            // 数据结构未变化时，不需要覆盖之前填写的数据内容
            Object newValue = data.getNewValue();
            Object oldValue = data.getOldValue();
            if (null != newValue && !newValue.equals(oldValue)) {
                // 清空之前录入的信息
                this.getModel().deleteEntryData("entryentity1");
                this.getModel().deleteEntryData("entryentity");
                this.getModel().deleteEntryData("entryentity2");
                this.getModel().setValue("pkfields", null);

                // 带入schemeid
                this.getModel().setValue("schemeid", ((DynamicObject) newValue).getLong("schema.id"));

                // 根据选取的数据结构，给账户渠道一部分赋值
                try (DataSet dataSet = FahVLAStrucDao.queryStrucDataFromId(ObjectConverterFactory.getLong(((DynamicObject) newValue).getPkValue()), false)) {
                    for (Row row : dataSet) {
                        String ffieldsrctype = row.getString("ffieldsrctype");
                        if ("2".equalsIgnoreCase(ffieldsrctype)) {
                            // 创建新行
                            int currRow = this.getModel().createNewEntryRow("entryentity1");
                            this.getModel().setValue("cunumber", row.get("fnumber"), currRow);
                            this.getModel().setValue("cuname", row.get("fname"), currRow);
                            this.getModel().setValue("refstrucentryid", row.get("fentryid"), currRow);
                        }
                    }
                }
            }
        }

        // mergefieldstr and mergefield are kept paired. Blanking the text clears the stored id
        // list, and setting the id list regenerates the text from a name lookup.
        if ("mergefieldstr".equalsIgnoreCase(propName)) {
            Object newValue = data.getNewValue();
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue("mergefield", null);
            }
        } else if ("mergefield".equalsIgnoreCase(propName)) {
            Object newValue = data.getNewValue();
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue("mergefieldstr", null);
            } else {
                List<Object> dataCol = SerializationUtils.fromJsonString(newValue.toString(), List.class);
                this.getModel().setValue("mergefieldstr", FahVlaDataDao.queryVlaStrucName(dataCol));
            }

        }
    }

    /**
     * Handles the unpublished-data prompt raised in afterBindData. Yes loads the temporary-table
     * rules. No loads the main-table rules, then resyncs the temporary table from the main table
     * so the discarded edits are gone for the next open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        Object value = this.getModel().getValue("id");
        if ("show_notpublish_data".equalsIgnoreCase(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 加载临时表的数据内容
                this.writeVlaModelEntryData(FahVLAStrucDao.queryVlaModelDataFromId(ObjectConverterFactory.getLong(value), true));
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                // 加载主表的数据内容
                this.writeVlaModelEntryData(FahVLAStrucDao.queryVlaModelDataFromId(ObjectConverterFactory.getLong(value), false));
                // 从主表重新加载数据后，同步临时表的数据内容，并且在界面给出提示
                FahVLAStrucDao.writeModelTmpTable(ObjectConverterFactory.getLong(value));
                this.getView().showSuccessNotification(ResManager.loadKDString("已清除上一次修改的未发布数据。", "FahVlaStrucEditPlugin_3", "fi-ai-formplugin"));

            }
        }
    }

    /**
     * 单据初始化过程中，按照发布状态，不同的情况对界面赋予不同的数据
     *
     * @param rows 模型规则数据
     */
    private void writeVlaModelEntryData(DataSet rows) {

        if (rows == null) return;

        try {
            for (Row data : rows) {
                String fruletype = data.getString("fruletype");

                if ("0".equalsIgnoreCase(fruletype)) {
                    int currIndex = this.getModel().createNewEntryRow("entryentity");
                    // The stored entry id is kept on the row, so saveCurrDataToTemp reuses it
                    // instead of drawing a new one.
                    this.getModel().setValue("entryentity.id", data.getLong("fentryid"), currIndex);
                    // filter receives the readable description and filterdesc the stored
                    // expression, matching how closedCallBack fills them from the filter dialog
                    // (text into filter, JSON condition into filterdesc).
                    this.getModel().setValue("filter", data.getString("fexpressiondesc"), currIndex);
                    this.getModel().setValue("filterdesc", data.getString("fexpression"), currIndex);
                    this.getModel().setValue("vladc", data.getString("ftransdirection").trim(), currIndex);
                } else if ("2".equalsIgnoreCase(fruletype)) {
                    int currIndex = this.getModel().createNewEntryRow("entryentity2");
                    this.getModel().setValue("queryname", data.get("fbanlancename"), currIndex);

                    this.getModel().setValue("calrule", data.get("frefcalcruleid"), currIndex);
                } else if ("1".equalsIgnoreCase(fruletype)) {
                    Long frefsrcfieldid = data.getLong("frefsrcfieldid");
                    // Direction "L" targets calruleleft; any other value targets calruleright. The
                    // value is trimmed first, so padded stored values still compare equal.
                    String dc = data.getString("ftransdirection").trim();
                    Long frefcalcruleid = data.getLong("frefcalcruleid");

                    int currRow = -1;

                    String number = dc.equalsIgnoreCase("L") ? "calruleleft" : "calruleright";

                    // 查找引用字段对应的行
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity1");

                    // Scans every row, so the last row whose refstrucentryid equals frefsrcfieldid
                    // wins. If none matches, currRow stays -1 and the rule is not written to any
                    // row.
                    for (int i = 0; i < entryentity.size(); i++) {
                        DynamicObject entry = entryentity.get(i);
                        Object refstrucentryid = entry.get("refstrucentryid");

                        if (frefsrcfieldid.equals(refstrucentryid)) {
                            currRow = i;
                        }
                    }

                    if (currRow >= 0) {
                        this.getModel().setValue(number, frefcalcruleid, currRow);
                    }
                }
            }
        } finally {
            rows.close();
        }

    }

    /**
     * Runs before Save only. It rejects numbers with characters outside letters, digits and
     * underscore ("ab-1" cancels the save, "ab_1" passes), refuses to save when no structure is
     * chosen, then records the structure's current version number.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {

            Object number = this.getModel().getValue("number");

            if (!StringUtils.isBlank(number) && !number.toString().matches("^[a-zA-Z0-9_]+$")) {
                this.getView().showErrorNotification(ResManager.loadKDString("编码只能是英文、数字、下划线。", "FahVlaModelEditPlugin_4", "fi-ai-formplugin"));
                args.setCancel(true);
                return;
            }

            // 保存字段结构模型的版本信息
            Object value = this.getModel().getValue("refstructure");
            if (value == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写数据结构模型。", "FahVlaModelEditPlugin_0", "fi-ai-formplugin"));
                args.setCancel(true);
                return;
            }
            this.getModel().setValue("refstructurevernum", FahVLAStrucDao.queryStrucVersion(ObjectConverterFactory.getLong(((DynamicObject) value).getPkValue())));

            // 如果regcktable 为空， 则执行下面的操作 ， 填充regcktable存储的分户账表
            if (StringUtils.isBlank(this.getModel().getValue("regcktable"))) {
                // regcktable is derived only while it is blank. After the first save, changing the
                // number does not rename the table reference.
                this.getModel().setValue("regcktable", FahVlaModelEditPlugin.table_pre + ObjectConverterFactory.getString(number).toLowerCase());
            }

            // 设置结构发布状态为新数据
            this.getModel().setValue("lastreleasestatus", TaskStatusEnum.NEW.getCode());

            // 设置页面缓存，标记正在保存
            this.getPageCache().put(cache_save_data, "doing");
        }
    }

    /**
     * After a save, the page-cache flag is removed whatever the outcome. Only a successful save
     * copies the rules to the temporary table and swaps the save button for publish.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (operateKey.equalsIgnoreCase("save")) {
            // 删除save 过程中存储的页面缓存内容
            this.getPageCache().remove(cache_save_data);
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 保存当前的规则数据到临时模型表
                this.saveCurrDataToTemp();
                this.getView().setVisible(false, "bar_save");
                this.getView().setVisible(true, "publish");
            }
        } else if ("batchfillentry".equalsIgnoreCase(operateKey)) {
            // 批量填充字段数据的问题，帮助用户做前端数据处理
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            if (rowIndex < 0) {
                return;
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            EntryViewType entryViewType = entryGrid.getEntryState().getEntryViewType();
            if (EntryViewType.TiledView.equals(entryViewType)) {
                return;
            }
            String descFieldKey = entryGrid.getEntryState().getFocusField();
            String currFieldKey = descFieldKey.equalsIgnoreCase("filter") ? "filterdesc"
                    : "";
            if (StringUtils.isBlank(currFieldKey)) {
                return;
            }
            Object value = this.getModel().getValue(currFieldKey, rowIndex);
            int maxIndex = this.getModel().getEntryRowCount("entryentity");
            for (int i = rowIndex + 1; i < maxIndex; i++) {
                this.getModel().setValue(currFieldKey, value, i);
            }
        }
    }

    /**
     * Deletions are refused while the save flag is set, so entry collections cannot shrink
     * mid-save.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // 保存校验
        String saveKey = this.getPageCache().get(cache_save_data);
        if ("doing".equalsIgnoreCase(saveKey)) {
            e.setCancel(true);
            return;
        }
        if ("entryentity2".equalsIgnoreCase(e.getEntryProp().getName()) && Arrays.stream(e.getRowIndexs()).anyMatch(i -> i == 5)) {
            e.setCancel(true);
        }

    }

    /**
     * Snapshots the three entries into rows for the temporary rule table and hands them to
     * insertModelTmpTable under the model id. Each row holds entry id, model id, rule type, seq,
     * referenced field id, direction, two expression strings, calculation-rule id and query name.
     */
    private void saveCurrDataToTemp() {

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
        DynamicObjectCollection entryentity2 = this.getModel().getEntryEntity("entryentity2");

        // Allocates the most new ids the loop could need: one per filter row, two per account row
        // (left and right), one per balance row. For 3, 4 and 2 rows that is 3 + 8 + 2 = 13 ids;
        // idIndex consumes them in order.
        long[] tFahVlaModelRuleTmps = DB.genLongIds("t_fah_vla_model_rule_tmp", entryentity.size() + entryentity1.size() * 2 + entryentity2.size());

        Long id = ObjectConverterFactory.getLong(this.getModel().getValue("id"));
        int idIndex = 0;
        // entryentity 和 rule差别较大， 因此根据ruletype 分开处理
        List<Object[]> params = new ArrayList<>(entryentity.size());

        for (DynamicObject data : entryentity) {
            Long entryId;
            Object id_entry = data.get("id");
            // A row with a blank or zero id gets the next generated id. Rows already carrying an
            // id keep it, so reloaded rules keep their identity across saves.
            if (StringUtils.isBlank(id_entry) || ObjectConverterFactory.getLong(id_entry) == 0l) {
                entryId = tFahVlaModelRuleTmps[idIndex++];
            } else {
                entryId = ObjectConverterFactory.getLong(id_entry);
            }
            params.add(new Object[]{entryId,
                    id,
                    '0',
                    data.getInt("seq"),
                    0L,
                    data.getString("vladc"),
                    data.getString("filterdesc"),
                    data.getString("filter"),
                    0L,
                    ""});
        }

        // Account rows produce up to two type "1" rules, "L" and "R", each always with a fresh id.
        // A row with neither rule set produces nothing.
        for (DynamicObject data : entryentity1) {
            // fruletype = 1，左右方向分别处理
            Object calruleleft = data.get("calruleleft");
            Object calruleright = data.get("calruleright");
            if (StringUtils.isNotBlank(calruleleft)) {
                params.add(new Object[]{
                        tFahVlaModelRuleTmps[idIndex++],
                        id,
                        '1',
                        data.getInt("seq"),
                        data.getLong("refstrucentryid"),
                        "L",
                        "",
                        "",
                        ((DynamicObject) calruleleft).getLong("id"),
                        ""
                });
            }
            if (StringUtils.isNotBlank(calruleright)) {
                params.add(new Object[]{
                        tFahVlaModelRuleTmps[idIndex++],
                        id,
                        '1',
                        data.getInt("seq"),
                        data.getLong("refstrucentryid"),
                        "R",
                        "",
                        "",
                        ((DynamicObject) calruleright).getLong("id"),
                        ""
                });
            }
        }

        // Balance rows get direction "B". A row without calrule is skipped, though a fresh id may
        // already have been consumed for it.
        for (DynamicObject data : entryentity2) {
            Long entryId;
            Object id_entry = data.get("id");
            if (StringUtils.isBlank(id_entry) || ObjectConverterFactory.getLong(id_entry) == 0l) {
                entryId = tFahVlaModelRuleTmps[idIndex++];
            } else {
                entryId = ObjectConverterFactory.getLong(id_entry);
            }
            Object calrule = data.get("calrule");
            if (StringUtils.isNotBlank(calrule)) {
                params.add(new Object[]{entryId,
                        id,
                        '2',
                        data.getInt("seq"),
                        0L,
                        "B",
                        "",
                        "",
                        ((DynamicObject) calrule).getLong("id"),
                        data.getString("queryname")});
            }
        }

        FahVLAStrucDao.insertModelTmpTable(params, id);

    }


    /**
     * Publishing calls publishVlaModel for this one id, then records the modifier, the time, the
     * completed status and activeversion + 1 on the model. After a first publish, activeversion 1
     * makes afterBindData offer the unpublished-data prompt on later opens.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equalsIgnoreCase("publish")) {
            Long id = (Long) this.getModel().getValue("id");
            FahVlaStrucUtils.publishVlaModel(Collections.singletonList(id), true);
            this.getModel().setValue("modifier", Long.valueOf(RequestContext.get().getUserId()));
            this.getModel().setValue("modifytime", new Date());
            this.getModel().setValue("lastreleasestatus", TaskStatusEnum.COMPLETED.getCode());
            int activeversion = (int) this.getModel().getValue("activeversion");
            this.getModel().setValue("activeversion", activeversion + 1);
            this.getView().setVisible(false, "publish");
            this.getView().setVisible(true, "bar_save");
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "FahVlaStrucEditPlugin_1", "fi-ai-formplugin"));
        }
    }

    /**
     * Routes the filter and merge-field clicks to showOtherForm with the parameter key the dialog
     * expects and the field whose current value it receives.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        switch (ctlSource.getKey()) {
            case "filter":
                this.showOtherForm("fah_vla_filter", "filterdata", "filterdesc");
                break;
            case "mergefieldstr":
                this.showOtherForm("fah_vla_merge_field", "selectfieldids", "mergefield");
                break;
        }
    }

    /**
     * Opens a modal dialog only when a structure is chosen. It passes the structure id as strucid
     * plus the current field value, and uses the dialog's form id as the callback action id so
     * closedCallBack can tell the dialogs apart.
     */
    private void showOtherForm(String entityName, String dataFieldKey, String dataField) {
        Object refstructure = this.getModel().getValue("refstructure");
        if (refstructure == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写数据结构模型。", "FahVlaModelEditPlugin_0", "fi-ai-formplugin"));
            return;
        }
        FormShowParameter filterParam = new FormShowParameter();
        filterParam.setFormId(entityName);
        filterParam.getOpenStyle().setShowType(ShowType.Modal);
        filterParam.setCloseCallBack(new CloseCallBack(this.getClass().getName(), entityName));
        filterParam.setCustomParam("strucid", ObjectConverterFactory.getLong(((DynamicObject) refstructure).getPkValue()));
        filterParam.setCustomParam(dataFieldKey, this.getModel().getValue(dataField));
        this.getView().showForm(filterParam);
    }

    /**
     * Writes dialog results back. The filter dialog returns a CRCondition whose condition is
     * stored as JSON in filterdesc and whose readable text goes to filter, both on the current
     * entryentity row. The merge dialog's result becomes mergefield, whose change event then
     * refreshes mergefieldstr. A null result leaves values unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

        if (actionId.equalsIgnoreCase("fah_vla_filter") && returnData != null) {

            CRCondition data = (CRCondition) returnData;

            String expression = SerializationUtils.toJsonString(data.getFilterCondition());
            String expressionDesc = data.getExprTran();

            this.getModel().setValue("filter", expressionDesc, rowIndex);
            this.getModel().setValue("filterdesc", expression, rowIndex);
        }
        if (actionId.equalsIgnoreCase("fah_vla_merge_field") && returnData != null) {
            this.getModel().setValue("mergefield", returnData.toString(), rowIndex);
        }
    }


    /**
     * Narrows F7 lists to the chosen structure: pkfields to the structure's source-dimension ids,
     * and the three calculation-rule pickers to rules whose struc.id equals it. With no structure,
     * no filter is added.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Object source = beforeF7SelectEvent.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();

        Object value = this.getModel().getValue("refstructure");
        if (value == null) return;
        switch (key) {
            case "pkfields":
                List<Long> srcDimIds = FahVLAStrucDao.queryStrucSrcDimIds(ObjectConverterFactory.getLong(((DynamicObject) value).getPkValue()));
                beforeF7SelectEvent.addCustomQFilter(new QFilter("id", "in", srcDimIds));
                break;
            case "calruleleft":
            case "calruleright":
            case "calrule":
                beforeF7SelectEvent.addCustomQFilter(new QFilter("struc.id", "=", ObjectConverterFactory.getLong(((DynamicObject) value).getPkValue())));
                break;
        }

    }

    /**
     * Turns off the unsaved-change check, so closing the form never prompts.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }
}

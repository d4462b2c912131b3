/*
 * Collects source bill types in an entry grid and submits a merge request for the tasks of those
 * types that push only to the general ledger. The bill-type lookup filter is reset in
 * registerListener and afterCreateNewData, and it offers the registered bill numbers minus those
 * already in the grid. Clicking OK queries the qualifying task ids and submits them. On success it
 * returns true to the parent and closes; otherwise it shows a tip.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.dao.task.FahRequestTaskDaoImpl;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

/**
 * 提交新任务的插件
 */
public class FahSubmitNewTaskPlugin extends AbstractFormPlugin {

    /** 业务类型 **/
    static final String KEY_SRC_BILL_TYPE = "srcbilltype";

    /** 按钮id **/
    static final String OP_BTN_OK = "btnok";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(OP_BTN_OK);
        // The filter is computed from the grid's entries at the moment of each call.
        this.setBillTyperFilter();
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        this.setBillTyperFilter();
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case OP_BTN_OK:
                this.submitNewTask();
                break;
            default:
                break;
        }
    }

    /**
     * 设置业务类型过滤条件
     */
    private void setBillTyperFilter() {
        final BasedataEdit billEdit = (BasedataEdit) this.getControl(KEY_SRC_BILL_TYPE);
        billEdit.setQFilter(this.getSrcBillFilter());
    }

    /**
     * 获取单据过滤条件
     *
     * @return 排除已选单据后的过滤条件
     */
    private QFilter getSrcBillFilter() {
        final Set<String> regBillNumbers = FahRegBillDao.getRegBillNumbers();
        // 获取已经选择的数据
        final Collection<String> srcBillType = this.getSrcBillType();
        // Removes ids already chosen so the lookup offers only bill types not yet in the grid.
        regBillNumbers.removeAll(srcBillType);
        return new QFilter("id", "in", regBillNumbers);
    }

    /**
     * 获取单据类型
     *
     * @return 单据类型
     */
    private Collection<String> getSrcBillType() {
        final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The set drops duplicate types, and rows with an empty bill type are skipped.
        final Set<String> billTypes = new HashSet<>(16);
        for (final DynamicObject obj : entryEntity) {
            final DynamicObject srcBill = obj.getDynamicObject(KEY_SRC_BILL_TYPE);
            if (srcBill != null) {
                billTypes.add(srcBill.getString("id"));
            }
        }
        return billTypes;
    }

    /**
     * 提交新任务
     */
    private void submitNewTask() {
        // 获取单据类型传总账的任务ID
        final Collection<Long> mergeTaskIds = FahRequestTaskDaoImpl.queryOnlyPushGLTaskId(this.getSrcBillType());
        // If no selected type has a task that only pushes to the general ledger, nothing is
        // submitted and the form stays open.
        if (mergeTaskIds.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("没有符合传总账条件的任务。", "FahSubmitNewTaskPlugin_0", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // 提交任务
        final BillDataProcessErrorCategoryEnum result = BuildEvtDataUtil.createMergeRequest2(mergeTaskIds);
        // A null result means no error category, so the parent gets true; otherwise the category's
        // description is shown.
        if (result == null) {
            this.getView().returnDataToParent(true);
            this.getView().close();
        } else {
            this.getView().showTipNotification(result.getCustomDesc());
        }

    }
}

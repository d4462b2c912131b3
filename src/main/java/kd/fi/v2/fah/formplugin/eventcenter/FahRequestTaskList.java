/*
 * Backs the list of event-delivery request tasks. It shows the new-task button only under one
 * optimizer mode and the right permission, and opens detail forms when a count or the task number
 * is clicked. It also turns a "billno#" filter value into a filter on the ids of matching tasks,
 * and merges selected finished create-event tasks into one new request. The hyperlink handlers
 * share getTaskType, which reads one task's tasktype to decide what the opened form receives.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.constant.enums.FahPermItemIdEnum;
import kd.fi.v2.fah.constant.enums.event.BillDataProcessErrorCategoryEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dao.task.FahRequestTaskDaoImpl;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.task.status.TaskStatusEnum;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

/**
 * 事件投递任务主动调度执行结果列表
 */
public class FahRequestTaskList extends AbstractTreeListPlugin {


    /**
     * Toolbar item key shared by the itemClick dispatch and by showSubmitNewTaskBtn, which sets
     * its visibility.
     */
    public static final String BTN_NEW_TASK = "btn_newtask";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Button visibility is decided only here, when the list's data is first created.
        showSubmitNewTaskBtn();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only BTN_NEW_TASK starts an action; any other key does nothing here.
        switch (itemKey) {
            case BTN_NEW_TASK:
                submitNewTask();
                break;
            case "btn_batchexcute":
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling suppresses the default hyperlink behaviour, so only the forms opened below
        // appear.
        args.setCancel(true);
        // The focused row's primary key is cast to Long, so every branch assumes numeric task ids.
        Long pkId = (Long) ((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId();
        // Both count columns open the same bill list with identical parameters: the task id and
        // its task type.
        if ("requestbillcnt".equals(args.getFieldName()) || "failbillcnt".equals(args.getFieldName())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fah_request_bill_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("requestId", pkId);
            //根据id查询任务的工作态
            showParameter.setCustomParam("eventGenOpr", getTaskType(pkId));
            this.getView().showForm(showParameter);
        } else if ("processevtcnt".equals(args.getFieldName())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("fah_event");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("requestId", pkId);
            //根据工作态展示不同的事件主列表
            String taskType = getTaskType(pkId);
            // isPreview is true only for the preview-interface-voucher code; a task that cannot be
            // found defaults to CREATE_EVENT_DELIVER_GL, giving false.
            boolean isPreview = FahEventGenOprEnum.PREVIEW_INTERFACE_VOUCHER.getCode().equals(taskType);
            showParameter.setCustomParam("isPreview", isPreview);
            this.getView().showForm(showParameter);
        } else if ("nogenevtcnt".equals(args.getFieldName())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("fah_task_noevt_bills");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("requestId", pkId);
            this.getView().showForm(showParameter);
        }else if ("taskno".equals(args.getFieldName())) {
            //根据工作态展示不同的事件批量处理结果表单
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("fah_gen_result");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("eventGenOpr", getTaskType(pkId));
            showParameter.setCustomParam("requestId", pkId);

            String taskType = getTaskType(pkId);
            boolean isPreview = FahEventGenOprEnum.PREVIEW_INTERFACE_VOUCHER.getCode().equals(taskType);
            showParameter.setCustomParam("isPreview", isPreview);

            this.getView().showForm(showParameter);
        }

    }

        @Override
        public void setFilter(SetFilterEvent e) {
            super.setFilter(e);
            // Position of the "billno#" filter to replace; -1 means none was found and the filters
            // stay as they are.
            int index = -1;
            QFilter newQfilter = null;
            for(int i = 0; i< e.getQFilters().size(); i++){
                QFilter qFilter = e.getQFilters().get(i);
                Object value = qFilter.getValue();
                if (value instanceof String && ((String) value).startsWith("billno#")) {
                    index = i;
                    // The bill number is the text between the first and any second '#', for example
                    // "billno#AP001" gives "AP001" and "billno#" gives "", trimmed before the lookup.
                    String billNo = ((String) value).split("#", -1)[1];
                    //关键逻辑：①先计算出like的结果行数，如果超过系统参数fah.requesttask.billno.like.max，提示用户，并移除该单据编号条件；否则，情况②
                    //②根据billNo找到所有的任务，并替换原来的billNo查询
                    List<Long> pks = FahRequestTaskDaoImpl.queryTaskByBillNo(billNo.trim());
                    // Limit from the system parameter, 10000 when unset.
                    String maxStr = SysParamConfig.get("fah.requesttask.billno.like.max", "10000");
                    int max = Integer.parseInt(maxStr);
                    // Example: 12000 matching tasks with a limit of 10000 shows the tip, drops the
                    // bill-number condition and returns before setOrderBy, so the createtime
                    // ordering is not applied.
                    if (pks.size() > max) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("输入的条件查询返回的单据数量大于%1$d，请修改条件后重新查询。", "FahRequestTaskList_1", "fi-ai-formplugin", new Object[0]), max));
                        e.getQFilters().remove(index);
                        return;
                    }
                    // Task ids replace the bill-number text, so the list query filters on id
                    // instead.
                    newQfilter = new QFilter("id", "in", pks);
                }
            }
            // The swap happens after the loop so the list is not changed while it is being
            // indexed.
            if(index>=0){
                e.getQFilters().remove(index);
                e.getQFilters().add(newQfilter);
            }
            // Newest tasks first.
            e.setOrderBy("createtime desc");
        }

    private static String getTaskType(Long taskId) {
        DynamicObject task = QueryServiceHelper.queryOne("fah_request_task", "tasktype", new QFilter[]{new QFilter("id", "=", taskId)});
        // Fallback type used when no task row exists for the id.
        String taskType = FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL.getCode();
        if(task!=null){
            taskType = task.getString("tasktype");
        }
        return taskType;
    }

    private void submitNewTask() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        if(selectedRows==null || selectedRows.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一行创建记录。", "FahRequestTaskList_2", "fi-ai-formplugin", new Object[0]));
            return;
        }
        //只有类型为创建事件且执行进展已完成的可以发起任务，其它不行
        List<Long> selectedIds = this.getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
        Set<FourTuple<Long, String, String, String >> taskInfo = FahRequestTaskDaoImpl.queryTaskTypeByRequestIds(selectedIds);
        Set<Long> finalRequestIds = new HashSet<>(selectedIds.size());
        Set<String> nonFinalRequestNos = new HashSet<>(selectedIds.size());
        // Tuple fields: item1 task id, item2 task number shown to the user, item3 task type, item4
        // status code.
        for(FourTuple<Long, String, String, String> task : taskInfo){
            // A task is eligible only when its type is CREATE_EVENT and its status is COMPLETED;
            // any other pair puts its number on the rejection list.
            if(FahEventGenOprEnum.CREATE_EVENT.getCode().equals(task.item3) && TaskStatusEnum.COMPLETED.getCodeStringValue().equals(task.item4)){
                finalRequestIds.add(task.item1);
            }else {
                nonFinalRequestNos.add(task.item2);
            }
        }
        // All or nothing: one ineligible task blocks the whole submission, and the message lists
        // every rejected number joined by commas.
        if(!nonFinalRequestNos.isEmpty()){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("事件创建记录%1$s不是已完成的创建最终事件”记录，请重新选择。", "FahRequestTaskList_3", "fi-ai-formplugin", new Object[0]), String.join(",", nonFinalRequestNos)));
            return;
        }
        //合并发起
        BillDataProcessErrorCategoryEnum success = BuildEvtDataUtil.createMergeRequest2(finalRequestIds);
        if(success == null){
            this.getView().showSuccessNotification(ResManager.loadKDString("成功提交传总账任务。", "FahRequestTaskList_4", "fi-ai-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(success.getCustomDesc());

        }
    }

    private void showSubmitNewTaskBtn(){
        String createXlaMode = FahOptimizeControlPanel.getCreateXlaMode();
        // Only create mode "3" can show the button; every other mode hides it.
        boolean isShow = "3".equals(createXlaMode);
        if (isShow) {
            // The current user needs the FAH_SUBMIT_NEW_TASK permission item on the fah_event
            // entity, and the button's visibility follows the check's result.
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "2FMS=8GUFGGN", "fah_event", FahPermItemIdEnum.FAH_SUBMIT_NEW_TASK.getId());
            this.getView().setVisible(hasPerm, BTN_NEW_TASK);
        } else {
            this.getView().setVisible(false, BTN_NEW_TASK);
        }
    }
}

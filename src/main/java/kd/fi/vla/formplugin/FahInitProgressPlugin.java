/*
 * Drives a dashboard form that shows how far the initial data synchronisation of one selected
 * database system has got. The selected system's id is kept as a string in the page cache. Every
 * refresh path reads it from there and calls refreshInitSyncGuide: progress-bar polling, the
 * refresh button, a property change and the confirm callbacks. That method clears the model, then
 * recounts tasks per sync type, rebuilds one entry row per model and caches any exception text for
 * the error dialog. Clicks start, redo or deep-clean sync tasks, or force-release sync locks, and
 * the destructive ones wait for a Yes in confirmCallBack.
 */
package kd.fi.vla.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.vla.FahUJInitSyncDataDao;
import kd.fi.vla.fah.schedule.FahUJInitASyncDataTask;
import kd.fi.vla.fah.tasks.FahUJRedoASyncTask;

/**
 * Acts as both the progress-bar listener and the confirm callback target, so one instance receives
 * polling ticks, clicks and dialog results and shares the same page cache across them.
 */
public class FahInitProgressPlugin extends AbstractFormPlugin implements ProgresssListener, IConfirmCallBack {

    /**
     * Page-cache key holding the selected database system id as a decimal string; when it is blank
     * or absent, refreshProgress, onProgress and handleInitSync return early or stop with an
     * error.
     */
    private static final String BASEDATASYSTEM_CACHEKEY = "fah_basedatasystem_cachekey";
    /**
     * Cache key for the init-sync exception text; collectionExceptionInfo puts or removes it on
     * every refresh, and handleShowErrorMessage passes it to the error dialog.
     */
    private static final String SHOW_ERROR_MESSAGE_CACHEKEY = "fah_initsync_error_message_cachekey";
    /**
     * Cache key for the JSON of per-model exception messages, kept in step with
     * SHOW_ERROR_MESSAGE_CACHEKEY by the same refresh.
     */
    private static final String SHOW_VLAERROR_MESSAGE_CACHEKEY = "fah_vlasync_error_message_cachekey";
    /**
     * Cache key holding the id of the system on which a normal redo was last started;
     * showRedoButton compares it with the selected id to choose between the redo and deep-clean
     * buttons.
     */
    private static final String HASREDOERROR = "vlasync_has_redo";

    /**
     * Sync type code to field-name prefix; rows whose type is not a key here are ignored by
     * calculateUJTaskProgress.
     */
    private static final Map<String, String> typeMap = new HashMap<>();
    /**
     * Status code to field-name suffix, so type "1" with status "4" writes its count into field
     * acctdone.
     */
    private static final Map<String, String> statuMap = new HashMap<>();
    /**
     * System parameter key to the model field that showParameter fills for display.
     */
    private static final Map<String, String> aiSystemMap = new HashMap<>();

    static {
        typeMap.put("1", "acct");
        typeMap.put("2", "biz");
        typeMap.put("9", "uj");

        statuMap.put("0", "notstart");
        statuMap.put("2", "running");
        statuMap.put("4", "done");
        statuMap.put("8", "fail");

        aiSystemMap.put("fah.universal.journal.default.schemeId", "defaultschemaid");
        aiSystemMap.put("fah.data.sync.uj.auto.delta.sync", "autosync");
        aiSystemMap.put("fah.open.split.ddl", "splitddl");
        aiSystemMap.put("fah.data.sync.uj.sync.after.bizdata.completed", "bizdatacomplete");
        aiSystemMap.put("fah.universal.journal.dbroute", "ckdbroute");
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin on the bar makes the platform call onProgress on each tick once
        // afterBindData has called start().
        super.registerListener(e);
        ProgressBar progressBar = this.getView().getControl("progressbarap");
        progressBar.addProgressListener(this);

        // add click listener
        this.addClickListeners("showerrormessage", "initsync", "redotask", "finderror", "refresh", "clearredo", "clearlock");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The shortcut is registered before the early branches, so shift+m works even when no
        // system can be found.
        setShortCuts();
        Object basedatasystem = this.getModel().getValue("basedatasystem");
        if (basedatasystem == null) {
            long basedatasystemId = FahUJInitSyncDataDao.getEnableBaseDataSystem();
            // A return of -1 means no enabled system exists; the cache stays empty, so the polling
            // and refresh paths do nothing.
            if (basedatasystemId == -1) {
                this.getView().showErrorNotification(ResManager.loadKDString("不存在启用的数据库体系数据，无法查看任务进度看板。", "FahInitProgressPlugin_0", "fi-ai-formplugin"));
            } else {
                this.getModel().setValue("basedatasystem", basedatasystemId);
                // The id is cached before the refresh below, because showRedoButton reads the
                // selected id from the cache rather than from the argument.
                this.getPageCache().put(BASEDATASYSTEM_CACHEKEY, Long.toString(basedatasystemId));

                this.visableButton(basedatasystemId);
                ProgressBar bar = this.getView().getControl("progressbarap");
                bar.setPercent(refreshInitSyncGuide(basedatasystemId));
            }
        } else {
            // A preset system only has its id cached; the counts are filled later by the progress
            // bar's polling.
            long basedatasystemId = ((DynamicObject) basedatasystem).getLong("id");
            this.getPageCache().put(BASEDATASYSTEM_CACHEKEY, Long.toString(basedatasystemId));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        // Only the keys registered in registerListener reach this switch; any other key falls
        // through to default and does nothing.
        switch (key) {
            case "initsync":
                handleInitSync();
                break;
            case "redotask":
                handleRedoTask();
                break;
            case "clearredo":
                handleClearRedo();
                break;
            case "finderror":
                handleFindError();
                break;
            case "refresh":
                handleRefresh();
                break;
            case "showerrormessage":
                handleShowErrorMessage();
                break;
            case "clearlock":
                handleClearLock();
                break;
            default:
                break;
        }
    }

    private void handleInitSync() {
        String basedataSystemIdStr = this.getPageCache().get(BASEDATASYSTEM_CACHEKEY);
        if (StringUtils.isBlank(basedataSystemIdStr)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写数据库体系。", "FahInitProgressPlugin_1", "fi-ai-formplugin"));
            return;
        }
        // The task's call() runs on this request thread; a non-blank return is an error message,
        // and a blank one means the sync was started.
        String errorTaskMessage = (new FahUJInitASyncDataTask(ObjectConverterFactory.getLong(basedataSystemIdStr), Boolean.FALSE)).call();
        if (StringUtils.isNotBlank(errorTaskMessage)) {
            this.getView().showErrorNotification(errorTaskMessage);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("初始化数据同步开始执行，详细信息请查询数据同步任务看板。", "FahInitBalanceListPlugin_11", "fi-ai-formplugin"));
        }
    }

    private void handleRedoTask() {
        String basedataSystemIdStr = this.getPageCache().get(BASEDATASYSTEM_CACHEKEY);
        // for showing redo task
        this.getPageCache().put(HASREDOERROR, basedataSystemIdStr);
        String errorTaskMessage = new FahUJRedoASyncTask(ObjectConverterFactory.getLong(basedataSystemIdStr), Boolean.FALSE).redoTask();
        if (StringUtils.isNotBlank(errorTaskMessage)) {
            this.getView().showErrorNotification(errorTaskMessage);
        }
        // Refreshing right away shows the redo's effect and lets showRedoButton swap the buttons.
        refreshProgress();
    }

    private void handleClearRedo() {
        // Nothing runs until the user answers; the callback id "clearredo" is matched in
        // confirmCallBack, which runs executeClearRedoTask only on Yes.
        this.getView().showConfirm(ResManager.loadKDString("深度清理重试会涉及到对当前全部已同步数据进行清理,操作不可逆，需要长时间等待，请确认？", "FahInitProgressPlugin_2", "fi-ai-formplugin"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearredo", (IFormPlugin) this));
    }

    private void handleFindError() {
        FormShowParameter showParameter_error = new FormShowParameter();
        showParameter_error.setFormId("fah_autochecktool");
        showParameter_error.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter_error.setParentPageId(this.getView().getPageId());
        // The cached id is passed as a string, or null when no system is selected.
        showParameter_error.setCustomParam("basedatasysytemid", this.getPageCache().get(BASEDATASYSTEM_CACHEKEY));
        this.getView().showForm(showParameter_error);
    }

    private void handleRefresh() {
        refreshProgress();
    }

    private void handleShowErrorMessage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_initsyncerrorinfo");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());

        // Either value may be null when the last refresh found no exception of that kind and
        // removed the cache entry.
        showParameter.setCustomParam("inituj_syncexceptioninfo", this.getPageCache().get(SHOW_ERROR_MESSAGE_CACHEKEY));
        showParameter.setCustomParam("vlamodel_syncexceptioninfo", this.getPageCache().get(SHOW_VLAERROR_MESSAGE_CACHEKEY));

        this.getView().showForm(showParameter);
    }

    /**
     * 处理清除同步锁的操作。
     * 检查当前是否有任何数据库体系被锁定，并在用户确认后清除这些锁定，以重新允许执行同步任务。
     */
    private void handleClearLock() {
        // 查询当前被锁定的数据库体系ID
        Set<Long> lockedIds = FahUJInitASyncDataTask.queryLockStatus();
        if (lockedIds.isEmpty()) {
            // 如果没有锁定的数据库体系，显示成功通知
            this.getView().showSuccessNotification(ResManager.loadKDString("当前无锁定的数据库体系。", "FahInitProgressPlugin_3", "fi-ai-formplugin"));
            return;
        }
        // 显示确认对话框，询问用户是否确定要清除所有锁定
        this.getView().showConfirm(String.format(ResManager.loadKDString("确认强制清除同步锁？清除后可重新执行同步任务。当前锁定的数据库体系ID：%1$s。", "FahInitProgressPlugin_4", "fi-ai-formplugin"), lockedIds), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearlock", (IFormPlugin) this));
    }

    /**
     * 处理确认回调事件。
     * 根据用户的确认结果，执行相应的操作，如深度清理重试等。
     *
     * @param messageBoxClosedEvent 消息框关闭事件，包含回调ID和用户选择的结果。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent); // 调用父类方法确保基础逻辑不被覆盖

        String callBackId = messageBoxClosedEvent.getCallBackId(); // 获取回调ID以识别操作类型

        // Callback ids are compared case-insensitively, and any answer other than Yes leaves the
        // data untouched.
        if ("clearredo".equalsIgnoreCase(callBackId)) {
            // 处理深度清理重试的操作类型
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 用户点击是，执行深度清理重试的任务
                executeClearRedoTask();
            }
        } else if ("clearlock".equalsIgnoreCase(callBackId)) {
            // 处理清除锁的操作类型
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 用户点击是，清除所有数据库体系的锁
                FahUJInitASyncDataTask.forceReleaseLock();
                this.getView().showSuccessNotification(ResManager.loadKDString("同步锁已清除。", "FahInitProgressPlugin_6", "fi-ai-formplugin"));
                refreshProgress(); // 刷新进度显示
            }
        }
    }

    /**
     * 执行深度清理重试任务。
     * 此方法负责调用数据清理任务，并处理任务执行后的结果反馈和状态更新。
     */
    private void executeClearRedoTask() {
        // If redoTask throws, the finally block still refreshes, hides the button and drops the
        // flag, and the exception still propagates to the caller.
        try {
            // 获取当前的数据库体系ID
            String baseDataSystemIdStr = this.getPageCache().get(BASEDATASYSTEM_CACHEKEY);
            // 创建并执行深度清理重试任务，传入数据库体系ID和true标志（表示深度清理）
            String errorTaskMessage = new FahUJRedoASyncTask(ObjectConverterFactory.getLong(baseDataSystemIdStr), Boolean.TRUE).redoTask();
            // 如果任务执行过程中产生错误信息，显示错误通知
            if (StringUtils.isNotBlank(errorTaskMessage)) {
                this.getView().showErrorNotification(errorTaskMessage);
            }
        } finally {
            // 无论任务执行成功与否，都刷新进度显示并隐藏清理按钮
            refreshProgress();
            // The refresh runs while HASREDOERROR is still set, so it may show clearredo; this
            // explicit hide afterwards overrides that.
            this.getView().setVisible(Boolean.FALSE, "clearredo");
            this.getPageCache().remove(HASREDOERROR); // 清除Redo标记
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();

        // Only the return data of the "clearujdataprogress" action is shown, and only when it is
        // not blank; other closed forms are ignored.
        if ("clearujdataprogress".equalsIgnoreCase(closedCallBackEvent.getActionId()) && StringUtils.isNotBlank(returnData)) {
            this.getView().showSuccessNotification(returnData.toString());
        }
    }

    /**
     * Sets the percent directly, apart from the bar's polling; it does nothing when no system id
     * is cached.
     */
    public void refreshProgress() {
        String basedataSystemId_str = this.getPageCache().get(BASEDATASYSTEM_CACHEKEY);
        if (StringUtils.isBlank(basedataSystemId_str)) {
            return;
        }
        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.setPercent(refreshInitSyncGuide(ObjectConverterFactory.getLong(basedataSystemId_str)));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = this.getView().getControl("progressbarap");
        // Starts polling, which drives onProgress and so rebuilds the whole dashboard on every
        // tick.
        bar.start();
        // The parameter panel and clearlock stay hidden until the shift+m shortcut reveals them in
        // customEvent.
        this.getView().setVisible(Boolean.FALSE, "paramshow", "clearlock");
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {

        String basedataSystemId_str = this.getPageCache().get(BASEDATASYSTEM_CACHEKEY);
        if (StringUtils.isBlank(basedataSystemId_str)) {
            return;
        }
        // Each tick runs the full refresh, with all its DAO queries and model rewrites, not just a
        // percent lookup.
        progressEvent.setProgress(refreshInitSyncGuide(ObjectConverterFactory.getLong(basedataSystemId_str)));
    }

    /**
     * 更新数据库体系任务同步进度视图，根据传入的数据库体系ID刷新四个维度的进度数据。
     */
    public int refreshInitSyncGuide(long basedataSystemId) {
        // The sentinel -1 returns 0 without clearing or querying anything.
        if (basedataSystemId == -1) {
            return 0;
        }

        // 在运行时先将视图的数据都清空
        clearOldData();
        visableButton(basedataSystemId);

        // 更新UJ任务同步进度
        int result = calculateUJTaskProgress(basedataSystemId);

        // 更新vla模型任务同步进度
        updateVLAModelTaskProgress(basedataSystemId);

        // 更新异常信息
        collectionExceptionInfo(basedataSystemId);
        return result;
    }

    /**
     * 计算UJ任务同步进度并更新相关个数。
     * UJ进度同时统计凭证、业务数据、UJ维度个数，以此计算整体进度，并更新UJ维度与业务数据进度(额外展示)
     *
     */
    private int calculateUJTaskProgress(long basedataSystemId) {
        // For rows ("1","4",30), ("1","2",10) and ("2","4",60), it writes acctdone=30,
        // acctrunning=10 and bizdone=60. Totals come to acctalltasksize=40 and bizalltasksize=60.
        // Statuses come to acctstatus "2" and bizstatus "4". Done is 90 of 100, so the result is
        // 90.
        Map<String, Integer> cdcTypeAndStatusCount = new HashMap<>(3);
        Map<String, String> cdcTypeAndStatus = new HashMap<>(3);

        int doneSize = 0;
        int allSize = 0;

        List<ThreeTuple<String, String, Integer>> threeTuples = FahUJInitSyncDataDao.queryCDCTypeAndStatus(basedataSystemId);

        for (ThreeTuple<String, String, Integer> threeTuple : threeTuples) {
            String cdcType = threeTuple.item1;
            String status = threeTuple.item2;
            int count = threeTuple.item3;

            // A row with an unknown type or status is left out of both the field values and the
            // done and total counts.
            if (statuMap.containsKey(status) && typeMap.containsKey(cdcType)) {
                getModel().setValue(typeMap.get(cdcType) + statuMap.get(status), count);

                // 计算同步类型下所有的任务数量
                int newCnt = cdcTypeAndStatusCount.computeIfAbsent(cdcType, k -> 0) + count;
                cdcTypeAndStatusCount.put(cdcType, newCnt);

                // 计算同步类型下任务整体状态
                String currStatus = cdcTypeAndStatus.computeIfAbsent(cdcType, k -> "9");
                cdcTypeAndStatus.put(cdcType, statusCal(currStatus, status));

                if (status.equalsIgnoreCase("4")) {
                    doneSize += count;
                }
                allSize += count;
            }
        }

        cdcTypeAndStatusCount.forEach((k, v) -> getModel().setValue(typeMap.get(k) + "alltasksize", v));
        cdcTypeAndStatus.forEach((k, v) -> getModel().setValue(typeMap.get(k) + "status", v));

        // Multiplying before dividing keeps the precision, and the integer division truncates, so
        // 2 done of 3 gives 66; zero tasks gives 0 rather than a division by zero.
        return allSize == 0 ? 0 : doneSize * 100 / allSize;
    }

    /**
     * 更新VLA模型任务同步进度。
     */
    private void updateVLAModelTaskProgress(long basedataSystemId) {
        List<ThreeTuple<Long, String, Integer>> vlaModelSyncTask = new ArrayList<>();
        // The empty list is handed to the DAO and only read afterwards, so the (model id, status,
        // count) tuples come from this call.
        List<Long> ids = FahUJInitSyncDataDao.queryVlaModelSyncTask(basedataSystemId, vlaModelSyncTask);

        if (ids.isEmpty()) {
            return;
        }

        this.getModel().setValue("vlamodelsize", ids.size());

        // One batch creates a row per id, and the returned row indexes are paired with the ids by
        // position, so each later tuple finds its row by model id.
        int[] entryentities = this.getModel().batchCreateNewEntryRow("entryentity", ids.size());

        Map<Long, Integer> vlaModelAndIndex = new HashMap<>(ids.size());
        for (int i = 0; i < ids.size(); i++) {
            vlaModelAndIndex.put(ids.get(i), entryentities[i]);
        }

        // Every row starts with all status counts at 0, so a status that has no tuple still shows
        // 0 rather than a blank.
        for (Long id : ids) {
            initializeVLAModelData(id, vlaModelAndIndex.get(id));
        }

        for (ThreeTuple<Long, String, Integer> threeTuple : vlaModelSyncTask) {
            updateVLAModelLog(threeTuple, vlaModelAndIndex);
        }

    }

    private void initializeVLAModelData(Long vlaModelId, Integer rowIndex) {
        this.getModel().setValue("vlamodel", vlaModelId, rowIndex);
        statuMap.values().forEach(status -> this.getModel().setValue("vla" + status, 0, rowIndex));
    }

    private void updateVLAModelLog(ThreeTuple<Long, String, Integer> threeTuple, Map<Long, Integer> vlaModelAndIndex) {
        Long vlaModelId = threeTuple.item1;
        Integer rowIndex = vlaModelAndIndex.get(vlaModelId);

        this.getModel().setValue("vlamodel", vlaModelId, rowIndex);
        // Each tuple sets one status count on its model's row, for example ("running", 5) writes 5
        // into vlarunning.
        this.getModel().setValue("vla" + statuMap.get(threeTuple.item2), threeTuple.item3, rowIndex);
    }

    /**
     * 用于收集和设置异常信息的描述信息以及相关按钮显示状态。
     */
    private void collectionExceptionInfo(long basedataSystemId) {
        // The button starts hidden and is shown only if either source reports an exception, so it
        // never reflects an earlier system's errors.
        this.getView().setVisible(Boolean.FALSE, "showerrormessage");

        boolean hasException = false;

        String initSyncExceptionInfo = FahUJInitSyncDataDao.getInitSyncExceptionInfo(basedataSystemId);
        if (StringUtils.isNotBlank(initSyncExceptionInfo)) {
            this.getPageCache().put(SHOW_ERROR_MESSAGE_CACHEKEY, initSyncExceptionInfo);
            hasException = true;
        } else {
            // Removing the entry when there is no text keeps the dialog from showing a stale
            // message from an earlier refresh.
            this.getPageCache().remove(SHOW_ERROR_MESSAGE_CACHEKEY);
        }
        Map<Long, String> vlaModelSyncExceptionInfo = FahUJInitSyncDataDao.getVlaModelSyncExceptionInfo(basedataSystemId);
        if (!vlaModelSyncExceptionInfo.isEmpty()) {
            // The map from model id to message is sent to the dialog as one JSON string, since
            // page-cache values here are strings.
            String serializedExceptionInfo = SerializationUtils.toJsonString(vlaModelSyncExceptionInfo);
            this.getPageCache().put(SHOW_VLAERROR_MESSAGE_CACHEKEY, serializedExceptionInfo);
            hasException = true;
        } else {
            this.getPageCache().remove(SHOW_VLAERROR_MESSAGE_CACHEKEY);
        }
        this.getView().setVisible(hasException, "showerrormessage");

        if (hasException) {
            showRedoButton();
        }
    }

    private void showRedoButton() {
        String hasRedoId = this.getPageCache().get(HASREDOERROR);
        // Exactly one of redotask and clearredo ends up visible. If a redo was flagged on system
        // 100 and the user now views 200, "100" differs from "200", so redotask is shown.
        boolean isShowClearRedo = StringUtils.isNotBlank(hasRedoId) && hasRedoId.equalsIgnoreCase(this.getPageCache().get(BASEDATASYSTEM_CACHEKEY));

        this.getView().setVisible(Boolean.TRUE, isShowClearRedo ? "clearredo" : "redotask");
        this.getView().setVisible(Boolean.FALSE, isShowClearRedo ? "redotask" : "clearredo");
    }

    private void clearOldData() {
        // Resets every type and status field, 3 types times 4 statuses giving 12 counts, plus each
        // type's total and overall status.
        typeMap.values().forEach(type -> {
            this.getModel().setValue(type + "alltasksize", 0);
            this.getModel().setValue(type + "status", 0);
            statuMap.values().forEach(status -> this.getModel().setValue(type + status, 0));
        });
        this.getModel().setValue("vlamodelsize", 0);
        // Deleting the rows keeps each refresh from adding a duplicate set of entry rows.
        this.getModel().deleteEntryData("entryentity");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        // "shortCuts" events come from the client action registered in setShortCuts.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {
                // shift + m
                this.getView().setVisible(Boolean.TRUE, "redotask", "clearredo", "clearlock");
                showParameter();
            }
        }
    }

    private void showParameter() {
        for (Map.Entry<String, String> entry : aiSystemMap.entrySet()) {
            // Each system parameter is read fresh on every shortcut press and copied into its
            // display field.
            this.getModel().setValue(entry.getValue(), SysParamConfig.get(entry.getKey()));
        }
        this.getView().setVisible(Boolean.TRUE, "paramshow");
    }

    private void setShortCuts() {
        // The action payload is a JSON array wrapping one array that holds the single keyUp
        // shift+m item.
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * Failure wins over everything, then running; done or not-started results only when both sides
     * agree. Any mix, such as "4" with "0", gives "2". With an old value of "9", the new status is
     * returned unchanged.
     */
    public String statusCal(String oldStatus, String newStatus) {
        if (oldStatus.equalsIgnoreCase("9")) {
            return newStatus;
        }

        if (oldStatus.equalsIgnoreCase("8") || newStatus.equalsIgnoreCase("8")) {
            return "8"; // 执行错误
        }

        if (oldStatus.equalsIgnoreCase("2") || newStatus.equalsIgnoreCase("2")) {
            return "2"; // 执行中
        }

        if (oldStatus.equalsIgnoreCase("4") && newStatus.equalsIgnoreCase("4")) {
            return "4"; // 执行完成
        }

        if (oldStatus.equalsIgnoreCase("0") && newStatus.equalsIgnoreCase("0")) {
            return "0"; // 未执行
        }

        return "2";
    }


    public void visableButton(long basedataSystemId) {
        // All three buttons are hidden first, so a status other than "0" or "8" leaves all three
        // hidden.
        this.getView().setVisible(Boolean.FALSE, "initsync", "redotask", "clearredo");
        String initsyncdatastatus = FahUJInitSyncDataDao.queryBaseSystemStatus(basedataSystemId);

        if ("0".equalsIgnoreCase(initsyncdatastatus)) {
            this.getView().setVisible(Boolean.TRUE, "initsync");
        } else if ("8".equalsIgnoreCase(initsyncdatastatus)) {
            this.getView().setVisible(Boolean.TRUE, "redotask");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is read.
        ChangeData data = e.getChangeSet()[0];
        String propName = e.getProperty().getName();

        if (propName.equalsIgnoreCase("basedatasystem")) {
            Object newValue = data.getNewValue();

            if (newValue != null) {
                long basedatasystemId = ((DynamicObject) newValue).getLong("id");
                this.getPageCache().put(BASEDATASYSTEM_CACHEKEY, Long.toString(basedatasystemId));
                ProgressBar bar = this.getView().getControl("progressbarap");
                visableButton(basedatasystemId);
                bar.setPercent(refreshInitSyncGuide(basedatasystemId));
            } else {
                // Clearing the cache stops the polling and refresh paths, but the counts already
                // on screen stay until the next refresh.
                this.getPageCache().remove(BASEDATASYSTEM_CACHEKEY);
            }
        }
    }
}

/*
 * Traces one event's data through several stores and writes a growing text log into the "ntextbot"
 * code editor. Clicking "check" makes doCheck validate the form fields: database system, event
 * number, an optional vlamodel and the flow type. It then calls doEventAutoCkeckService, which
 * runs five stages in a fixed order: event header, request task, CDC group tasks, the
 * t_fah_uj_main rows against the subledger lines, and, when a vlamodel is chosen, that model's
 * check table. All stages share one errorMessage list and one StringBuilder log, and the whole log
 * is re-rendered after each stage. The event stage supplies the request id and event id that the
 * later stages query by, so the order cannot change.
 */
package kd.fi.vla.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.FahDB;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.service.AbstractDimVlaDataQueryDaoService;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;
import kd.fi.vla.fah.dao.vla.FahUJInitSyncDataDao;
import kd.fi.vla.fah.dto.FahCDCGrpTaskCheckModel;

public class FahUJDataAutoCheckPlugin extends AbstractFormPlugin {

    /**
     * Prefix written before every log line so the text keeps a fixed left margin.
     */
    private static final String BLANKCHAR = "\t | \t\t";
    /**
     * Separator line, ending in its own newline, written after each stage's result block.
     */
    private static final String LINEBLANKCHAR = "****************************************************************************************************************************************\n";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Prefills the "basedatasystem" field from the caller's custom parameter
        // "basedatasysytemid". The key is spelled exactly as the caller must pass it.
        super.afterCreateNewData(e);
        //回显调用方传入的数据库体系
        Object basedatasysytemid = getView().getFormShowParameter().getCustomParams().get("basedatasysytemid");
        // A missing or blank parameter leaves the field empty. Otherwise the value is converted to
        // a long, because the base-data field is set by id.
        if(StringUtils.isNotBlank(basedatasysytemid)){
            getModel().setValue("basedatasystem", ObjectConverterFactory.getLong(basedatasysytemid));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button control = this.getControl("check");
        // Without this registration click() is never invoked for the "check" button.
        control.addClickListener(this);
    }


    @Override
    public void click(EventObject evt) {
        // Only the "check" key starts a run. The key comparison ignores case.
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        //执行检查按钮
        if (ctlSource.getKey().equalsIgnoreCase("check")) {
            doCheck();
        }
    }

    /**
     * Both basedatasystem and eventno must be non-blank, otherwise only the required-fields
     * notification is shown. The vlamodel is optional.
     */
    private void doCheck() {
        Object basedatasystem = this.getModel().getValue("basedatasystem");
        Object eventno = this.getModel().getValue("eventno");
        if (!StringUtils.isBlank(basedatasystem) && !StringUtils.isBlank(eventno)) {
            // Zero means no model was chosen, and doEventAutoCkeckService then skips the model
            // stage.
            long vlaModelId = 0L;
            Object vlamodel = this.getModel().getValue("vlamodel");
            if(StringUtils.isNotBlank(vlamodel)){
                Object schemeid = ((DynamicObject) vlamodel).get("schemeid");
                vlaModelId = ((DynamicObject) vlamodel).getLong("id");

                //判断当前选择的分户账模型的来源的体系与当前选择的数据库体系是不是一致的
                List<Long> schemeIds = FahUJInitSyncDataDao.getVLASchemeIds(((DynamicObject) basedatasystem).getLong("id"));
                // The model's schemeid must appear among the scheme ids returned for the selected
                // database system's id. Otherwise the run stops before any query is logged.
                if(!schemeIds.contains(ObjectConverterFactory.getLong(schemeid))){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前选择的分户账模型来源的体系与当前选择的数据库体系不一致。",
                                    "FahUJDataAutoCheckPlugin_1", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                String enable = ((DynamicObject) vlamodel).getString("enable");
                // An enable value of "0" rejects the model. Any other value, including null,
                // passes.
                if ("0".equalsIgnoreCase(enable)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("当前选择的分户账模型未启用，请重新选择。",
                                    "FahUJDataAutoCheckPlugin_28", "fi-ai-formplugin", new Object[0]));
                    return;
                }
            }

            Object flowtype = this.getModel().getValue("flowtype");
            // forward is true when flowtype is blank or "0", and every other value runs the
            // reverse-direction checks. This overload passes ignoreError = false, so the run stops
            // at the first failing stage.
            doEventAutoCkeckService(((DynamicObject) basedatasystem), ObjectConverterFactory.getString(eventno), vlaModelId,
                    (StringUtils.isBlank(flowtype) || "0".equalsIgnoreCase(flowtype.toString())));
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请填写必录字段。",
                            "FahUJDataAutoCheckPlugin_0", "fi-ai-formplugin", new Object[0]));
        }
    }

    private void setTextData(String text) {
        // setText replaces the whole editor content, so every caller passes the full log
        // accumulated so far, not just a delta.
        CodeEdit codeEdit = this.getControl("ntextbot");
        codeEdit.setText(text);
    }

    private void doEventAutoCkeckService(DynamicObject basedatasystem, String eventNo, long vlaModelId, boolean forward) {
        // Fixes ignoreError to false, so a stage that reports errors ends the run after its block
        // is printed.
        doEventAutoCkeckService(basedatasystem, eventNo, vlaModelId, forward, false);
    }


    /**
     * Each stage appends its detail text, then either a "passed" banner or every entry in the
     * shared errorMessage list, then a separator. Because the list is never cleared, a run with
     * ignoreError = true prints earlier stages' errors again under every later stage, and no later
     * stage can report a pass.
     */
    public void doEventAutoCkeckService(DynamicObject basedatasystem, String eventNo,
                                        long vlaModelId, boolean forward, boolean ignoreError) {
        StringBuilder info = new StringBuilder();
        // Header block: an intro line, then the configured database system as "number,name", then
        // the event number, then the start of the event stage.
        info.append("\"··········").append(ResManager.loadKDString("开始执行全链路数据追溯查询。下面日志内容会比较多，除自检问题之外还会有专门给开发分析的日志内容。",
                "FahUJDataAutoCheckPlugin_7", "fi-ai-formplugin", new Object[0])).append("\"\n");

        info.append(LINEBLANKCHAR).append(BLANKCHAR).append(ResManager.loadKDString("获取分析界面用户配置的数据信息",
                "FahUJDataAutoCheckPlugin_8", "fi-ai-formplugin", new Object[0])).append("\n").append(BLANKCHAR)
                .append("\n").append(BLANKCHAR).append(String.format(ResManager.loadKDString("配置的数据库体系信息为：%1$s",
                        "FahUJDataAutoCheckPlugin_9", "fi-ai-formplugin", new Object[0]),
                        basedatasystem.getString("number") + "," + basedatasystem.getString("name"))).append("\n")
                .append(BLANKCHAR).append(String.format(ResManager.loadKDString("配置的事件号为：“%1$s”",
                        "FahUJDataAutoCheckPlugin_10", "fi-ai-formplugin", new Object[0]),
                        eventNo)).append("\n").append(BLANKCHAR).append("\n").append(LINEBLANKCHAR).append(BLANKCHAR)
                .append(ResManager.loadKDString("开始执行全链路检查，当前开始进行事件数据状态检查。",
                        "FahUJDataAutoCheckPlugin_11", "fi-ai-formplugin", new Object[0]))
                .append("\n").append(BLANKCHAR).append("\n");
        // Renders the header before the first database query runs.
        setTextData(info.toString());

        List<String> errorMessage = new ArrayList<>();
        StringBuilder eventInfo = new StringBuilder();
        // The tuple is (billId, requestId, eventId). All three are 0 when no event header matched.
        // Later stages can only receive that 0 when ignoreError is true.
        ThreeTuple<Long, Long, Long> srcIdData = checkEventStatus(eventNo, forward, errorMessage, eventInfo);
        Long billId = srcIdData.item1;
        Long requestId = srcIdData.item2;
        Long eventId = srcIdData.item3;
        // Event creation time is written only when a header row was found.
        info.append(eventInfo);
        if (errorMessage.isEmpty()) {
            info.append(BLANKCHAR).append("***\t\t").append(ResManager.loadKDString("事件数据状态检查通过。",
                            "FahUJDataAutoCheckPlugin_12", "fi-ai-formplugin", new Object[0]))
                    .append("\t\t***").append("\n");
        } else {
            for (String em : errorMessage) {
                info.append(BLANKCHAR).append("\"").append(em).append("\"").append("\n");
            }
        }
        info.append(BLANKCHAR).append("\n").append(LINEBLANKCHAR);
        setTextData(info.toString());

        // Stop rule, repeated after every stage: any accumulated error ends the run unless
        // ignoreError is set.
        if (!errorMessage.isEmpty() && !ignoreError) {
            return;
        }

        info.append(BLANKCHAR).append(ResManager.loadKDString("开始执行事件数据对应的请求任务状态检查。",
                "FahUJDataAutoCheckPlugin_13", "fi-ai-formplugin", new Object[0]))
                .append("\n").append(BLANKCHAR).append("\n");
        setTextData(info.toString());

        StringBuilder requestInfo = new StringBuilder();
        // Reads the request task by the event's requestId and fills requestInfo with its number
        // and timestamps.
        checkRequestTaskStatus(requestId, errorMessage, requestInfo);
        info.append(requestInfo);
        if (errorMessage.isEmpty()) {
            info.append(BLANKCHAR).append("***\t\t").append(ResManager.loadKDString("事件数据对应的请求任务状态检查通过。",
                            "FahUJDataAutoCheckPlugin_17", "fi-ai-formplugin", new Object[0]))
                    .append("\t\t***").append("\n");
        } else {
            for (String em : errorMessage) {
                info.append(BLANKCHAR).append("\"").append(em).append("\"").append("\n");
            }
        }
        info.append(BLANKCHAR).append("\n").append(LINEBLANKCHAR);
        setTextData(info.toString());

        if (!errorMessage.isEmpty() && !ignoreError) {
            return;
        }

        info.append(BLANKCHAR).append(ResManager.loadKDString("开始执行CDC分组任务数据及状态检查。",
                "FahUJDataAutoCheckPlugin_18", "fi-ai-formplugin", new Object[0]))
                .append("\n").append(BLANKCHAR).append("\n");
        setTextData(info.toString());

        StringBuilder cdcInfo = new StringBuilder();
        // Group tasks are found through the event id, and their status is read for this database
        // system's id.
        checkCDCGrpTaskStatus(eventId, forward, basedatasystem.getLong("id"), errorMessage, cdcInfo);
        info.append(cdcInfo);
        if (errorMessage.isEmpty()) {
            info.append(BLANKCHAR).append("***\t\t")
                    .append(ResManager.loadKDString("CDC分组任务数据及状态检查通过。",
                            "FahUJDataAutoCheckPlugin_19", "fi-ai-formplugin", new Object[0]))
                    .append("\t\t***").append("\n");
        } else {
            for (String em : errorMessage) {
                info.append(BLANKCHAR).append("\"").append(em).append("\"").append("\n");
            }
        }
        info.append(BLANKCHAR).append("\n").append(LINEBLANKCHAR);
        setTextData(info.toString());

        if (!errorMessage.isEmpty() && !ignoreError) {
            return;
        }

        info.append(BLANKCHAR).append(ResManager.loadKDString("开始执行大宽表同步数据检查。",
                "FahUJDataAutoCheckPlugin_26", "fi-ai-formplugin", new Object[0]))
                .append("\n").append(BLANKCHAR).append("\n");
        setTextData(info.toString());

        // Unlike the other stages, this one contributes no detail text, only errors.
        checkUJData(eventId, forward, basedatasystem.getLong("id"), errorMessage);
        if (errorMessage.isEmpty()) {
            info.append(BLANKCHAR).append("***\t\t")
                    .append(ResManager.loadKDString("大宽表同步数据检查通过。",
                            "FahUJDataAutoCheckPlugin_27", "fi-ai-formplugin", new Object[0]))
                    .append("\t\t***").append("\n");
        } else {
            for (String em : errorMessage) {
                info.append(BLANKCHAR).append("\"").append(em).append("\"").append("\n");
            }
        }
        info.append(BLANKCHAR).append("\n").append(LINEBLANKCHAR);
        setTextData(info.toString());

        if (!errorMessage.isEmpty() && !ignoreError) {
            return;
        }

        // The model stage runs only when doCheck resolved a non-zero model id.
        if(vlaModelId != 0){
            info.append(BLANKCHAR).append("~").append(ResManager.loadKDString("开始执行分户账数据检查。",
                            "FahUJDataAutoCheckPlugin_35", "fi-ai-formplugin", new Object[0]))
                    .append("\n").append(BLANKCHAR).append("\n");

            setTextData(info.toString());

            // tipMessage is non-null only when the model structure has no event-id field, and it
            // is printed before the result.
            String tipMessage = checkVLAModelData(eventId, vlaModelId, forward, basedatasystem.getLong("id"), errorMessage);
            if(StringUtils.isNotBlank(tipMessage)){
                info.append(BLANKCHAR).append(tipMessage).append("\n");
            }

            if(errorMessage.isEmpty()){
                info.append(BLANKCHAR).append("***\t\t").append(ResManager.loadKDString("分户账数据检查通过。",
                                "FahUJDataAutoCheckPlugin_36", "fi-ai-formplugin", new Object[0]))
                        .append("\t\t***").append("\n");
            }else{
                for (String em : errorMessage) {
                    info.append(BLANKCHAR).append("\"").append(em).append("\"").append("\n");
                }
            }

            info.append(BLANKCHAR).append("\n").append(LINEBLANKCHAR);
            setTextData(info.toString());
        }
    }

    /**
     * Compares the event's t_fah_uj_main rows with the rows in the model's check table, matching
     * them by entry id and comparing their deleted flags. Errors go into errorMessage. The return
     * value is only the fallback notice or null.
     */
    private String checkVLAModelData(Long eventId, long vlaModelId, boolean forward, long basedataSystemId, List<String> errorMessage) {
        AbstractDimVlaDataQueryDaoService daoService = FahDimVlaDataQueryDaoServiceFactory.getDaoService(basedataSystemId);

        // Finds the structure entry bound to the fixed source field id and the model's check table
        // name. If several rows match, the last one read wins.
        String querySql = "select en.fnumber as num, model.fregcktable as tablename from t_fah_vla_struc_en en " +
                "inner join t_fah_vla_model model on en.fid = model.frefstructureid " +
                "where model.fid = ? and en.frefsrcfieldid = 100019";
        String fieldName = "";
        String tableName = "";
        String tipMessage = null;
        boolean hasData = false;

        // Model configuration is read from the FI database through FahDB, while row data is read
        // through the DAO service of the selected database system.
        try(DataSet queryDataSet = FahDB.queryDataSet(FahUJInitSyncDataDao.class.getName(), FAHCommonConstant.FI, querySql, new Object[]{vlaModelId});){
            for (Row next : queryDataSet) {
                fieldName = next.getString("num");
                tableName = next.getString("tablename");
                hasData = true;
            }
        }

        // Maps each wide-table entry id to its deleted flag for this event. Entries are removed as
        // they are matched, so whatever remains afterwards was never found in the check table.
        Map<Long, String> ujEntryDataMap = new HashMap<>();
        querySql = "select fentryid as entryid, fdeleted_flag_ck as status from t_fah_uj_main where fsrceventid  = ?";
        try(DataSet queryDataSet = daoService.queryDataSet(FahUJInitSyncDataDao.class.getName(), querySql, new Object[]{eventId})){
            for (Row next : queryDataSet) {
                ujEntryDataMap.put(next.getLong("entryid"), next.getString("status"));
            }
        }

        Object[] queryParams;
        // With the event field known, the check table is queried directly by event id, using the
        // configured field number as the column name.
        if(hasData){
            querySql = "select fid as id, fdeleted_flag_ck as status from " + tableName + " where "+fieldName+" = ?";
            queryParams = new Object[]{eventId};
        }else{
            tipMessage = ResManager.loadKDString("分户账模型数据结构未配置事件ID，无法通过事件查询是否已同步数据，只能通过关联大宽表主键查询，" +
                    "下面的判断精确度可能会出现误差。", "FahUJDataAutoCheckPlugin_37", "fi-ai-formplugin", new Object[0]);

            // Reloads only the check table name, since the structure query returned no row.
            querySql = "select fregcktable from t_fah_vla_model where fid = ?";
            try(DataSet queryDataSet = FahDB.queryDataSet(FahUJInitSyncDataDao.class.getName(), FAHCommonConstant.FI, querySql, new Object[]{vlaModelId})){
                for (Row next : queryDataSet) {
                    tableName = next.getString("fregcktable");
                }
            }

            // Builds one "?" per collected entry id. For example, three ids give "?,?,?", and the
            // key set supplies the three bound values in the same order; with no ids the query
            // matches nothing.
            String[] placeholders = new String[ujEntryDataMap.size()];
            Arrays.fill(placeholders, "?");
            String placeholderStr = StringUtils.join(placeholders, ",");
            querySql = "select fid as id, fdeleted_flag_ck as status from " + tableName + (ujEntryDataMap.isEmpty() ? " where 1 = 0" : " where fid in ("+placeholderStr+")");
            queryParams = ujEntryDataMap.keySet().toArray();
        }

        // Each check-table row is sorted into one of three cases. An id missing from the map is an
        // extra synced row. A differing deleted flag is a state mismatch. Either way, a matched id
        // is then removed from the map.
        try(DataSet queryDataSet = daoService.queryDataSet(FahUJInitSyncDataDao.class.getName(), querySql, queryParams)){
            for (Row next : queryDataSet) {
                Long id = next.getLong("id");
                String status = next.getString("status");
                String ujStatus = ujEntryDataMap.get(id);
                // A null lookup means the id never came from the wide-table query for this event.
                if(StringUtils.isBlank(ujStatus)){
                    errorMessage.add(String.format(ResManager.loadKDString("分户账数据同步数据异常，存在该分户账下同步的数据比大宽表数据更多，异常行ID为：%1$s。", "FahUJDataAutoCheckPlugin_38", "fi-ai-formplugin", new Object[0]), id));
                    continue;
                }
                if(!ujStatus.equalsIgnoreCase(status)){
                    errorMessage.add(String.format(ResManager.loadKDString("分户账数据同步数据异常，大宽表数据数据状态和分户账数据状态标记删除状态不一致，异常行ID为：%1$s。", "FahUJDataAutoCheckPlugin_39", "fi-ai-formplugin", new Object[0]), id));
                }
                // Removal keeps mismatched rows from also appearing in the leftover report below.
                ujEntryDataMap.remove(id);
            }
        }

        // Leftover ids are reported as one comma-joined message. Its text allows that model filter
        // conditions may have excluded these rows.
        if(!ujEntryDataMap.isEmpty()){
            errorMessage.add(String.format(ResManager.loadKDString("分户账数据同步数据有差异，存在大宽表行数据未同步分户账数据，但是不一定存在问题，可能不满足分户账数据过滤条件导致，差异行ID为：%1$s。", "FahUJDataAutoCheckPlugin_40", "fi-ai-formplugin", new Object[0]), StringUtils.join(ujEntryDataMap.keySet().toArray(), ",")));
        }

        return tipMessage;
    }

    /**
     * Checks that each subledger line of the event (t_fah_ae_lines joined to its header) has a
     * matching t_fah_uj_main row with a compatible deleted flag, and that no extra wide-table rows
     * exist. Every finding goes into errorMessage.
     */
    private void checkUJData(Long eventId, boolean forward, long basedataSystemId, List<String> errorMessage) {
        AbstractDimVlaDataQueryDaoService daoService = FahDimVlaDataQueryDaoServiceFactory.getDaoService(basedataSystemId);

        // Keyed by line entry id, with the header's status as the value, so every line of one
        // header carries the same status.
        Map<Long, String> xlaEntryDataMap = new HashMap<>();
        String querySql = "select lines.fentryid as entryid, headers.fstatus as status, headers.fid as id from t_fah_ae_lines lines " +
                "inner join t_fah_ae_headers headers on lines.fid = headers.fid where headers.fsrceventid = ?";
        try(DataSet queryDataSet = FahDB.queryDataSet(FahUJInitSyncDataDao.class.getName(), FAHCommonConstant.FI, querySql, new Object[]{eventId})){
            for (Row next : queryDataSet) {
                xlaEntryDataMap.put(next.getLong("entryid"), next.getString("status"));
                // Direction check on the header status: forward rejects "9" and reverse rejects
                // "4". It runs once per line, so a header with three lines yields three identical
                // messages that all carry the header id.
                if(forward && "9".equals(next.getString("status"))){
                    errorMessage.add(String.format(ResManager.loadKDString("当前查询的是正向流程的数据，但是子分类账数据已经标记删除，子分类账ID为：%1$s。", "FahUJDataAutoCheckPlugin_29", "fi-ai-formplugin", new Object[0]), next.getLong("id")));
                }
                if(!forward && "4".equals(next.getString("status"))){
                    errorMessage.add(String.format(ResManager.loadKDString("当前查询的是反向流程的数据，但是子分类账数据不是标记删除状态，子分类账ID为：%1$s。", "FahUJDataAutoCheckPlugin_30", "fi-ai-formplugin", new Object[0]), next.getLong("id")));
                }
            }
        }

        // Wide-table rows are read through the selected system's DAO service, keyed by the same
        // source event id.
        querySql = "select fentryid as entryid, fdeleted_flag_ck as status from t_fah_uj_main where fsrceventid  = ?";
        try(DataSet queryDataSet = daoService.queryDataSet(FahUJInitSyncDataDao.class.getName(), querySql, new Object[]{eventId})){
            for (Row next : queryDataSet) {
                Long entryid = next.getLong("entryid");
                String ujStatus = next.getString("status");
                String xlaStatus = xlaEntryDataMap.get(entryid);
                // A wide-table entry with no subledger line is reported as extra and skips the
                // state comparison.
                if(StringUtils.isBlank(xlaStatus)){
                    errorMessage.add(String.format(ResManager.loadKDString("大宽表同步数据异常，存在该事件下同步的数据比子分类账行数据更多，异常行ID为：%1$s。", "FahUJDataAutoCheckPlugin_31", "fi-ai-formplugin", new Object[0]), entryid));
                    continue;
                }

                // Only two pairs are flagged: subledger "4" with wide-table "1", and subledger "9"
                // with wide-table "0". Every other combination passes.
                if("4".equalsIgnoreCase(xlaStatus) && "1".equalsIgnoreCase(ujStatus)){
                    errorMessage.add(String.format(ResManager.loadKDString("大宽表同步数据异常，大宽表数据为标记删除状态，子分类账数据为正常数据状态，异常行ID为：%1$s。", "FahUJDataAutoCheckPlugin_32", "fi-ai-formplugin", new Object[0]), entryid));
                }

                if("9".equalsIgnoreCase(xlaStatus) && "0".equalsIgnoreCase(ujStatus)){
                    errorMessage.add(String.format(ResManager.loadKDString("大宽表同步数据异常，大宽表数据为正常数据状态，子分类账数据为标记删除状态，异常行ID为：%1$s。", "FahUJDataAutoCheckPlugin_33", "fi-ai-formplugin", new Object[0]), entryid));
                }

                // Removing matched entries leaves only lines that never reached the wide table.
                xlaEntryDataMap.remove(entryid);
            }
        }

        // Remaining subledger entry ids are listed comma-joined in one message.
        if(!xlaEntryDataMap.isEmpty()){
            errorMessage.add(String.format(ResManager.loadKDString("大宽表同步数据有差异，存在子分类账行数据未同步大宽表，差异行ID为：%1$s。", "FahUJDataAutoCheckPlugin_34", "fi-ai-formplugin", new Object[0]), StringUtils.join(xlaEntryDataMap.keySet().toArray(), ",")));
        }
    }

    /**
     * Finds the CDC group tasks that captured the event, checks each task's status for this
     * database system, and checks the sequence of change types across them. Per-task start and end
     * times go into cdcInfo.
     */
    private void checkCDCGrpTaskStatus(Long eventId, boolean forward, Long basedataSystemId, List<String> errorMessage, StringBuilder cdcInfo) {
        List<Long> groupTaskId_tmp = new ArrayList<>();
        String querySql = "select fid from t_fah_cdc_grptask_en where fsrcrecid = ?";

        try (DataSet queryDataSet = FahDB.queryDataSet(
                FahUJInitSyncDataDao.class.getName(), FAHCommonConstant.FI, querySql, new Object[]{eventId});) {
            for (Row next : queryDataSet) {
                groupTaskId_tmp.add(next.getLong("fid"));
            }
        }

        // When no group task references the event, only this error is recorded and the direction
        // checks below are skipped.
        if(groupTaskId_tmp.isEmpty()){
            errorMessage.add(ResManager.loadKDString("CDC任务未抓取到当前事件数据信息。", "FahUJDataAutoCheckPlugin_20",
                            "fi-ai-formplugin", new Object[0]));
            return;
        }

        // Insertion order follows the ORDER BY fcreatetime below, and the consecutive-type
        // comparison in the loop depends on that order.
        Map<Long, FahCDCGrpTaskCheckModel> groupTaskDataMap = new LinkedHashMap<>(groupTaskId_tmp.size());

        String[] placeholders = new String[groupTaskId_tmp.size()];
        Arrays.fill(placeholders, "?");
        String placeholderStr = StringUtils.join(placeholders, ",");
        // Expands one "?" per collected task id, bound from groupTaskId_tmp in list order.
        querySql = "select fid,frequestid,fdatachangetype,fsrcrecid_start,fsrcrecid_end from t_fah_cdc_grptask where fid in("+placeholderStr+") order by fcreatetime";

        try (DataSet queryDataSet = FahDB.queryDataSet(
                FahUJInitSyncDataDao.class.getName(), FAHCommonConstant.FI, querySql, groupTaskId_tmp.toArray());) {
            for (Row next : queryDataSet) {
                Long id = next.getLong("fid");
                groupTaskDataMap.put(id, new FahCDCGrpTaskCheckModel(
                        id, next.getLong("frequestid"), next.getInteger("fdatachangetype"),
                        next.getLong("fsrcrecid_start"), next.getLong("fsrcrecid_end")));
            }
        }

        // The -1 sentinel keeps the first task from ever matching a previous type. After the loop
        // this variable holds the last task's change type.
        int lastChangeType = -1;
        for(Map.Entry<Long, FahCDCGrpTaskCheckModel> checkModelEntry : groupTaskDataMap.entrySet()){
            FahCDCGrpTaskCheckModel checkModel = checkModelEntry.getValue();
            // The tuple is (status, start time, end time). Null times are logged as "null".
            ThreeTuple<String, Date, Date> cdcGrpStatus = checkModel.getCDCGrpStatus(basedataSystemId);

            cdcInfo.append(BLANKCHAR).append(cdcGrpStatus.item2).append("\t\t")
                    .append(ResManager.loadKDString("事件对应的CDC分组任务数据的启动时间", "FahUJDataAutoCheckPlugin_45", "fi-ai-formplugin", new Object[0]))
                    .append("\t").append("\n");
            cdcInfo.append(BLANKCHAR).append(cdcGrpStatus.item3).append("\t\t")
                    .append(ResManager.loadKDString("事件对应的CDC分组任务数据的结束时间", "FahUJDataAutoCheckPlugin_46", "fi-ai-formplugin", new Object[0]))
                    .append("\t").append("\n").append(BLANKCHAR).append("\n");

            // A blank status counts as not captured for this system. Any other status except "4"
            // is reported as a failure, together with the task's data type.
            if(StringUtils.isBlank(cdcGrpStatus.item1)){
                errorMessage.add(ResManager.loadKDString("在当前数据库体系下，CDC任务未抓取到当前事件信息。", "FahUJDataAutoCheckPlugin_21",
                                "fi-ai-formplugin", new Object[0]));
            }else if(!"4".equalsIgnoreCase(cdcGrpStatus.item1)){
                errorMessage.add(String.format(ResManager.loadKDString("CDC分组任务执行失败，当前正在执行事件数据方向：%1$s。", "FahUJDataAutoCheckPlugin_22",
                                "fi-ai-formplugin", new Object[0]), checkModel.getDataType()));
            }

            // Two consecutive tasks with the same change type are flagged. For example, types 0,
            // 0, 1 produce one error, raised at the second task.
            if(lastChangeType == checkModel.getDataType()){
                errorMessage.add(String.format(ResManager.loadKDString("CDC分组任务同时执行了同一个流向的数据任务，可能会导致数据本该删除的没有被有效删除，当前正在执行事件数据方向：%1$s。",
                        "FahUJDataAutoCheckPlugin_23", "fi-ai-formplugin", new Object[0]), checkModel.getDataType()));
            }

            lastChangeType = checkModel.getDataType();
        }

        // The final direction must agree with the requested flow. The messages treat a last type
        // of 1 as a wrong ending for forward and 0 as a wrong ending for reverse. Any other final
        // value, including -1, adds nothing here.
        if(forward && lastChangeType == 1){
            errorMessage.add(ResManager.loadKDString("在当前数据库体系下，CDC任务最后执行的是逆向流程，而当前查询的应该是正向流程的数据，流向异常。",
                    "FahUJDataAutoCheckPlugin_24", "fi-ai-formplugin", new Object[0]));
        }

        if(!forward && lastChangeType == 0){
            errorMessage.add(ResManager.loadKDString("在当前数据库体系下，CDC任务最后执行的是正向流程，而当前查询的应该是逆向流程的数据，流向异常。",
                    "FahUJDataAutoCheckPlugin_25", "fi-ai-formplugin", new Object[0]));
        }
    }

    /**
     * Reads one request task by id, logs its number and timestamps, and validates its status and
     * type. With no matching row, the strings stay empty and the dates stay null, so the log shows
     * "null" and the status check fails.
     */
    private void checkRequestTaskStatus(Long requestId, List<String> errorMessage, StringBuilder requestInfo){
        String taskNo = "";
        String taskType = "";
        String status = "";
        Date createTime = null;
        Date excutestartTime = null;
        Date excuteendTime = null;

        String querySql = "select ftasktype,fstatus,ftaskno,fcreatetime,fexcutestarttime,fexcuteendtime from t_fah_request_task where fid = ?";
        try (DataSet queryDataSet = FahDB.queryDataSet(
                FahUJInitSyncDataDao.class.getName(), FAHCommonConstant.FI, querySql, new Object[]{requestId});) {
            // If several rows share the id, the last row read supplies every value.
            for (Row next : queryDataSet) {
                taskType = next.getString("ftasktype");
                taskNo =  next.getString("ftaskno");
                status = next.getString("fstatus");
                createTime = next.getDate("fcreatetime");
                excutestartTime = next.getDate("fexcutestarttime");
                excuteendTime = next.getDate("fexcuteendtime");
            }
        }

        requestInfo.append(BLANKCHAR).append(taskNo).append("\t\t\t\t").append(ResManager.loadKDString("事件对应的请求任务数据的任务号", "FahUJDataAutoCheckPlugin_16", "fi-ai-formplugin", new Object[0]))
                .append("\t").append("\n");
        requestInfo.append(BLANKCHAR).append(createTime).append("\t\t")
                .append(ResManager.loadKDString("事件对应的请求任务数据的创建时间", "FahUJDataAutoCheckPlugin_42", "fi-ai-formplugin", new Object[0]))
                .append("\t").append("\n");
        requestInfo.append(BLANKCHAR).append(excutestartTime).append("\t\t")
                .append(ResManager.loadKDString("事件对应的请求任务数据的任务启动时间", "FahUJDataAutoCheckPlugin_43", "fi-ai-formplugin", new Object[0]))
                .append("\t").append("\n");
        requestInfo.append(BLANKCHAR).append(excuteendTime).append("\t\t")
                .append(ResManager.loadKDString("事件对应的请求任务数据的任务结束时间", "FahUJDataAutoCheckPlugin_44", "fi-ai-formplugin", new Object[0]))
                .append("\t").append("\n").append(BLANKCHAR).append("\n");

        // Any status other than "4", including the empty default, is an error.
        if(!"4".equals(status)){
            errorMessage.add(ResManager.loadKDString("请求任务数据状态不为【完成】状态，不符合数据同步数据抓取要求。", "FahUJDataAutoCheckPlugin_14", "fi-ai-formplugin", new Object[0]));
        }

        // Task types "2", "4", "5" and "7" are rejected. Every other type, including blank,
        // passes.
        if("2".equals(taskType) || "4".equals(taskType) || "5".equals(taskType) || "7".equals(taskType)){
            errorMessage.add(String.format(ResManager.loadKDString("请求任务类型为“%1$s”，不在数据同步的数据抓取任务类型里面。", "FahUJDataAutoCheckPlugin_15", "fi-ai-formplugin", new Object[0]), taskType));
        }
    }

    /**
     * Looks up the event header by number and records every status violation. It always returns
     * the ids, even when errors were added. It is static and writes only into the passed list and
     * builder.
     */
    public static ThreeTuple<Long, Long, Long> checkEventStatus(String eventNo, boolean forward, List<String> errorMessage, StringBuilder eventInfo) {
        // These defaults of "0" fail the create-status and business-status checks. As a result, a
        // missing event reports those two errors alongside "does not exist".
        String createStatus = "0";
        String bizStatus = "0";
        long billId = 0L;
        long eventId = 0L;
        long requestId = 0L;
        String status = "0";
        boolean hasData = false;
        Date createTime = null;
        String querySql = "select fcreatestatus,fbizdatastatus,fsrc_billid,frequestid,fstatus,fid,fcreatetime from t_fah_event_header where fnumber = ?";
        try (DataSet queryDataSet = FahDB.queryDataSet(
                FahUJInitSyncDataDao.class.getName(), FAHCommonConstant.FI, querySql, new Object[]{eventNo});) {
            // If several headers share the number, the last row read supplies all values.
            for (Row next : queryDataSet) {
                createStatus = next.getString("fcreatestatus");
                bizStatus = next.getString("fbizdatastatus");
                billId = next.getLong("fsrc_billid");
                requestId = next.getLong("frequestid");
                status = next.getString("fstatus");
                eventId = next.getLong("fid");
                createTime = next.getDate("fcreatetime");

                hasData = true;
            }
        }

        if(hasData){
            eventInfo.append(BLANKCHAR).append(createTime).append("\t\t")
                    .append(ResManager.loadKDString("事件数据的创建时间", "FahUJDataAutoCheckPlugin_41", "fi-ai-formplugin", new Object[0]))
                    .append("\t").append("\n").append(BLANKCHAR).append("\n");
        }
        if(!hasData){
            errorMessage.add(ResManager.loadKDString("事件数据不存在。", "FahUJDataAutoCheckPlugin_4", "fi-ai-formplugin", new Object[0]));
        }

        // The create status must be exactly "2", compared ignoring case.
        if(!"2".equalsIgnoreCase(createStatus)){
            errorMessage.add(ResManager.loadKDString("事件数据的事件创建状态不满足【最终】状态，不符合数据同步取数要求。", "FahUJDataAutoCheckPlugin_2", "fi-ai-formplugin", new Object[0]));
        }

        // The business data status must be "4" or "6".
        if(!"4".equalsIgnoreCase(bizStatus) && !"6".equalsIgnoreCase(bizStatus)){
            errorMessage.add(ResManager.loadKDString("事件数据的业务维度数据状态不满足【成功】或者【无需生成】状态，不符合数据同步取数要求。", "FahUJDataAutoCheckPlugin_3", "fi-ai-formplugin", new Object[0]));
        }

        // Direction rules on fstatus: forward rejects "9" and reverse rejects "4". A status
        // outside both values passes in either direction.
        if(forward && "9".equalsIgnoreCase(status)){
            errorMessage.add(ResManager.loadKDString("事件数据已被删除。", "FahUJDataAutoCheckPlugin_5", "fi-ai-formplugin", new Object[0]));
        }

        if(!forward && "4".equalsIgnoreCase(status)){
            errorMessage.add(ResManager.loadKDString("事件数据还未被删除。", "FahUJDataAutoCheckPlugin_6", "fi-ai-formplugin", new Object[0]));
        }

        // The order is billId, requestId, eventId, and the caller unpacks it positionally. When no
        // row was found all three are 0.
        return new ThreeTuple<>(billId, requestId, eventId);
    }

}

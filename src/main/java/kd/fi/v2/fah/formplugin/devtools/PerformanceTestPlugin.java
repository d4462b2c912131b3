/*
 * Developer test form whose buttons each run one routine against the model fields on the form. The
 * routines clone a bill, or one of its entry collections, a given number of times. They can also
 * rebuild the JSON field settings of event dispatch schemes from their parameter config rows. Two
 * more time a batch insert of generated event headers and run forty concurrent JSON tasks over one
 * shared data set. Copying is done by the recursive copyDynamicObjectData, which clears ids so
 * saving creates new rows.
 */
package kd.fi.v2.fah.formplugin.devtools;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.cache.common.SimpleDataDistributeCacheService;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.formplugin.devtools.pojo.FahEventDto;
import kd.fi.v2.fah.formplugin.devtools.task.JSONTestTask;
import kd.fi.v2.fah.formplugin.devtools.util.PerformanceUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class PerformanceTestPlugin extends AbstractFormPlugin {
    private static final SimpleDataDistributeCacheService cache = SimpleDataDistributeCacheService.getInstance();
    private static final String CACHEKEY_PREFIX = "DEMOTEST_REDIS_PREFIX";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the cases in click; a listener registered without a case falls to
        // default and does nothing.
        this.addClickListeners("btn_test1", "btn_test2", "btn_test3","btn_test4","btn_test5","btn_test6");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_test1":
                this.testDBvsRedisMultiThread();
                break;
            case "btn_test2":
                this.testJDBCvsDB();
                break;
            case "btn_test3":
                try {
                    testTimeOut();
                } catch (InterruptedException e) {
                    // The checked InterruptedException is wrapped so the click handler, which
                    // cannot declare it, can still propagate it.
                    throw new RuntimeException(e);
                }
                break;
            case "btn_test4":
                updateDipsatchData();
                break;
            case "btn_test5":
                test5();
                break;
            case "btn_test6":
                test6();
                break;
            default:
                break;
        }
    }

    private void test5(){
        // The form fields are read as boxed values; an empty amount or billid unboxes to a
        // NullPointerException further down.
        Long billid = (Long)this.getModel().getValue("billid");
        Integer amount = (Integer)this.getModel().getValue("amount");
        String billno = (String)this.getModel().getValue("billno");
        String billtype = (String)this.getModel().getValue("billtype");
        List<DynamicObject> list = new LinkedList<>();
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(billid,billtype);
        // With amount zero or less the loop does not run and an empty array is passed to save.
        for (int i = 0 ; i < amount ; i++){
            DynamicObject toObj = BusinessDataServiceHelper.newDynamicObject(billtype);
            this.copyDynamicObjectData(fromObj,toObj);
            // Clearing the id makes each copy save as a new bill. The suffix keeps bill numbers
            // distinct, e.g. billno "B1" and amount 3 give "B1-0", "B1-1" and "B1-2".
            toObj.set("id",null);
            toObj.set("billno",billno + "-" + i);
            list.add(toObj);
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        return;
    }

    private void test6(){
        Long billid = (Long)this.getModel().getValue("billid");
        Integer amount = (Integer)this.getModel().getValue("amount");
        String billtype = (String)this.getModel().getValue("billtype");
        String entrytype = (String)this.getModel().getValue("entrytype");
        DynamicObject fromObj = BusinessDataServiceHelper.loadSingle(billid,billtype);
        List<DynamicObject> list = new LinkedList<>();
        int i = 0;
        DynamicObjectCollection entryType = fromObj.getDynamicObjectCollection(entrytype);
        // 没有分录行可复制
        if (entryType.isEmpty() || amount <= 0) {
            return;
        }
        // size() is re-read on every pass and grows with each addNew, so copies are themselves
        // copied later. Example: 2 rows and amount 3 copy row 0, row 1, then the copy of row 0,
        // and stop with 5 rows. Amount zero or less returns above without copying.
        copyLoop:while(true){
            for(int j = 0 ; j < entryType.size() ; j++){
                DynamicObject obj = entryType.get(j);
                DynamicObject toObj = entryType.addNew();
                this.copyDynamicObjectData(obj,toObj);
                toObj.set("id",null);
                i++;
                if(i >= amount){
                    // The source bill itself, now holding the extra rows, is the only object
                    // saved.
                    list.add(fromObj);
                    SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                    break copyLoop;
                }
            }
        }
        return;
    }

    private void copyDynamicObjectData(DynamicObject from, DynamicObject to) {
        // Walks the target type's properties, so a property present only on the source is never
        // read.
        DataEntityPropertyCollection propColl = to.getDataEntityType().getProperties();
        for (IDataEntityProperty prop : propColl) {
            String propName = prop.getName();
            // This collection is left untouched on the target.
            if("mappingshowentry".equals(propName)){
                continue;
            }
            if (prop instanceof DynamicCollectionProperty) {
                DynamicObjectCollection fromColl = from.getDynamicObjectCollection(propName);
                DynamicObjectCollection toColl = to.getDynamicObjectCollection(propName);
                // Nested collections are cleared and rebuilt row by row through recursion, with
                // each row id cleared so the rows save as new ones.
                toColl.clear();
                for (DynamicObject fromRow : fromColl) {
                    DynamicObject toRow = toColl.addNew();
                    copyDynamicObjectData(fromRow, toRow);
                    toRow.set("id", null);
                }
            } else {
                // Simple and reference values are assigned as the same object returned by get, not
                // cloned.
                to.set(propName, from.get(propName));
            }
        }
    }

    private void updateDipsatchData(){
        String sql = "select fid,fdispatchinparams,fcreateorg from t_fah_evt_disp_scheme";
        Map<Long, Map<String, Map<String,String>>> inParamMap = new HashMap<>(16);
        Map<Long, Long> orgMap = new HashMap<>(16);
        try(DataSet dataSet = DB.queryDataSet("updateDipsatchData",FAHCommonConstant.AI,sql)){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                String inparamStr = row.getString("fdispatchinparams");
                // Schemes whose in-params are empty or a single space are left out of both maps,
                // and so get no new field settings.
                if(StringUtils.isNotEmpty(inparamStr) && !" ".equals(inparamStr)){
                    // The JSON is read as dispatch zone, then database field, then field name,
                    // which is the lookup order used when building field settings.
                    inParamMap.put(row.getLong("fid"), SerializationUtils.fromJsonString(inparamStr, Map.class));
                    orgMap.put(row.getLong("fid"), row.getLong("fcreateorg"));
                }
            }
        }
        // 没有分发方案时无需构造查询条件
        if (orgMap.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("select fdispatchid,fparamfield,fparamvaluesource,fvaluezone from t_fah_evt_disp_paramcfg where (");
        for(Map.Entry<Long,Long> entry : orgMap.entrySet()){
            // Each scheme adds one "(fdispatchid = X and forgid = Y) or " clause, matching config
            // rows by both scheme id and creating org.
            sb.append("(fdispatchid = ").append(entry.getKey())
                    .append(" and forgid = ").append(entry.getValue()).append(")")
                    .append(" or ");
        }
        // 去掉末尾多余的 or
        sb.deleteCharAt(sb.lastIndexOf("r"));
        sb.deleteCharAt(sb.lastIndexOf("o"));
        sb.append(")");

        Map<Long,Set<String>> zonemap = new HashMap<>(16);
        Map<String,Set<PairTuple<String,String>>> cfgmap = new HashMap<>(16);
        try(DataSet dataSet = DB.queryDataSet("updateDipsatchData2",FAHCommonConstant.AI,sb.toString())) {
            while (dataSet.hasNext()){
                Row next = dataSet.next();
                Long dispatchid = next.getLong("fdispatchid");
                String paramfield = next.getString("fparamfield");
                String paramvaluesource = next.getString("fparamvaluesource");
                String valuezone = next.getString("fvaluezone");

                // Collects the distinct zones per scheme and, keyed by scheme id followed by the
                // zone text, the distinct field and value-source pairs for that zone.
                zonemap.computeIfAbsent(dispatchid,o->new HashSet<>(16)).add(valuezone);
                cfgmap.computeIfAbsent(dispatchid + valuezone,o->new HashSet<>(16)).add(new PairTuple<>(paramfield,paramvaluesource));
            }
        }
        Map<Long, DispatchZoneFieldSettingInfo> resultMap = new HashMap<>(16);
        for(Map.Entry<Long,Set<String>> entry : zonemap.entrySet()){
            Long dispatchid = entry.getKey();
            DispatchZoneFieldSettingInfo cacheData = new DispatchZoneFieldSettingInfo();
            // Zones are numbered from "0" in the iteration order of the HashSet, so index follows
            // no fixed ordering of zone names.
            int index = 0;
            for(String  zone:entry.getValue()){
                String key = dispatchid + zone;
                Set<PairTuple<String, String>> fieldCfgs = cfgmap.get(key);
                DispatchZoneInfo zoneInfo = new DispatchZoneInfo();
                zoneInfo.setIndex(ObjectConverterFactory.getString(index++));
                zoneInfo.setZone(zone);
                // A zone is enabled only when it has at least one config row; disabled zones are
                // still added, with no field settings.
                if(fieldCfgs != null && !fieldCfgs.isEmpty()){
                    zoneInfo.setEnable(true);
                }else{
                    zoneInfo.setEnable(false);
                }
                if(zoneInfo.getEnable()) {
                    List<DispatchFieldInfo> list = new LinkedList<>();
                    for (PairTuple<String, String> fieldCfg : fieldCfgs) {
                        DispatchFieldInfo fieldInfo = new DispatchFieldInfo();
                        fieldInfo.setDbfield(fieldCfg.getKey());
                        fieldInfo.setFieldsource(fieldCfg.getValue());
                        // The field name comes from the scheme's in-params JSON, so that JSON is
                        // relied on to hold an entry for every configured zone.
                        fieldInfo.setFieldname(inParamMap.get(dispatchid).get(zone).get(fieldInfo.getDbfield()));
                        list.add(fieldInfo);
                    }
                    zoneInfo.setFieldSettings(list);
                }
                cacheData.add(zoneInfo);
            }
            resultMap.put(dispatchid,cacheData);
        }
        saveResultMap(resultMap);
    }

    private void saveResultMap(Map<Long, DispatchZoneFieldSettingInfo> resultMap){
        // Only schemes that produced a result are updated; others keep their existing
        // ffieldsetting.
        String sql = "update t_fah_evt_disp_scheme set ffieldsetting = ? where fid = ?";
        List<Object[]> params = new LinkedList<>();
        for(Map.Entry<Long, DispatchZoneFieldSettingInfo> entry : resultMap.entrySet()){
            Object[] param = new Object[2];
            param[0] = FahSerializeHelper.toJsonString(entry.getValue());
            param[1] = entry.getKey();
            params.add(param);
        }
        // All updates go in one batch call, one parameter pair of JSON text and scheme id per
        // scheme.
        DB.executeBatch(FAHCommonConstant.AI,sql,params);
    }

    private void testTimeOut() throws InterruptedException {
    }

    private String translateToString(List<byte[]> values){
        StringBuilder sb = new StringBuilder();
        for(byte[] value:values){
            if(value != null){
                // Bytes are decoded with the platform default charset and joined with no
                // separator; a null element is written as the text "null".
                sb.append(new String(value));
            } else{
                sb.append("null");
            }
        }
        return sb.toString();
    }

    private String translateToString(byte[] value){
        if(value != null){
            return new String(value);
        } else{
            return "null";
        }
    }

    private void testDBvsRedisMultiThread(){
        List<Future<String>> result = new LinkedList<>();
        // The DTO list is generated once and the same instance is passed to all forty tasks.
        List<FahEventDto> data = PerformanceUtil.getEventDtos((Integer) this.getModel().getValue("headsize"),(Integer) this.getModel().getValue("linesize"));
        for(int i = 1 ; i <= 40 ; i++){
            JSONTestTask task = new JSONTestTask(i,data,(Boolean) this.getModel().getValue("flag"));
            // Tasks are submitted with index 1 to 40 and the form's flag value, all on the
            // FEA_EXPORT_TASK pool.
            Future<String> submit = ThreadService.submit(task, TaskType.FEA_EXPORT_TASK);
            result.add(submit);
        }
        // Waits on each future in submission order and prints its message. A failed task's
        // message is shown, and the later futures are still collected.
        for(Future<String> future : result){
            try {
                String message = future.get();
                System.out.println(message);
            } catch (Exception e) {
                this.getModel().setValue("message",e.getMessage());
            }
        }
    }

    private void testJDBCvsDB(){
        String headSql = "INSERT INTO t_fah_event_header (fid, fnumber, forgid, fsrc_systype, fsrc_sysid, fsrc_billtype, fsrc_billno, fsrc_billid, fsourceentry, fsourceentryid, fevtclassid, fevttypeid, fbizdate, fbookeddate, fruleid, fruleversion, fdispatchid, fdispatchversion, fevtlinecnt, fcreatestage, fcreatestatus, fneedacct, fbizdatastatus, fispreview, frelateid, freversestatus, fcreatetime, fmodifytime, fcreatorid, fmodifierid, frequestid, fpartitiongrpcode) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Integer headSize = (Integer) this.getModel().getValue("headsize");
        Integer lineSize = (Integer) this.getModel().getValue("linesize");
        List<FahEventDto> data = PerformanceUtil.getEventDtos(headSize,lineSize);
        // The key of the returned pair holds the header insert parameters, one row per generated
        // event in the order of headSql's columns.
        PairTuple<List<Object[]>, List<Object[]>> params = PerformanceUtil.generateInsertParams(data);
        // All deletes and inserts run in one new transaction, rolled back only through the catch
        // below.
        try(TXHandle tx = TX.requiresNew()){
            try {
                long startTime = new Date().getTime();
                long endTime = new Date().getTime();
                double jdbcTime = (endTime - startTime) / 1000.0;
                List<Object> headPKS = data.stream().map(o -> o.getFid()).collect(Collectors.toList());
                // 执行移除操作
                SqlBuilder deleteSql1 = new SqlBuilder();
                // Removes any header rows with the generated ids first, so the batch insert does
                // not meet existing keys.
                deleteSql1.appendIn("delete from t_fah_event_header where fid ",headPKS);
                DB.execute(FAHCommonConstant.AI,deleteSql1);

                startTime = new Date().getTime();
                DB.executeBatch(FAHCommonConstant.AI,headSql,params.getKey());
                endTime = new Date().getTime();
                // Elapsed time is converted from milliseconds to seconds; for example 1500 ms
                // gives 1.5.
                double dbTime = (endTime - startTime) / 1000.0;

                // 执行移除重新插入移除的数据
                SqlBuilder deleteSql2 = new SqlBuilder();
                // The inserted rows are deleted again in the same transaction, so the test leaves
                // the header table without these ids.
                deleteSql2.appendIn("delete from t_fah_event_header where fid ",headPKS);
                DB.execute(FAHCommonConstant.AI,deleteSql2);

                this.getModel().setValue("message","JDBC insert time:" + jdbcTime + " DB insert time:" + dbTime);
            } catch (Exception e){
                // On failure the whole transaction is rolled back and the exception message is
                // shown in the form's message field instead of being thrown.
                tx.markRollback();
                this.getModel().setValue("message",e.getMessage());
            }
        }
    }
}

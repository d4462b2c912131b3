/*
 * Serves a list page whose rows come from a MapTypeListDataProvider, and reshapes the rows before
 * they are exported. The provider is handed to the list when the list is created. After binding,
 * any error message the provider recorded is shown. On export, each row linked to destination base
 * data has its "entryentity" lines rewritten as new "basedataimport" rows, and the entry lines are
 * then cleared. Those rows hold source number/value pairs plus the destination entity number and
 * the looked-up record number. A toolbar item opens the template-connect editor, and the
 * "marknormal" operation refreshes the list.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Description 类型匹配引入和导出的maplist
 */
public class DataMapListExport extends AbstractListPlugin {


    // 数据提供者，用于导入和导出
    private MapTypeListDataProvider provider = new MapTypeListDataProvider();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The same provider instance is kept in the field so that afterBindData can later read the
        // error message it recorded while loading.
        args.setListDataProvider(this.provider);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String errMsg = provider.getErrMsg();
        if (StringUtils.isNotEmptyEx(errMsg)) {
            getView().showErrorNotification(errMsg);
        }
    }


    /**
     * 导出预处理
     * 重构字符串
     * @param e
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        // The query values are changed in place, so the exporter writes the rewritten rows rather
        // than the raw entry lines.
        dealWithExportData(e.getQueryValues());
    }


    /**
     * 导出时，重构字符串
     *
     * @param queryVals 导出的数据
     */
    public void dealWithExportData(DynamicObject[] queryVals) {
        // This set is shared by all rows and never emptied, so the query for each row covers ids
        // from that row and from every earlier row.
        Set<Long> destMapingSet = new HashSet<>(16);
        for (DynamicObject queryVal : queryVals) {
            DynamicObjectCollection dyns = queryVal.getDynamicObjectCollection("entryentity");
            //关联基础资料才进行处理
            if (dyns.isEmpty()||(null==queryVal.getDynamicObject("destbasedata"))) {continue;}
            //存储父类对象的id值
            for (DynamicObject entryentity : dyns) {
                destMapingSet.add(entryentity.getLong("destdatamapping_id"));
            }
            DynamicObjectCollection baseimportEntity = queryVal.getDynamicObjectCollection("basedataimport");
            String destnumber = queryVal.getDynamicObject("destbasedata").getString("number");
            // One query per exported row, against the entity whose number is the destination base
            // data's number.
            Map<Object, String> destResults= getId2Name(destnumber,destMapingSet);
            for (DynamicObject entryRow : dyns) {
                String bdInfoImport = entryRow.getString("bdinfoimport");
                if (StringUtils.isNotEmptyEx(bdInfoImport)) {
                    DynamicObject importRow = baseimportEntity.addNew();
                    // The pair capacity is half the import row's property count. For example, with
                    // 8 properties and "a:1,b:2" the count is min(4,2)=2, which sets
                    // sourcenumber0=a, sourcevalue0=1, sourcenumber1=b and sourcevalue1=2; pairs
                    // beyond the capacity are dropped.
                    int size = importRow.getDynamicObjectType().getProperties().size() / 2;
                    String[] bdInfoImportRow = bdInfoImport.split(",");
                    int count = Math.min(size, bdInfoImportRow.length);
                    for (int i = 0; i < count; i++) {
                        String[] factor = bdInfoImportRow[i].split(":");
                        importRow.set("sourcenumber" + i, factor[0]);
                        // A pair without ':' sets only its sourcenumber column.
                        if (factor.length > 1) {
                            importRow.set("sourcevalue" + i, factor[1]);
                        }
                    }
                    importRow.set("destdatanumber0", destnumber);
                    // The map keys are Long ids, so a number is found only when the entry's stored
                    // value equals one of those Longs; otherwise destdatavalue0 stays unset.
                    String number = destResults.get(entryRow.get("destdatamapping_id"));
                    if (StringUtils.isNotEmpty(number)) {
                        importRow.set("destdatavalue0", number);
                    }
                }
            }
            // The entry lines are removed once converted, so the exported row carries the mapping
            // only through basedataimport.
            dyns.clear();
        }
    }

    /**
     * 根据id值获取基础资料编码number
     * @param set id集合
     * @return number的集合
     */
    private Map<Object,String> getId2Name(String destnumber,Set<Long> set){
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                destnumber,
                "id,number",
                new QFilter[]{new QFilter("id", "in",set)},
                null)) {
            Map<Object, String> id2NumberMap = new HashMap<>(16);
            for (Row row : ds) {
                // Each id maps to its "number"; a repeated id keeps the last row read.
                id2NumberMap.put(row.getLong("id"), row.getString("number"));
            }
            return id2NumberMap;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("tbltemplateconnect".equals(evt.getItemKey())) {
            //打开页面限定checkbox
            TemplateConnectUtil templateUtil = new TemplateConnectUtil();
            templateUtil.showTemplateConnectEditView(getView(), getModel());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only "marknormal" triggers a refresh; all other operations leave the list as it is.
        if ("marknormal".equals(operateKey)) {
            getView().invokeOperation("refresh");
        }
    }
}

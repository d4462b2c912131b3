/*
 * Adapts the import log list so each row carries a logid equal to its key, and clicking that
 * column opens the log bill. A replacement list data provider adds the logid property to the row
 * type and fills it on every page. The hyperlink handler catches clicks on logid, cancels the
 * default action and opens fah_extdata_import_log read-only in a new main tab.
 */
package kd.fi.v2.fah.formplugin.extdata;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class ExtDataImportLogListPlugin extends AbstractListPlugin {

    private static final String LOGID = "logid";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 使用自定义数据提供者，为每行补充logid字段
        ListDataProvider provider = new ImportLogListDataProvider();
        args.setListDataProvider(provider);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent clickEvent = args.getHyperLinkClickEvent();
        String fieldName = clickEvent.getFieldName();
        // Clicks on any other field fall through to the platform's default hyperlink handling.
        if (LOGID.equals(fieldName)){
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            // 取出选中行主键
            Object pkValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            // 构建单据展示参数
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_extdata_import_log");
            showParameter.setPkId(pkValue);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(showParameter);
        }
    }

    private static class ImportLogListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // The property must exist on the row type before row.set can write logid; its default
            // is 0L.
            rows.getDynamicObjectType().addProperty(
                    new DynamicSimpleProperty(LOGID, Long.class, 0L));
            for (DynamicObject row : rows) {
                // Each row gets its own primary key, so a row with key 1001 shows 1001 in the
                // logid column.
                row.set(LOGID, row.getPkValue());
            }
            return rows;
        }
    }
}

/*
 * Checks of the subledger detail report's filter: the picked organisations must each keep an
 * account book (gl_accountbook) of the picked book type and, when an account table is picked,
 * those books must use it. A failed check shows a tip on the report page.
 */
package kd.fi.vla.fah.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class XALDetailDataReportHelper {
    private XALDetailDataReportHelper() {
    }

    /** The ids of the objects picked in a multi-select base data field. */
    public static Long[] getMulBaseDataIds(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("fbasedataid_id"));
        }
        return ids.toArray(new Long[0]);
    }

    public static boolean queryValidate(Long[] orgIds, DynamicObject bookType, DynamicObject accountTable, IFormView view) {
        if (orgIds.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请先选择核算组织。", "XALDetailDataReportHelper_0", "fi-ai-business"));
            return false;
        }
        if (bookType == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择账簿类型。", "XALDetailDataReportHelper_1", "fi-ai-business"));
            return false;
        }
        for (Long orgId : orgIds) {
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "id,org.name,accounttable.id",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookType.getLong("id"))});
            if (book == null) {
                DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)});
                view.showTipNotification(String.format(ResManager.loadKDString("核算组织“%1$s”没有该账簿类型的账簿。", "XALDetailDataReportHelper_2",
                        "fi-ai-business"), org == null ? orgId : org.getString("name")));
                return false;
            }
            if (accountTable != null && book.getLong("accounttable.id") != accountTable.getLong("id")) {
                view.showTipNotification(String.format(ResManager.loadKDString("核算组织“%1$s”的账簿未使用所选科目表。", "XALDetailDataReportHelper_3",
                        "fi-ai-business"), book.getString("org.name")));
                return false;
            }
        }
        return true;
    }
}

/*
 * Reads voucher build reports: a new build report (ai_newbuildreporthead) by its id.
 */
package kd.fi.ai.formplugin.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BuildReportReader {
    private static final String NEW_REPORT = "ai_newbuildreporthead";

    private BuildReportReader() {
    }

    /** The report with this id, or null when there is none. */
    public static DynamicObject loadBuildNewReportById(Long id) {
        return QueryServiceHelper.exists(NEW_REPORT, id) ? BusinessDataServiceHelper.loadSingle(id, NEW_REPORT) : null;
    }
}

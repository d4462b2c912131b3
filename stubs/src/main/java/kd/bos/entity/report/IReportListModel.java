/* Stand-in for the host platform: the rows a report grid shows. */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    int getRowCount();

    DynamicObject getRowData(int row);
}

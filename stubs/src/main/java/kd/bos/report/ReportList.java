/* Stand-in for the host platform: the result grid of a report: its columns and rows, the selected rows, and hyperlink clicks that
 * carry the clicked row. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class ReportList extends EntryGrid {
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void bind(List<AbstractReportColumn> columns, DynamicObjectCollection rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public DynamicObject getRowData(int row) {
                return rows.get(row);
            }
        };
    }

    @Override
    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        evt.setRowData(row >= 0 && row < rows.size() ? rows.get(row) : null);
        for (HyperLinkClickListener l : new ArrayList<>(getHyperLinkListeners())) {
            l.hyperLinkClick(evt);
        }
    }
}

/* Stand-in for the host platform: a captioned group of report columns. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return getFieldKey() + children;
    }
}

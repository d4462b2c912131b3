/* Stand-in for the host platform: what a report query runs with: the filter panel's values and custom parameters. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}

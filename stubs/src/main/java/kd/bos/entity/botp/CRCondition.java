/* Stand-in for the host platform: a condition built in a filter dialog: its filter condition and its readable text. */
package kd.bos.entity.botp;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class CRCondition implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> filterCondition = new LinkedHashMap<>();
    private String exprTran;

    public Map<String, Object> getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(Map<String, Object> filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}

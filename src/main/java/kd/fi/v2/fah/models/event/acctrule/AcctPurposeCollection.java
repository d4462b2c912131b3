/*
 * The accounting rule lines of one accounting purpose in a rule: the header line at index 0 and
 * the grid lines after it, with the purpose's group id, name, order in the tree and whether it
 * is accounted by profit center.
 */
package kd.fi.v2.fah.models.event.acctrule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AcctPurposeCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long acctPurposeId;
    private String name;
    private int seq;
    private boolean profitCenter;
    /** Null until a line is added: a purpose without lines shows a row for every event line. */
    private List<AcctInfo> values;

    public void add(AcctInfo acctInfo) {
        if (values == null) {
            values = new ArrayList<>();
        }
        values.add(acctInfo);
    }

    public void clear() {
        if (values != null) {
            values.clear();
        }
    }

    /** The line at this index, or null when there is none. */
    public AcctInfo get(int index) {
        return values != null && index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAcctPurposeId() {
        return acctPurposeId;
    }

    public void setAcctPurposeId(Long acctPurposeId) {
        this.acctPurposeId = acctPurposeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isProfitCenter() {
        return profitCenter;
    }

    public void setProfitCenter(boolean profitCenter) {
        this.profitCenter = profitCenter;
    }

    public List<AcctInfo> getValues() {
        return values;
    }

    public void setValues(List<AcctInfo> values) {
        this.values = values;
    }
}

/*
 * One relation of a voucher template: the entry holding the amount, the entry it is related to,
 * how the related entry's rows are taken ("match" by the relation condition, "selectone" for any
 * one row) and the relation condition.
 */
package kd.fi.ai.dto.vchtemplate;

import java.io.Serializable;

public class RelateDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String amtEntry;
    private String relateEntry;
    private String queryType;
    private String relation;

    public String getAmtEntry() {
        return amtEntry;
    }

    public void setAmtEntry(String amtEntry) {
        this.amtEntry = amtEntry;
    }

    public String getRelateEntry() {
        return relateEntry;
    }

    public void setRelateEntry(String relateEntry) {
        this.relateEntry = relateEntry;
    }

    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }
}

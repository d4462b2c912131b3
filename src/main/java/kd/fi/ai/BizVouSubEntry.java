/*
 * One flex value of a business voucher entry, a row of t_ai_bizvouchersubentry: the entry it
 * belongs to, its own id and sequence, the flex field (a business assist item) and the raw value.
 */
package kd.fi.ai;

import java.io.Serializable;

public class BizVouSubEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long entryId;
    private Long detailid;
    private Integer seq;
    private String flexField;
    private String value;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getDetailid() {
        return detailid;
    }

    public void setDetailid(Long detailid) {
        this.detailid = detailid;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getFlexField() {
        return flexField;
    }

    public void setFlexField(String flexField) {
        this.flexField = flexField;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

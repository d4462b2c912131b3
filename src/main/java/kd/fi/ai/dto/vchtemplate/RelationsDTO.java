/*
 * The entry relations of a voucher template for one bill type: the entry holding the amount, the
 * entries that need relating (separated by ';') and one RelateDTO per configured relation.
 */
package kd.fi.ai.dto.vchtemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelationsDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String billType;
    private String amtEntry;
    private String relateEntries;
    private List<RelateDTO> relateDTOList = new ArrayList<>();

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getAmtEntry() {
        return amtEntry;
    }

    public void setAmtEntry(String amtEntry) {
        this.amtEntry = amtEntry;
    }

    public String getRelateEntries() {
        return relateEntries;
    }

    public void setRelateEntries(String relateEntries) {
        this.relateEntries = relateEntries;
    }

    public List<RelateDTO> getRelateDTOList() {
        return relateDTOList;
    }

    public void setRelateDTOList(List<RelateDTO> relateDTOList) {
        this.relateDTOList = relateDTOList;
    }
}

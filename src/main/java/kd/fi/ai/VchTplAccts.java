/*
 * Where a voucher template takes an entry's account from (sourcetype): a fixed account (fix, by
 * id, or by number when typed by hand), an account mapping with its factors (mapping), an
 * expression (exp), an account set chosen by conditions (conditionexp) or a business-finance
 * mapping (commonmapping); acctName describes the choice.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VchTplAccts implements Serializable {
    private static final long serialVersionUID = 1L;
    private String sourcetype;
    private String handinput;
    private String acctName;
    private String acctNumber;
    private long constid;
    private String exp;
    private long mappingid;
    private List<VchTplAcctFactorMap> factorMaps = new ArrayList<>();
    private VchTplAcccounts vchTplAcccounts;
    private long flexMappingId;
    private VchFlexMappingItem flexMappingItem = new VchFlexMappingItem();

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public String getHandinput() {
        return handinput;
    }

    public void setHandinput(String handinput) {
        this.handinput = handinput;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public void setAcctNumber(String acctNumber) {
        this.acctNumber = acctNumber;
    }

    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    public List<VchTplAcctFactorMap> getFactorMaps() {
        return factorMaps;
    }

    public void setFactorMaps(List<VchTplAcctFactorMap> factorMaps) {
        this.factorMaps = factorMaps;
    }

    public VchTplAcccounts getVchTplAcccounts() {
        return vchTplAcccounts;
    }

    public void setVchTplAcccounts(VchTplAcccounts vchTplAcccounts) {
        this.vchTplAcccounts = vchTplAcccounts;
    }

    public long getFlexMappingId() {
        return flexMappingId;
    }

    public void setFlexMappingId(long flexMappingId) {
        this.flexMappingId = flexMappingId;
    }

    public VchFlexMappingItem getFlexMappingItem() {
        return flexMappingItem;
    }

    public void setFlexMappingItem(VchFlexMappingItem flexMappingItem) {
        this.flexMappingItem = flexMappingItem;
    }
}

/*
 * A field of a ledger data structure: its entry id, the column it has in the ledger table
 * (fnumber), its name and data type, its source kind (1 dimension, 2 account channel) and the
 * source dimension it comes from, with that dimension's value kind and entities.
 */
package kd.fi.vla.fah.dto;

import java.io.Serializable;

public class FahVlaStrucFieldModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long fentryid;
    private String fnumber;
    private String fname;
    private String fdatatype;
    private String ffieldsrctype;
    private Long frefsrcfieldid;
    private String dimdatatype;
    private String refbaseprop;
    private Long refassitprop;

    public Long getFentryid() {
        return fentryid;
    }

    public void setFentryid(Long fentryid) {
        this.fentryid = fentryid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFdatatype() {
        return fdatatype;
    }

    public void setFdatatype(String fdatatype) {
        this.fdatatype = fdatatype;
    }

    public String getFfieldsrctype() {
        return ffieldsrctype;
    }

    public void setFfieldsrctype(String ffieldsrctype) {
        this.ffieldsrctype = ffieldsrctype;
    }

    public Long getFrefsrcfieldid() {
        return frefsrcfieldid;
    }

    public void setFrefsrcfieldid(Long frefsrcfieldid) {
        this.frefsrcfieldid = frefsrcfieldid;
    }

    public String getDimdatatype() {
        return dimdatatype;
    }

    public void setDimdatatype(String dimdatatype) {
        this.dimdatatype = dimdatatype;
    }

    public String getRefbaseprop() {
        return refbaseprop;
    }

    public void setRefbaseprop(String refbaseprop) {
        this.refbaseprop = refbaseprop;
    }

    public Long getRefassitprop() {
        return refassitprop;
    }

    public void setRefassitprop(Long refassitprop) {
        this.refassitprop = refassitprop;
    }
}

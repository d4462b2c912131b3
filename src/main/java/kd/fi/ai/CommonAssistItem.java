/*
 * A common dimension (bd_comassist) as an account book uses it: where its values come from
 * (a base data entity number or an assistant data group id), whether the book checks, balances
 * and requires it, and its order.
 */
package kd.fi.ai;

import java.io.Serializable;

public class CommonAssistItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String valuesourcetype;
    private String comassistnumber;
    private String comassistname;
    private String valuesource;
    private boolean accheck;
    private boolean isbalance;
    private int seq;
    private boolean isrequire;

    public CommonAssistItem() {
    }

    public CommonAssistItem(String valuesourcetype, String comassistnumber, String comassistname, String valuesource,
                            boolean accheck, boolean isbalance, int seq, boolean isrequire) {
        this.valuesourcetype = valuesourcetype;
        this.comassistnumber = comassistnumber;
        this.comassistname = comassistname;
        this.valuesource = valuesource;
        this.accheck = accheck;
        this.isbalance = isbalance;
        this.seq = seq;
        this.isrequire = isrequire;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValuesourcetype() {
        return valuesourcetype;
    }

    public String getComassistnumber() {
        return comassistnumber;
    }

    public String getComassistname() {
        return comassistname;
    }

    public String getValuesource() {
        return valuesource;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public boolean isIsbalance() {
        return isbalance;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isIsrequire() {
        return isrequire;
    }

    public void setValuesourcetype(String valuesourcetype) {
        this.valuesourcetype = valuesourcetype;
    }

    public void setComassistnumber(String comassistnumber) {
        this.comassistnumber = comassistnumber;
    }

    public void setComassistname(String comassistname) {
        this.comassistname = comassistname;
    }

    public void setValuesource(String valuesource) {
        this.valuesource = valuesource;
    }

    public void setAccheck(boolean accheck) {
        this.accheck = accheck;
    }

    public void setIsbalance(boolean isbalance) {
        this.isbalance = isbalance;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setIsrequire(boolean isrequire) {
        this.isrequire = isrequire;
    }
}

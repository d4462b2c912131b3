/*
 * One common dimension (公共维度) of an account table: the assist type's id, number and name, where
 * its values come from (value source type "1" base data, named by an entity number; "2" assistant
 * data, named by a group id), and its flags. It travels as JSON between pages.
 */
package kd.fi.ai;

import java.io.Serializable;

public class CommonAssistItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String valuesourcetype;
    private String comassistnumber;
    private String comassistname;
    private Object valuesource;
    private boolean isbalance;
    private boolean isrequire;
    private int seq;
    private boolean accheck;

    public CommonAssistItem() {
    }

    public CommonAssistItem(String valuesourcetype, String comassistnumber, String comassistname, Object valuesource,
                            boolean isbalance, boolean isrequire, int seq, boolean accheck) {
        this.valuesourcetype = valuesourcetype;
        this.comassistnumber = comassistnumber;
        this.comassistname = comassistname;
        this.valuesource = valuesource;
        this.isbalance = isbalance;
        this.isrequire = isrequire;
        this.seq = seq;
        this.accheck = accheck;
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

    public void setValuesourcetype(String valuesourcetype) {
        this.valuesourcetype = valuesourcetype;
    }

    public String getComassistnumber() {
        return comassistnumber;
    }

    public void setComassistnumber(String comassistnumber) {
        this.comassistnumber = comassistnumber;
    }

    public String getComassistname() {
        return comassistname;
    }

    public void setComassistname(String comassistname) {
        this.comassistname = comassistname;
    }

    public Object getValuesource() {
        return valuesource;
    }

    public void setValuesource(Object valuesource) {
        this.valuesource = valuesource;
    }

    public boolean isIsbalance() {
        return isbalance;
    }

    public void setIsbalance(boolean isbalance) {
        this.isbalance = isbalance;
    }

    public boolean isIsrequire() {
        return isrequire;
    }

    public void setIsrequire(boolean isrequire) {
        this.isrequire = isrequire;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public void setAccheck(boolean accheck) {
        this.accheck = accheck;
    }
}

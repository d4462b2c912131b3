/* One fixed value of a dimension in a voucher template's value configuration: the value's id and name. */
package kd.fi.ai;

import java.io.Serializable;

public class VchTplAgrs implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long asstId;
    private String asstName;

    public Long getAsstId() {
        return asstId;
    }

    public void setAsstId(Long asstId) {
        this.asstId = asstId;
    }

    public String getAsstName() {
        return asstName;
    }

    public void setAsstName(String asstName) {
        this.asstName = asstName;
    }
}

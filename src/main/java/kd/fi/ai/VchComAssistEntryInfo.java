/*
 * One common dimension of a voucher template and how its value is taken: type "2" from a bill
 * field (comAssistItem, captioned comAssistItemdesc), type "1" from a fixed value configuration
 * (comAsst, the VchTplAgrss JSON, described by comAssistdesc), type "3" from a formula (exp,
 * described by expdesc).
 */
package kd.fi.ai;

import java.io.Serializable;

public class VchComAssistEntryInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private CommonAssistItem comAssist;
    private String type;
    private String comAssistItem;
    private String comAssistItemdesc;
    private String comAsst;
    private String comAssistdesc;
    private String exp;
    private String expdesc;

    public CommonAssistItem getComAssist() {
        return comAssist;
    }

    public void setComAssist(CommonAssistItem comAssist) {
        this.comAssist = comAssist;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getComAssistItem() {
        return comAssistItem;
    }

    public void setComAssistItem(String comAssistItem) {
        this.comAssistItem = comAssistItem;
    }

    public String getComAssistItemdesc() {
        return comAssistItemdesc;
    }

    public void setComAssistItemdesc(String comAssistItemdesc) {
        this.comAssistItemdesc = comAssistItemdesc;
    }

    public String getComAsst() {
        return comAsst;
    }

    public void setComAsst(String comAsst) {
        this.comAsst = comAsst;
    }

    public String getComAssistdesc() {
        return comAssistdesc;
    }

    public void setComAssistdesc(String comAssistdesc) {
        this.comAssistdesc = comAssistdesc;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getExpdesc() {
        return expdesc;
    }

    public void setExpdesc(String expdesc) {
        this.expdesc = expdesc;
    }
}

/*
 * What the copy-event-rule dialog returns: the id of the rule to copy and the numbers and names
 * of the new rules to make from it, in entry order.
 */
package kd.fi.v2.fah.dto.acctruleuniversal;

import java.io.Serializable;
import java.util.List;

public class FahCpEvtRuleDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long cpRuleId;
    private List<FahEvtRuleDynDTO> newRuleNumberName;

    public Long getCpRuleId() {
        return cpRuleId;
    }

    public void setCpRuleId(Long cpRuleId) {
        this.cpRuleId = cpRuleId;
    }

    public List<FahEvtRuleDynDTO> getNewRuleNumberName() {
        return newRuleNumberName;
    }

    public void setNewRuleNumberName(List<FahEvtRuleDynDTO> newRuleNumberName) {
        this.newRuleNumberName = newRuleNumberName;
    }
}

/*
 * Stand-in for an engine of the wider product: a template of the template matcher together with
 * the bills of a group it was offered and, after matching, the bills it matched.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.ai.VCHTemplate;

public class VchTemplateMainData {
    private final VCHTemplate vchTemplate;
    private final Set<Long> billIds;
    private final String billEntityNumber;
    private final Set<Long> matchSourcebillid = new LinkedHashSet<>();

    public VchTemplateMainData(VCHTemplate vchTemplate, Set<Long> billIds, String billEntityNumber) {
        this.vchTemplate = vchTemplate;
        this.billIds = billIds;
        this.billEntityNumber = billEntityNumber;
    }

    public VCHTemplate getVchTemplate() {
        return vchTemplate;
    }

    public Long getTemId() {
        return vchTemplate.getId();
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    public Set<Long> getMatchSourcebillid() {
        return matchSourcebillid;
    }
}

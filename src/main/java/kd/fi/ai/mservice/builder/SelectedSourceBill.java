/*
 * One group of source bills chosen for voucher building: the bill type (entity number), the bill
 * ids, how they are put into vouchers and the voucher templates to try, in order.
 */
package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.fi.ai.builder.GLVoucherUnionType;

public class SelectedSourceBill implements Serializable {
    private static final long serialVersionUID = 1L;
    private String entityNumber;
    private Set<Object> billIds = new LinkedHashSet<>();
    private GLVoucherUnionType unionType = GLVoucherUnionType.Single;
    private List<Long> templateIds = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    /** The ids; whole numbers are kept as Long, the type bill ids have. */
    public void setBillIds(Set<Object> billIds) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object id : billIds) {
            ids.add(id instanceof Number ? (Object) ((Number) id).longValue() : id);
        }
        this.billIds = ids;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public List<Long> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(Collection<Long> templateIds) {
        this.templateIds = new ArrayList<>(templateIds);
    }

    /** A copy with its own id and template lists. */
    public SelectedSourceBill copy() {
        SelectedSourceBill c = new SelectedSourceBill();
        c.setEntityNumber(entityNumber);
        c.setBillIds(billIds);
        c.setUnionType(unionType);
        c.setTemplateIds(templateIds);
        return c;
    }
}

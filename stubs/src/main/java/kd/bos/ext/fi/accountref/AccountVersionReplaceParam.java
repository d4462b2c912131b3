/* Stand-in for the host platform: what the account version lookup needs: org, account master id, period, book type, the account and the assist group (which the lookup may replace). */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionReplaceParam {
    private final long orgId;
    private final long masterId;
    private final DynamicObject period;
    private final long bookTypeId;
    private final DynamicObject account;
    private long assgrpId;

    public AccountVersionReplaceParam(long orgId, long masterId, long accountTableId, long versionId, String source,
            DynamicObject period, long bookTypeId, DynamicObject account, long assgrpId) {
        this.orgId = orgId;
        this.masterId = masterId;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.account = account;
        this.assgrpId = assgrpId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getMasterId() {
        return masterId;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public DynamicObject getAccount() {
        return account;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(long assgrpId) {
        this.assgrpId = assgrpId;
    }
}

/*
 * One account of a voucher template's account set: the account's id, number and name.
 */
package kd.fi.ai;

import java.io.Serializable;

public class VchTplAccount implements Serializable {
    private static final long serialVersionUID = 1L;
    private long accountid;
    private String accountNumber;
    private String acctName;

    public long getAccountid() {
        return accountid;
    }

    public void setAccountid(long accountid) {
        this.accountid = accountid;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }
}

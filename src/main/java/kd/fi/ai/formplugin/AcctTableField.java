/* One account table chosen for a mapping type and the key of the account column generated for it. */
package kd.fi.ai.formplugin;

public class AcctTableField {
    private long acctTableId;
    private String acctTableName;
    private String fieldKey;

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public String getAcctTableName() {
        return acctTableName;
    }

    public void setAcctTableName(String acctTableName) {
        this.acctTableName = acctTableName;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}

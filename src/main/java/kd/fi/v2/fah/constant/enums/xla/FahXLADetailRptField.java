/*
 * Columns of the subledger detail report rows that the report page reads: the event, the source
 * bill and the general-ledger voucher of each row.
 */
package kd.fi.v2.fah.constant.enums.xla;

public enum FahXLADetailRptField {
    SRCEVENTID("srceventid"),
    SRCBILLID("srcbillid"),
    SRCBILLTYPE("srcbilltype"),
    GLVOUCHEID("glvoucherid"),
    GLVOUCHERBILLNO("glvoucherbillno");

    private final String field;

    FahXLADetailRptField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }
}

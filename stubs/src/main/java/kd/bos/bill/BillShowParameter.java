/* Stand-in for the host platform: the parameters a bill form is opened with. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private BillOperationStatus billStatus;

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    /** The bill status also sets the form's operation status. */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                : billStatus == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
    }
}

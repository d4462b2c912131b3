/*
 * One account book chosen for voucher building, with the groups of source bills to build vouchers
 * for in that book.
 */
package kd.fi.ai.mservice.builder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectedAcctBook implements Serializable {
    private static final long serialVersionUID = 1L;
    private long bookId;
    private List<SelectedSourceBill> selectedSourceBills = new ArrayList<>();

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public List<SelectedSourceBill> getSelectedSourceBills() {
        return selectedSourceBills;
    }

    public void setSelectedSourceBills(List<SelectedSourceBill> selectedSourceBills) {
        this.selectedSourceBills = selectedSourceBills;
    }
}

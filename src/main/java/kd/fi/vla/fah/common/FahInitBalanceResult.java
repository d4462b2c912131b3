/*
 * The outcome of one initial-balance import, carried as JSON from the import task to the list page
 * that logs it: the log number, status (1 success, 2 rows rejected, 9 failed), whether an exception
 * stopped it, its message, the rows imported and one message per rejected row.
 */
package kd.fi.vla.fah.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FahInitBalanceResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String logNo;
    private String status = "1";
    private boolean isexception;
    private String exceptionMessage;
    private List<String> detailMessageCol = new ArrayList<>();
    private int importCount;

    public FahInitBalanceResult() {
    }

    /** A result for the import task with this tag; the log number is the tag's leading id. */
    public FahInitBalanceResult(String taskTag) {
        this.logNo = taskTag == null || taskTag.indexOf('-') < 0 ? taskTag : taskTag.substring(0, taskTag.indexOf('-'));
    }

    public String getLogNo() {
        return logNo;
    }

    public void setLogNo(String logNo) {
        this.logNo = logNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isIsexception() {
        return isexception;
    }

    public void setIsexception(boolean isexception) {
        this.isexception = isexception;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /** Records the exception that stopped the import, which makes the import failed (status 9). */
    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
        if (exceptionMessage != null) {
            this.isexception = true;
            this.status = "9";
        }
    }

    public List<String> getDetailMessageCol() {
        return detailMessageCol;
    }

    public void setDetailMessageCol(List<String> detailMessageCol) {
        this.detailMessageCol = detailMessageCol;
    }

    public int getImportCount() {
        return importCount;
    }

    public void setImportCount(int importCount) {
        this.importCount = importCount;
    }

    /** The exception message cut to its first line, at most 200 characters. */
    public String getShortExceptionMessage() {
        if (exceptionMessage == null) {
            return null;
        }
        String first = exceptionMessage.split("\\R", 2)[0];
        return first.length() > 200 ? first.substring(0, 200) : first;
    }

    public boolean getIsexception() {
        return isexception;
    }

}

/* The outcome of importing one file: its name, the rows imported and the rows rejected. */
package kd.fi.v2.fah.util;

public class FileImportResult {
    private final String fileName;
    private int successRows;
    private int failedRows;
    private String errorMsg;

    public FileImportResult(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getSuccessRows() {
        return successRows;
    }

    public int getFailedRows() {
        return failedRows;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    void addSuccess() {
        successRows++;
    }

    void addFailure() {
        failedRows++;
    }

    void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /** A file succeeds when it could be read and none of its rows was rejected. */
    public boolean isSuccess() {
        return errorMsg == null && failedRows == 0;
    }
}

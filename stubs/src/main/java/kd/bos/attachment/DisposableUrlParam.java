/* Stand-in for the host platform: the parameters of a one-time download URL for a file. */
package kd.bos.attachment;

public class DisposableUrlParam {
    private final String url;
    private final String formId;
    private final long pkId;
    private final String fileName;

    public DisposableUrlParam(String url, String formId, long pkId, String fileName) {
        this.url = url;
        this.formId = formId;
        this.pkId = pkId;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFormId() {
        return formId;
    }

    public long getPkId() {
        return pkId;
    }

    public String getFileName() {
        return fileName;
    }
}

/*
 * The settings and log of one accounting hub job run for a request: whether it is a preview,
 * the big-entry size, the operation that started it (and the one it reverses), whether the bill
 * write-back runs as part of it, and the background task logger that addEndLog closes.
 */
package kd.fi.v2.fah.job;

import kd.fi.v2.fah.log.FahBgTaskLogger;

public class FahJobContext {
    private Long requestId;
    private boolean preview;
    private int bigEntrySizeConfig;
    private String srcOpr;
    private String srcReOpr;
    private boolean writeBackTaskUsing;
    private FahBgTaskLogger fahBgTaskLogger;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public int getBigEntrySizeConfig() {
        return bigEntrySizeConfig;
    }

    public void setBigEntrySizeConfig(int bigEntrySizeConfig) {
        this.bigEntrySizeConfig = bigEntrySizeConfig;
    }

    public String getSrcOpr() {
        return srcOpr;
    }

    public void setSrcOpr(String srcOpr) {
        this.srcOpr = srcOpr;
    }

    public String getSrcReOpr() {
        return srcReOpr;
    }

    public void setSrcReOpr(String srcReOpr) {
        this.srcReOpr = srcReOpr;
    }

    public boolean isWriteBackTaskUsing() {
        return writeBackTaskUsing;
    }

    public void setWriteBackTaskUsing(boolean writeBackTaskUsing) {
        this.writeBackTaskUsing = writeBackTaskUsing;
    }

    public FahBgTaskLogger getFahBgTaskLogger() {
        return fahBgTaskLogger;
    }

    public void setFahBgTaskLogger(FahBgTaskLogger fahBgTaskLogger) {
        this.fahBgTaskLogger = fahBgTaskLogger;
    }

    /** Ends the run's log: the logger saves its lines. */
    public void addEndLog() {
        if (fahBgTaskLogger != null) {
            fahBgTaskLogger.addEndLog();
        }
    }
}

/*
 * One registered clean-up task (a t_fah_cleantask_reg row): the table to clean, how long its rows
 * are kept (seconds after their fcreatetime), how many rows one delete removes, an extra
 * condition, and whether the task is enabled.
 */
package kd.fi.v2.fah.task;

public class FahCleanTaskRegInfo {
    private long id;
    private long dataExpireInterval;
    private int maxDataCntPerBatch;
    private String targetTableName;
    private String dataFilter;
    private boolean enable;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDataExpireInterval() {
        return dataExpireInterval;
    }

    public void setDataExpireInterval(long dataExpireInterval) {
        this.dataExpireInterval = dataExpireInterval;
    }

    public int getMaxDataCntPerBatch() {
        return maxDataCntPerBatch;
    }

    public void setMaxDataCntPerBatch(int maxDataCntPerBatch) {
        this.maxDataCntPerBatch = maxDataCntPerBatch;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public String getDataFilter() {
        return dataFilter;
    }

    public void setDataFilter(String dataFilter) {
        this.dataFilter = dataFilter;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}

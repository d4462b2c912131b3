/* Stand-in for the host platform: a job for the scheduler: id, app, type, name, the task class to run, as whom and with which parameters. */
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class JobInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String appId;
    private JobType jobType;
    private LocaleString name;
    private long runByUserId;
    private String taskClassname;
    private Lang runByLang;
    private Map<String, Object> params = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public LocaleString getlName() {
        return name;
    }

    public void setlName(LocaleString name) {
        this.name = name;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

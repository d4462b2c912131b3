/* Stand-in for the host platform: the current request's user, organization and language, taken from the run's settings. */
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    /**
     * Every thread and request shares this single instance, which starts from fixed values (user
     * 1, organization 100, language zh_CN), unlike the host, where each request thread has its own
     * context.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId = 100L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String traceId = "trace";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}

/* Stand-in for the host platform: the current user and the user's main org, from the run's request context. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The org the user works in: the run's context org. */
    public static long getUserMainOrgId(long userId) {
        return RequestContext.get().getOrgId();
    }
}

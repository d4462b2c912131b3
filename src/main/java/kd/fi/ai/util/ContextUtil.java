/* The current request's context for finance code. */
package kd.fi.ai.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}

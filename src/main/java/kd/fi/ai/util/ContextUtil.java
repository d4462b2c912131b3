/*
 * Reads the current user from the request context.
 */
package kd.fi.ai.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}

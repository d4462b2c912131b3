/*
 * Caches of the voucher builder that follow the user across pages: the org picked on a home page
 * is kept per user, so pages opened from there start on the same org.
 */
package kd.fi.ai.mservice.builder.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;

public class CacheHelper {
    private static final String REGION = "fi-ai-userorg";

    /** Keeps the org id under the key for the current user. */
    public static void putOrg(String key, String org) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION)
                .put(RequestContext.get().getCurrUserId() + "_" + key, org);
    }
}

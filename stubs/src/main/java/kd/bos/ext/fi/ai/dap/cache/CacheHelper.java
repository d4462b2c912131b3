/* Stand-in for the host platform: hands out the voucher-building distributed cache of a module. */
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.cache.CacheFactory;

public class CacheHelper {
    private CacheHelper() {
    }

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dap-" + module.name()));
    }
}

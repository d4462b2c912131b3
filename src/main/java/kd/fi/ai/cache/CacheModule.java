/*
 * Modules of the finance caches; each module keeps its own keys.
 */
package kd.fi.ai.cache;

public enum CacheModule {
    INIT_BALANCE_IMPORT,
    VOUCHER_BUILD
}

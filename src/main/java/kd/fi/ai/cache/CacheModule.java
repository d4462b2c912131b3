/* The regions of the finance distributed cache; each module keeps its keys apart from the others. */
package kd.fi.ai.cache;

public enum CacheModule {
    /** Statistics board comparing GL vouchers with the accounting hub's data. */
    GlManualVoucherFahSyncNoticeBoard,
    /** Progress, result and finish flag of external data model previews. */
    EXTDATAMODEL_PREVIEW
}

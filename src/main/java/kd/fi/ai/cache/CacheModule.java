/* The regions of the finance distributed cache; each module keeps its keys apart from the others. */
package kd.fi.ai.cache;

public enum CacheModule {
    /** Statistics board comparing GL vouchers with the accounting hub's data. */
    GlManualVoucherFahSyncNoticeBoard,
    /** Progress, result and finish flag of external data model previews. */
    EXTDATAMODEL_PREVIEW,
    /** Progress, stop and finish flags of the background jobs of the voucher maintenance pages. */
    SYS_PARAM,
    /** Progress, result and finish flags of voucher building and template upgrades run from a progress form. */
    aiBuildVchWizard,
    /** Progress, message and result of initial-balance imports run from their progress form. */
    INIT_BALANCE_IMPORT
}

/*
 * The accounting hub's tuning switches, read from the platform configuration so that they can be
 * changed without a release.
 */
package kd.fi.v2.fah.optimizor;

import kd.bos.util.ConfigurationUtil;

public class FahOptimizeControlPanel {
    /** "1" when events are created and delivered to the general ledger in one request. */
    public static String getCreateXlaMode() {
        return ConfigurationUtil.getString("fi.fah.createXlaMode");
    }

    /** How many vouchers of one bill a list shows before it cuts the rest off with "..." (setting "fi.fah.singleBillMaxVchCnt", 10 by default). */
    /** Whether voucher building matches templates bill by bill and builds one group per template (setting "fi.ai.vchTemplateFilterOptimize" = "true"). */
    public static boolean getVchTemplateFilterOptimizeFlag() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("fi.ai.vchTemplateFilterOptimize"));
    }

    public static int getSingleBillMaxVchCnt() {
        String value = ConfigurationUtil.getString("fi.fah.singleBillMaxVchCnt");
        return value == null || value.trim().isEmpty() ? 10 : Integer.parseInt(value.trim());
    }

    /** Whether the accounting rule list offers export and import (setting "fi.fah.showAcctRuleImportAndExport", off by default). */
    public static boolean getShowAcctRuleImportAndExport() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("fi.fah.showAcctRuleImportAndExport"));
    }

    /** How event line conditions are set (setting "fi.fah.eventConditionType", by condition setting by default). */
    public static kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum getEventConditionType() {
        String value = ConfigurationUtil.getString("fi.fah.eventConditionType");
        return value == null || value.trim().isEmpty() ? kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum.FAH_CONDITION_SETTING
                : kd.fi.v2.fah.constant.enums.event.FahEventLineConditionTypeEnum.valueOf(value.trim());
    }

    /** How many mapping types a mapping page shows at once ("fi.fah.mapEntryCountPerPage", 50 when unset). */
    public static int getMapEntryCountPerPage() {
        String value = ConfigurationUtil.getString("fi.fah.mapEntryCountPerPage");
        return value == null || value.trim().isEmpty() ? 50 : Integer.parseInt(value.trim());
    }

    /** Entries per event above which a job treats an event as big ("fi.fah.bigEntrySize", 1000 when unset). */
    public static int getBigEntrySize() {
        return intSetting("fi.fah.bigEntrySize", 1000);
    }

    /** How many vouchers one push to the general ledger carries ("fi.fah.putVoucherMaxSize", 500 when unset). */
    public static int putVoucherMaxSizeData() {
        return intSetting("fi.fah.putVoucherMaxSize", 500);
    }

    /** How many voucher entries are saved to the database at once ("fi.fah.preSaveDBEntrySize", 5000 when unset). */
    public static int preSaveDBEntrySize() {
        return intSetting("fi.fah.preSaveDBEntrySize", 5000);
    }

    /** Whether pushed vouchers start the universal journal sync ("fi.fah.autoSyncUniversalJournal" = "true"). */
    public static boolean getAutoSyncUniversalJournalEnabled() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("fi.fah.autoSyncUniversalJournal"));
    }

    /** Whether the universal journal sync waits until business dimension data is complete ("fi.fah.ujSyncAfterBizData" = "true"). */
    public static boolean isUJSyncAfterBizDataCompleted() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("fi.fah.ujSyncAfterBizData"));
    }

    private static int intSetting(String key, int defaultValue) {
        String value = ConfigurationUtil.getString(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}

/*
 * The kinds of background task the accounting hub logs in fah_bgtask_log; the string value is
 * what the log's tasktype field holds.
 */
package kd.fi.v2.fah.constant.enums.task;

public enum BackgroundTaskTypeEnum {
    ACCT_RULE_Migration_Export("acctrule_export"),
    ACCT_RULE_Migration_Import("acctrule_import"),
    EVENT_RULE_Migration_Export("evtrule_export"),
    EVENT_RULE_Migration_Import("evtrule_import"),
    Common_Create_Event("common_create_event");

    private final String stringValue;

    BackgroundTaskTypeEnum(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}

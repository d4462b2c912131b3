/* Org function types of the platform's org structure, by number (the "orgFuncId" of org lookups). */
package kd.fi.ai.enums;

public enum BosOrgBizTypeEnum {
    BOS_ORG("01"),
    ACCOUNTING("10");

    private final String number;

    BosOrgBizTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

/*
 * The preset first-level groups of value mappings (fah_valmap_type_group): their ids, their
 * numbers (the "grouptype" a mapping page passes on) and the kind of org their mappings apply to.
 */
package kd.fi.v2.fah.constant.enums;

import kd.fi.ai.enums.BosOrgBizTypeEnum;

public enum MappingGroupEnum {
    ACCOUNTING_PURPOSES(1001L, "accounting_purposes", BosOrgBizTypeEnum.ACCOUNTING),
    ORGMAPPING(1002L, "orgmapping", BosOrgBizTypeEnum.BOS_ORG),
    OTHER(1003L, "other", BosOrgBizTypeEnum.BOS_ORG);

    private final Long id;
    private final String number;
    private final BosOrgBizTypeEnum orgType;

    MappingGroupEnum(Long id, String number, BosOrgBizTypeEnum orgType) {
        this.id = id;
        this.number = number;
        this.orgType = orgType;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public BosOrgBizTypeEnum getOrgType() {
        return orgType;
    }

    /** The group with this number, or null. */
    public static MappingGroupEnum getEnumByNumber(String number) {
        for (MappingGroupEnum e : values()) {
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }
}

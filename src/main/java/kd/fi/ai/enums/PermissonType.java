/*
 * Permission items that the finance forms check before an action: each carries the id of the
 * permission item it stands for.
 */
package kd.fi.ai.enums;

public enum PermissonType {
    VIEW("view"),
    NEW("new"),
    DELETE("delete"),
    ENABLE("enable"),
    DISABLE("disable"),
    APPLY_ORG("applyorg"),
    SHOW_CUSTOM_ORG("showcustomorg"),
    CREATEVOUCHER("createvoucher");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}

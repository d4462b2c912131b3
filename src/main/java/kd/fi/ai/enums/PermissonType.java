/* Permission items the finance pages check, by the platform's permission item id. */
package kd.fi.ai.enums;

public enum PermissonType {
    VIEW("47150e89000000ac"),
    NEW("47156aff000000ac");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}

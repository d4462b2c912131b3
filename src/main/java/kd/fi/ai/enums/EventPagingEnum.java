/*
 * Whether an external data record has been committed: records imported page by page stay
 * "not committed" until their last page arrives, and lists do not show them until then. The
 * status is the value of the record's paging field.
 */
package kd.fi.ai.enums;

public enum EventPagingEnum {
    COMMIT("0"),
    NO_COMMIT("1");

    private final String status;

    EventPagingEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}

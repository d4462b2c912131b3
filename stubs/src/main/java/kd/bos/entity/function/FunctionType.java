/* Stand-in for the host platform: a formula function, with the group it belongs to. */
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private final String id;
    private final LocaleString name;
    private final String groupId;
    private final int seq;

    public FunctionType(String id, LocaleString name, String groupId, int seq) {
        this.id = id;
        this.name = name;
        this.groupId = groupId;
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getSeq() {
        return seq;
    }
}

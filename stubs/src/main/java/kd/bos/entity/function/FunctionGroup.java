/* Stand-in for the host platform: a group of formula functions. */
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {
    private final String id;
    private final LocaleString name;
    private final int seq;
    private boolean visible = true;

    public FunctionGroup(String id, LocaleString name, int seq) {
        this.id = id;
        this.name = name;
        this.seq = seq;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public int getSeq() {
        return seq;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

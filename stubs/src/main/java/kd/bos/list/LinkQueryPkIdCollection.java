/* Stand-in for the host platform: the primary keys a linked list is limited to. */
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LinkQueryPkIdCollection implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Object> pkIds = new ArrayList<>();

    public void addLinkQueryPkId(Object pkId) {
        pkIds.add(pkId);
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds == null ? new ArrayList<>() : pkIds;
    }

    public boolean isEmpty() {
        return pkIds.isEmpty();
    }

    @Override
    public String toString() {
        return pkIds.toString();
    }
}

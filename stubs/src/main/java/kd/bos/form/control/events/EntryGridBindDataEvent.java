/* Stand-in for the host platform: the rows an entry grid is about to send to the client, and the data sent (its "rows"), which a listener may rewrite. */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<RowDataEntity> rows;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
        super(source);
        this.rows = rows;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public Map<String, Object> getData() {
        return data;
    }
}

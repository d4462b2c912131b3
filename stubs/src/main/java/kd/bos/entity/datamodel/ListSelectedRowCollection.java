/* Stand-in for the host platform: the rows picked in a list. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public int[] getRowKeys() {
        int[] keys = new int[size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = get(i).getRowKey();
        }
        return keys;
    }

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }
}

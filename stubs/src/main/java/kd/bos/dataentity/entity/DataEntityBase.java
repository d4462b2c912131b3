/* Stand-in for the host platform: base of data entities, giving the primary key and the state. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public abstract class DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}

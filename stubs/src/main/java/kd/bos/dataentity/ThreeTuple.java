/* Stand-in for the host platform: three values carried together; public fields, serializable to JSON. */
package kd.bos.dataentity;

import java.io.Serializable;

public class ThreeTuple<T1, T2, T3> implements Serializable {
    private static final long serialVersionUID = 1L;
    public T1 item1;
    public T2 item2;
    public T3 item3;

    public ThreeTuple() {
    }

    public ThreeTuple(T1 item1, T2 item2, T3 item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    @Override
    public String toString() {
        return "(" + item1 + ", " + item2 + ", " + item3 + ")";
    }
}

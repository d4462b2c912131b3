/*
 * Four values kept together, read through their public fields.
 */
package kd.fi.v2.fah.models.common;

import java.io.Serializable;

/**
 * Fields are final and set once, but the objects they point to can still change; serializing needs
 * every held value to be serializable too.
 */
public class FourValueTuple<A, B, C, D> implements Serializable {
    private static final long serialVersionUID = 1L;
    public final A item1;
    public final B item2;
    public final C item3;
    public final D item4;

    public FourValueTuple(A item1, B item2, C item3, D item4) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
        this.item4 = item4;
    }
}

/*
 * A key and a value held together, for methods that return two results; equal when both parts
 * are equal.
 */
package kd.fi.bd.model.common;

import java.io.Serializable;

/**
 * Pairs a key with a value, either of which may be null, and compares pairs by both parts; because
 * the setters change those parts, a tuple altered after going into a hash set or map no longer
 * hashes where it was stored.
 */
public class PairTuple<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;
    private K key;
    private V value;

    public PairTuple() {
    }

    public PairTuple(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // Null fails this test, and any PairTuple passes whatever its type arguments, with parts
        // then compared by null-aware Objects.equals.
        if (!(o instanceof PairTuple)) {
            return false;
        }
        PairTuple<?, ?> other = (PairTuple<?, ?>) o;
        return java.util.Objects.equals(key, other.key) && java.util.Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}

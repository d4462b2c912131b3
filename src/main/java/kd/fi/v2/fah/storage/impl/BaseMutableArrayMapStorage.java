/*
 * Keeps items in insertion order and finds them by the key each item names (getItemKey). Adding
 * an item whose key is already held replaces it in place; removeEx ignores null and unknown keys.
 * Serializes to JSON as its list of values.
 */
package kd.fi.v2.fah.storage.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.fi.v2.fah.storage.IKeyedItem;

public class BaseMutableArrayMapStorage<K, V extends IKeyedItem<K>> implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<V> values = new ArrayList<>();

    public V get(K key) {
        if (key == null) {
            return null;
        }
        for (V v : values) {
            if (Objects.equals(String.valueOf(v.getItemKey()), String.valueOf(key))) {
                return v;
            }
        }
        return null;
    }

    public void add(V value) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < values.size(); i++) {
            if (Objects.equals(values.get(i).getItemKey(), value.getItemKey())) {
                values.set(i, value);
                return;
            }
        }
        values.add(value);
    }

    public void addAll(Collection<V> items) {
        if (items != null) {
            for (V v : items) {
                add(v);
            }
        }
    }

    /** Removes the item under the key, if any; returns it. */
    public V removeEx(K key) {
        V v = get(key);
        if (v != null) {
            values.remove(v);
        }
        return v;
    }

    public int size() {
        return values.size();
    }

    public List<V> getValues() {
        return values;
    }

    public void setValues(List<V> values) {
        this.values = values == null ? new ArrayList<>() : values;
    }
}

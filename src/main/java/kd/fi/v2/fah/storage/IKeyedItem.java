/*
 * An item that names the key under which a map storage keeps it.
 */
package kd.fi.v2.fah.storage;

public interface IKeyedItem<K> {
    K getItemKey();
}

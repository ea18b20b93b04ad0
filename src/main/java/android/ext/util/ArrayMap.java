package android.ext.util;

import java.util.ArrayList;

/** A map that keeps its entries in insertion order and can insert at a given index. */
public class ArrayMap<K, V> {

    private final ArrayList<K> m_keys = new ArrayList<K>();
    private final ArrayList<V> m_values = new ArrayList<V>();

    public int size() {
        return m_keys.size();
    }

    public V valueAt(int index) {
        return m_values.get(index);
    }

    public V get(Object key) {
        int index = m_keys.indexOf(key);
        return index != -1 ? m_values.get(index) : null;
    }

    /** Replaces the value in place when the key exists, else appends the entry. */
    public V put(K key, V value) {
        int index = m_keys.indexOf(key);
        if (index != -1) {
            return m_values.set(index, value);
        }
        m_keys.add(key);
        m_values.add(value);
        return null;
    }

    /** Inserts the entry at index, dropping any entry already stored under the key. */
    public void add(int index, K key, V value) {
        remove(key);
        m_keys.add(index, key);
        m_values.add(index, value);
    }

    public V remove(Object key) {
        int index = m_keys.indexOf(key);
        if (index == -1) {
            return null;
        }
        m_keys.remove(index);
        return m_values.remove(index);
    }

    public void clear() {
        m_keys.clear();
        m_values.clear();
    }
}

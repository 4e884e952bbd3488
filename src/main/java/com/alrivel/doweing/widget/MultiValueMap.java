package com.alrivel.doweing.widget;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map from a key to the list of values added under it, in the order they were added. A key
 * without values has no list: get returns null for it.
 */
public class MultiValueMap<K, V> {

    private final HashMap<K, ArrayList<V>> map = new HashMap<>();

    /**
     * The live list of the key's values, or null when the key has none.
     */
    public ArrayList<V> get(K key) {
        return map.get(key);
    }

    public ArrayList<V> getAll(K key) {
        return get(key);
    }

    /**
     * Adds the value after the key's other values.
     */
    public void put(K key, V value) {
        ArrayList<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            map.put(key, values);
        }
        values.add(value);
    }

    public void add(K key, V value) {
        put(key, value);
    }

    /**
     * Removes the key and returns its values, or null when it had none.
     */
    public ArrayList<V> remove(K key) {
        return map.remove(key);
    }

    public void clear() {
        map.clear();
    }
}

package com.garsavex.helpers;

import android.support.annotation.NonNull;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Map} view that can be asked for a value with a default. Every other call goes to the
 * wrapped map, so the view can be changed exactly when the wrapped map can.
 */
public class SafeMap<K, V> implements Map<K, V> {

    private final Map<K, V> mMap;

    private SafeMap(Map<K, V> map) {
        mMap = map;
    }

    public static <K, V> SafeMap<K, V> of(Map<K, V> map) {
        return new SafeMap<>(map);
    }

    /**
     * @return the value stored for the key, or the default when there is none or it is null.
     */
    public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
        V value = map.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * @return the value stored for the key, or the default when there is none or it is null.
     */
    public V get(K key, V defaultValue) {
        return get(mMap, key, defaultValue);
    }

    @Override
    public int size() {
        return mMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return mMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return mMap.containsValue(value);
    }

    @Override
    public V get(Object key) {
        return mMap.get(key);
    }

    @Override
    public V put(K key, V value) {
        return mMap.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return mMap.remove(key);
    }

    @Override
    public void putAll(@NonNull Map<? extends K, ? extends V> map) {
        mMap.putAll(map);
    }

    @Override
    public void clear() {
        mMap.clear();
    }

    @NonNull
    @Override
    public Set<K> keySet() {
        return mMap.keySet();
    }

    @NonNull
    @Override
    public Collection<V> values() {
        return mMap.values();
    }

    @NonNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        return mMap.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return mMap.equals(o);
    }

    @Override
    public int hashCode() {
        return mMap.hashCode();
    }
}

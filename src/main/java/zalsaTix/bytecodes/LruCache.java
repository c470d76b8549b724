package zalsaTix.bytecodes;

import zalsaTix.LocalServer.BoxSystem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most capacity entries and drops the least recently used one when full. The label names
 * the setting that sets the capacity, for the diagnostic printed on eviction.
 */
public final class LruCache<K, V> {
    private final int capacity;
    private String label;
    private final LinkedHashMap<K, V> map;

    public LruCache(int capacity) {
        this.capacity = capacity;
        // Access order makes both get and put count as a use, so eviction drops the key that was
        // least recently touched.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each put. With capacity 0, the entry just added is evicted at
                // once.
                if (size() > LruCache.this.capacity) {
                    // label prints as "null" if setLabel was never called.
                    BoxSystem.performance.Print("Cache full, " + label + " " + LruCache.this.capacity);
                    return true;
                }
                return false;
            }
        };
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public V get(K key) {
        return map.get(key);
    }

    /**
     * Returns the value now cached under key, which is value.
     */
    public V put(K key, V value) {
        // Putting an existing key also refreshes its recency.
        map.put(key, value);
        return value;
    }

    public void clear() {
        map.clear();
    }
}

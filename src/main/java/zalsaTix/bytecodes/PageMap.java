/*
 * Wraps a HashMap with strict helpers: putNew rejects null and existing keys, getRequired rejects
 * missing keys, and copyAndPut swaps in an enlarged copy instead of changing the current map.
 */
package zalsaTix.bytecodes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PageMap<K, V> implements Iterable<Map.Entry<K, V>> {
	private HashMap<K, V> map;

	public PageMap() {
		this.map = new HashMap<K, V>();
	}

	/**
	 * Adopts the given map as storage, so changes through either are shared.
	 */
	public PageMap(final HashMap<K, V> map) {
		this.map = map;
	}

	public PageMap(final PageMap<K, V> map) {
		this.map = new HashMap<K, V>(map.map);
	}

	public PageMap(final int cap) {
		this.map = new HashMap<K, V>(cap);
	}

	public Map<K, V> getMap() {
		return this.map;
	}

	public V get(final K key) {
		return this.map.get(key);
	}

	public boolean containsKey(final K key) {
		return this.map.containsKey(key);
	}

	public void putNew(final K key, final V value) {
		if (key == null) {
			Exceptions.fail();
		}
		// The new value is already stored when a previous non-null value is detected.
		if (this.map.put(key, value) != null) {
			Exceptions.fail("MapA");
		}
	}

	public V getRequired(final K key) {
		final V e = this.map.get(key);
		// A key mapped to null fails the same way as an absent key.
		if (e == null) {
			Exceptions.fail("MapI");
		}
		return e;
	}

	public void put(final K key, final V value) {
		this.map.put(key, value);
	}

	public int size() {
		return this.map.size();
	}

	public Set<K> keys() {
		return this.map.keySet();
	}

	public Collection<V> values() {
		return this.map.values();
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		return this.map.entrySet().iterator();
	}

	public void remove(final K key) {
		this.map.remove(key);
	}

	/**
	 * Capacity is four times the new size, e.g. 3 entries give 16; a Map or key set obtained
	 * earlier still refers to the old map.
	 */
	public void copyAndPut(final K key, final V value) {
		final int len = (this.map.size() + 1) * 4;
		HashMap<K, V> newMap = new HashMap<K, V>(len);
		newMap.putAll(this.map);
		newMap.put(key, value);
		this.map = newMap;
	}

	public void clear() {
		this.map.clear();
	}
}

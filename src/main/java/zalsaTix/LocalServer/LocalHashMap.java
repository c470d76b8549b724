/*
 * A string-keyed map with initial capacity 32 whose put can be blocked by a readonly flag, and
 * which tells an absent key apart from a key stored with null.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Exceptions;

import java.util.HashMap;
import java.util.Map;

public class LocalHashMap extends HashMap<String, Object> {

	private static final long serialVersionUID = 5740128113871630126L;

	public LocalHashMap() {
		super(32);
	}

	private boolean isReadonly = false;

	public void Readonly(boolean readonly) {
		isReadonly = readonly;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		Exceptions.fail("Readonly");
	}

	@Override
	public Object remove(Object key) {
		return Exceptions.fail("Readonly");
	}

	@Override
	public Object put(String key, Object value) {
		if (isReadonly) {
			return Exceptions.fail("Readonly");
		}
		return super.put(key, value);
	}

	/**
	 * Returns FNoneObject.Value only when the key is absent; a key mapped to null returns null.
	 */
	public Object BGetValue(String key) {
		Object obj = get(key);
		if (obj == null && !containsKey(key)) {
			return FNoneObject.Value;
		}
		return obj;
	}
}

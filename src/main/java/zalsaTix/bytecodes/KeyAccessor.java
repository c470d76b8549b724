/*
 * Turns a caller's key value into the key for one index, and toCell pairs that key with a span. A
 * single-column index takes an array's first element, or the value itself when its class maps to a
 * primitive column type; a multi-column index takes an Object[] as it is. Any other object has its
 * fields read by the index's column names through BeanInfo.
 */
package zalsaTix.bytecodes;

import zalsaTix.LocalServer.FNoneObject;

public final class KeyAccessor {
	TableDef.IndexDef index;
	String singleName;
	String[] names;

	public KeyAccessor(TableDef.IndexDef index) {
		// An index without columns fails at construction; one column fills singleName, more fill
		// names in index order.
		if (index.columns.length < 1) {
			Exceptions.fail();
		}

		this.index = index;
		if (this.index.columns.length != 1) {
			names = new String[this.index.columns.length];
			for (int i = 0; i < names.length; i++) {
				names[i] = this.index.columns[i].name;
			}
		} else {
			singleName = this.index.columns[0].name;
		}
	}

	public <V> Object resolveKey(V keyValue) {
		if (keyValue == null) {
			return null;
		}
		// For a multi-column index an Object[] is taken as the column values already in order.
		if (names != null) {
			if (keyValue instanceof Object[]) {
				return keyValue;
			}
		} else {
			if (keyValue instanceof Object[]) {
				return ((Object[]) keyValue)[0];
			}
			ColumnType ctype = ColumnType.forClass(keyValue.getClass());
			if (ctype.isPrimitive()) {
				return keyValue;
			}
		}
		return readKey(keyValue);
	}

	private <V> Object readKey(V keyValue) {
		if (names != null) {
			BeanInfo ti;
			ti = BeanInfo.forClass(keyValue.getClass());
			return ti.multiGetter.getAll(keyValue, names);
		} else {
			BeanInfo ti;
			ti = BeanInfo.forClass(keyValue.getClass());
			Object o = ti.read(keyValue, singleName);
			// A missing field raises CannotFindField with the column name.
			if (o == FNoneObject.Value) {
				return Message.CannotFindField.raise(singleName);
			}
			return o;
		}
	}

	public <V> CachedValue toCell(V keyValue, Span box) {
		Object key = this.resolveKey(keyValue);
		return new CachedValue(box, key);
	}
}

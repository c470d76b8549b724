package zalsaTix.bytecodes;

import java.util.Arrays;

/**
 * Small array helpers; each result has the component type of the first array.
 */
public final class ArrayConcat {

	public static <T> T[] concat(T[] a, T[] b) {
		// The result's element type comes from a, so b must hold elements of that type.
		T[] result = Arrays.copyOf(a, a.length + b.length);
		ArrayCopy.copy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * Puts ins into a copy of a in front of index at.
	 */
	public static <T> T[] insert(T[] a, int at, T[] ins) {
		// at ranges from 0 to a.length; at == a.length appends ins at the end.
		T[] result = Arrays.copyOf(a, a.length + ins.length);
		ArrayCopy.copy(ins, 0, result, at, ins.length);
		ArrayCopy.copy(a, at, result, at + ins.length, a.length - at);
		return result;
	}
}

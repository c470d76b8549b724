/*
 * Typed wrappers that forward to System.arraycopy with its argument order, one for byte arrays and
 * one for any object array.
 */
package zalsaTix.bytecodes;

public final class ArrayCopy {
	public static void copy(byte[] src, int srcStart, byte[] dest,
			int destStart, int len) {
		System.arraycopy(src, srcStart, dest, destStart, len);
	}

	public static <T> void copy(T[] src, int srcStart, T[] dest, int destStart,
			int len) {
		System.arraycopy(src, srcStart, dest, destStart, len);
	}
}

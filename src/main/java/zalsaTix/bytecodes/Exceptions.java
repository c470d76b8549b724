/*
 * Each method throws a RuntimeException: fail prefixes its message with DB:, and rethrow wraps
 * only checked throwables. The generic return type lets a call serve as a return value.
 */
package zalsaTix.bytecodes;

public final class Exceptions {

	public static boolean enabled = false;

	public static <T> T fail() throws RuntimeException {
		return fail("");
	}

	public static <T> T rethrow(Throwable e) throws RuntimeException {
		if (e instanceof RuntimeException) {
			throw (RuntimeException) e;
		} else {
			throw new RuntimeException(e);
		}
	}

	public static <T> T fail(String msg) throws RuntimeException {
		throw new RuntimeException("DB:" + msg);
	}

}

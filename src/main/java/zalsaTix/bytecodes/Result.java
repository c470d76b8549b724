/*
 * Immutable holder pairing a value with a present flag, so of(null) still counts as present.
 */
package zalsaTix.bytecodes;

public final class Result<T> {

	public final T value;
	public final boolean present;

	public Result(boolean present, T value) {
		this.value = value;
		this.present = present;
	}

	public static <T> Result<T> of(T element) {
		return new Result<T>(true, element);
	}

	@SuppressWarnings("unchecked")
	public static <T> Result<T> empty() {
		return (Result<T>) EMPTY;
	}

	/**
	 * One shared empty instance serves every type, since it holds no value.
	 */
	@SuppressWarnings("rawtypes")
	private static final Result EMPTY = new Result(false, null);
}

package zalsaTix.bytecodes;

import zalsaTix.LocalServer.IFunction;

/**
 * Wraps a caller's function and keeps one argument array that Evaluator fills for each call.
 */
public final class FunctionWrapper implements IFunction {
	private final IFunction function;

	/**
	 * transient keeps this scratch array out of Java serialization.
	 */
	private transient Object[] args;

	public FunctionWrapper(IFunction function) {
		this.function = function;
	}

	/**
	 * Returns the reused array, grown when it holds fewer than n entries.
	 */
	public Object[] ensureArgs(int n) {
		if (args == null || args.length < n) {
			// A larger n replaces the array. A smaller n reuses it, so the slots past n keep the
			// values of earlier calls.
			args = new Object[n];
		}
		return args;
	}

	@Override
	public Object execute(int argc, Object[] args) {
		return function.execute(argc, args);
	}
}

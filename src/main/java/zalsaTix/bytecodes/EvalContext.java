package zalsaTix.bytecodes;

public final class EvalContext {

	public Session database;

	public CachedValue row;

	public EvalContext(Session context) {
		this.row = null;
		this.database = context;
	}

	/**
	 * Row-only context. database is null, so TEXT nodes call getMap with null.
	 */
	public EvalContext(CachedValue tuple) {
		this.row = tuple;
		this.database = null;
	}
}

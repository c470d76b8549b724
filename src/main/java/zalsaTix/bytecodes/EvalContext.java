package zalsaTix.bytecodes;

public final class EvalContext {

	public Transaction2 database;

	public CachedValue row;

	public EvalContext(Transaction2 context) {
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

/*
 * Defines exactly two identity-compared instances, None and Last; the private constructor permits
 * no others.
 */
package zalsaTix.LocalServer;

public final class SwapType {

	public static final SwapType None, Last;

	private SwapType() {
	}

	static {
		None = new SwapType();
		Last = new SwapType();
	}

}

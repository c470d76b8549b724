/*
 * Abstract consumer receiving one value through accept.
 */
package zalsaTix.bytecodes;

public abstract class Callback<A> {

	public abstract void accept(A a);
}

/*
 * Single-method contract for testing whether another object of the same type matches this one.
 */
package zalsaTix.bytecodes;

public interface Equivalence<T> {
	boolean matches(T another);
}

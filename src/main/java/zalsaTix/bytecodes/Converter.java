/*
 * Abstract function converting an input of type X to R.
 */
package zalsaTix.bytecodes;

public abstract class Converter<X, R> {

    public abstract R apply(X x);
}

package zalsaTix.bytecodes;

public abstract class Converter<X, Result> {

    public abstract Result apply(X x);
}

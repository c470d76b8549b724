/*
 * Serializer that also reports a size, where -1 means no fixed size.
 */
package zalsaTix.bytecodes;

public interface ObjectSerializer<T> extends Serializer<T> {

    public int getSize();

}

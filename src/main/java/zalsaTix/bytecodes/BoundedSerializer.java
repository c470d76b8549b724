/*
 * Serializer that also reports a byte size through getSize.
 */
package zalsaTix.bytecodes;

public interface BoundedSerializer<T> extends Serializer<T> {

    int getSize();

}

/*
 * A serializable callback taking an index and an argument array and returning an Object.
 */
package zalsaTix.LocalServer;

import java.io.Serializable;

public interface IFunction extends Serializable {

    Object execute(int index, Object args[]);
}

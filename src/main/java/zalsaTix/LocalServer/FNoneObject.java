/*
 * A serializable singleton reachable as Value that prints as FNone; its private constructor blocks
 * construction from outside the class.
 */
package zalsaTix.LocalServer;

import java.io.Serializable;

public final class FNoneObject implements Serializable{
	private static final long serialVersionUID = -5622581560129480857L;
private FNoneObject()
{        
}
    public static final FNoneObject Value = new FNoneObject();

    @Override
    public String toString()
    {
        return "FNone";
    }
}

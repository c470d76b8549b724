/*
 * Defines a fixed set of action kinds, each a singleton with a byte ordinal and a display name.
 * Each instance is indexed by its ordinal in Values, so an ordinal can be turned back into its
 * instance. The constructor registers every instance in Values and reports an ordinal used twice.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.Exceptions;

final public class ActionType
{
    public static final byte Ord_SelectByKey = 1;
    public static final byte Ord_Select = 2;
    public static final byte Ord_SelectCount = 3;
    public static final byte Ord_NewId = 4;
    public static final byte Ord_Commit = 5;
    public static final byte Ord_Delete = 6;
    public static final byte Ord_Update = 7;
    public static final byte Ord_UpdateNoIndex = 8;
    public static final byte Ord_Insert = 9;
    public static final byte Ord_Execute = 10;
    /**
     * Sized 11 so slots 1 through 10 match the ordinals; slot 0 stays null.
     */
    public static final ActionType[] Values = new ActionType[11];
    final public byte Ord;
    final public String Name;

    @Override
    public String toString()
    {
        return this.Name;
    }

    private ActionType(byte ord, String name)
    {
        this.Ord = ord;
        this.Name = name;
        // A second constant with the same ordinal is reported through Exceptions.fail before the
        // slot is written.
        if (Values[ord] != null)
        {
            Exceptions.fail();
        }
        Values[ord] = this;
    }

    /**
     * Values must be declared above these constants: static initializers run in order, and the
     * array has to exist before the first constructor stores into it.
     */
    public static final ActionType Insert = new ActionType(Ord_Insert, "insert");
    public static final ActionType Delete = new ActionType(Ord_Delete, "delete");
    public static final ActionType Update = new ActionType(Ord_Update, "update");
    public static final ActionType UpdateNoIndex = new ActionType(Ord_UpdateNoIndex, "updateNoIndex");
    public static final ActionType SelectByKey = new ActionType(Ord_SelectByKey, "selectByKey");
    public static final ActionType SelectCount = new ActionType(Ord_SelectCount, "selectCount");
    public static final ActionType Select = new ActionType(Ord_Select, "select");
    public static final ActionType NewId = new ActionType(Ord_NewId, "newId");
    public static final ActionType Commit = new ActionType(Ord_Commit, "commit");
    public static final ActionType Execute = new ActionType(Ord_Execute, "execute");
}

/*
 * Ties a box, a table name and a key together so row operations need no repeated arguments. Reads
 * send SelectByKey through the box, and writes build update, delete or insert actions from the
 * stored table and key. The row read as a LocalHashMap is cached on first use by get, toString and
 * select() and is not refreshed, so later writes through the same Binder are not seen there. The
 * static bind methods make Binders with no box, whose make* builders still work since they never
 * touch the box.
 */
package zalsaTix.LocalServer;

import java.util.HashMap;
import java.util.Map;

public final class Binder
{
    public final AbstractBox Box;
    public final Object Key;
    public final String TableName;

    public Binder(AbstractBox box, String tableName, Object k)
    {
       Box = box;
       Key = k;
       TableName = tableName;
       ro = null;
    }

    private LocalHashMap ro;

    public Object get(String name)
    {
        // Reads come from the cached row, so repeated gets cost one lookup.
        return this.Readonly().get(name);
    }

    @Override
    public String toString()
    {
        HashMap<String, Object> map = this.Readonly();
        if (map == null)
        {
            return null;
        }
        return map.toString();
    }

    LocalHashMap Readonly()
    {
        if (ro == null)
        {
            // The row is cached only when non-null; a missing row is looked up again on each call.
            ro = select(LocalHashMap.class);
        }
        return ro;
    }

    public Map<String, Object> select()
    {
        return Readonly();
    }

    @SuppressWarnings("unchecked")
    public <V> V select(Class<V> type) throws RuntimeException
    {
        // The key goes in the key slot and the requested class in the value slot, under the same
        // table name the writes use.
        return (V) Box.Action(AbstractBox.CreateAction(TableName, ActionType.SelectByKey, Key, type));
    }

    public <V> boolean insert(V value) throws RuntimeException
    {
        // Insert does not use Key: the value itself is handed to the box's insert.
        return Box.insert(TableName, value);
    }

    public <V> boolean update(V value) throws RuntimeException
    {
        return (Boolean) Box.Action(this.makeUpdate(value));
    }

    public <V> boolean updateNoIndex(V value) throws RuntimeException
    {
        return (Boolean) Box.Action(this.makeUpdateNoIndex(value));
    }

    public boolean delete() throws RuntimeException
    {
        return (Boolean) Box.Action(this.makeDelete());
    }

    public <V> OPEntity makeInsert(V value)
    {
        return AbstractBox.makeInsert(TableName, value);
    }

    public <K, V> OPEntity makeUpdate(V value)
    {
        return AbstractBox.makeUpdate(TableName, Key, value);
    }

    public <K, V> OPEntity makeUpdateNoIndex(V value)
    {
        return AbstractBox.makeUpdateNoIndex(TableName, Key, value);
    }

    public <K> OPEntity makeDelete()
    {
        return AbstractBox.makeDelete(TableName, Key);
    }

    ///short cut function
    public static Binder bind(String tableName)
    {
        return new Binder(null, tableName, null);
    }

    public static Binder bind(String tableName, Object... ks)
    {
        // Mirrors AbstractBox.bind: one key is used alone, otherwise the whole array becomes the
        // key.
        if (ks.length == 1)
        {
            return new Binder(null, tableName, ks[0]);
        }
        return new Binder(null, tableName, (Object) ks);
    }
}

/*
 * Defines the base for a database box: every read and write is packed into an OPEntity carrying a
 * table name or query text, an ActionType, a key, a value and -1. That entity is handed to the
 * abstract Action, which subclasses implement. The public helpers (select, selectCount, execute,
 * newId, insert) differ only in which ActionType they send and how they cast the untyped result.
 * batch runs its actions one by one through Action and stops at the first that returns false, and
 * bind wraps a table and key in a Binder that calls back into this same box.
 */
package zalsaTix.LocalServer;

public abstract class AbstractBox
{
    final long localAddress;
    final long destAddress;
    public AbstractBox(long localAddress, long destAddress)
    {
        this.localAddress = localAddress;
        this.destAddress = destAddress;
    }

    public long localAddress()
    {
        return this.localAddress;
    }
    
    public long destAddress()
    {
        return this.destAddress;
    }

    /**
     * Subclasses decide how an OPEntity is carried out; callers cast the generic result to what
     * the action type yields, such as Boolean for inserts and batch steps or Long for counts and
     * new ids.
     */
    public abstract <R> R Action(OPEntity input) throws RuntimeException;

    protected static <V> OPEntity makeInsert(String tableName, V value)
    {
        return CreateAction(tableName, ActionType.Insert, null, value);
    }

    protected static <K, V> OPEntity makeUpdate(String tableName, K key, V value)
    {
        return CreateAction(tableName, ActionType.Update, key, value);
    }

    protected static <K, V> OPEntity makeUpdateNoIndex(String tableName, K key, V value)
    {
        return CreateAction(tableName, ActionType.UpdateNoIndex, key, value);
    }

    protected static <K> OPEntity makeDelete(String tableName, K key)
    {
        return CreateAction(tableName, ActionType.Delete, key, null);
    }

    /**
     * Every action built here gets -1 as the last OPEntity argument.
     */
    protected static <K, V> OPEntity CreateAction(String tableName, ActionType actionType, K key, V value)
    {
        return new OPEntity(tableName, actionType, key, value, -1); 
    }

    protected <K, V, R> R CallAction(String tableName, ActionType actionType, K key, V value)
    {
        return Action(CreateAction(tableName, actionType, key, value));
    }

    public Iterable<LocalHashMap> select(String QL, Object... args) throws RuntimeException
    {
        return select(LocalHashMap.class, QL, args);
    }

    @SuppressWarnings("unchecked")
    public <V> Iterable<V> select(Class<V> t, String QL, Object... args) throws RuntimeException
    {
        // For Select the argument array travels in the key slot and the element class in the value
        // slot, while the query text takes the place a table name would.
        return (Iterable<V>) CallAction(QL, ActionType.Select, args, t);
    }

    public long selectCount(String QL, Object... args) throws RuntimeException
    {
        return (Long) CallAction(QL, ActionType.SelectCount, args, null);
    }

    public byte[] execute(byte bytes[]) throws RuntimeException
    {
        return (byte[]) CallAction(null, ActionType.Execute, bytes, null);
    }

    public long newId(int table, long length) throws RuntimeException
    {
        // The table number is narrowed to short before being boxed as the key, so values outside
        // the short range wrap, e.g. 40000 becomes -25536.
        return (Long) CallAction(null, ActionType.NewId, (short) table, length);
    }

    public <V> boolean insert(String tableName, V value) throws RuntimeException
    {
        return (Boolean) Action(AbstractBox.makeInsert(tableName, value));
    }

    public CommitResult batch(OPEntity... actions) throws RuntimeException
    {
        // A null or empty batch is reported as a conflict, not as success.
        if(actions == null || actions.length == 0)
        {
            return CommitResult.Conflict;
        }
        for (OPEntity op : actions)
        {
            // Actions before a failing one have already gone through Action and are not undone
            // here.
            if(!((Boolean) Action(op)).booleanValue())
            {
                return CommitResult.Conflict;
            }
        }
        return CommitResult.OK;
    }

    public Binder bind(String tableName, Object k)
    {
        return new Binder(this, tableName, k);
    }

    public Binder bind(String tableName, Object... ks)
    {
        // One key is passed as itself; zero or several keys are passed as the whole array cast to
        // Object, so bind(t, a, b) gets the array {a, b} as its key.
        if (ks.length == 1)
        {
            return new Binder(this, tableName, ks[0]);
        }
        return new Binder(this, tableName, (Object) ks);
    }
}

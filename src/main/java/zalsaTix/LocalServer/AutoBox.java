/*
 * Runs each action in its own short-lived Box taken from the database for the destination address.
 * The box performs the action, write actions are committed, and the box is closed whatever
 * happens. Select results are copied into a list before the box closes, except streaming results,
 * which are returned as they are. batch does the same for a group, committing only if the whole
 * batch returned OK.
 */
package zalsaTix.LocalServer;

import zalsaTix.bytecodes.CursorIterable;

import java.util.ArrayList;

public class AutoBox extends AbstractBox
{
    private Database database;

    public AutoBox(Database database, long localAddress, long destAddress)
    {
        super(localAddress, destAddress);
        this.database = database;
    }

    @Override
    public <R> R Action(OPEntity input)
    {
       // Reads skip the commit; NewId counts as a read only when the requested length is zero.
       boolean readOnly = input.ActionType == ActionType.Select
                   || input.ActionType == ActionType.SelectByKey
                   || input.ActionType == ActionType.SelectCount
                   || (input.ActionType == ActionType.NewId && ((Long) input.Value).longValue() == 0);

        Box box = this.database.cube(this.destAddress());
        try
        {
            Object result = box.Action(input);
            if (input.ActionType == ActionType.Select)
            {
                if (result == null)
                {
                    return null;
                }
                if (result instanceof CursorIterable.StreamIterable)
                {
                    return (R) result;
                }
                // The rows are copied while the box is still open, because it is closed in the
                // finally block below.
                ArrayList<Object> list = new ArrayList<Object>(64);
                for (Object o : (Iterable<?>) result)
                {
                    list.add(o);
                }
                return (R) list;
            }
            return (R) result;
        }
        catch (RuntimeException e)
        {
            // A failed action needs no commit: closing the box drops what it had changed.
            readOnly = true;
            throw e;
        }
        finally
        {
            try
            {
                // A non-OK commit makes Assert throw.
                if (!readOnly)
                {
                    CommitResult cr = box.commit();
                    cr.Assert();
                }
            }
            finally
            {
                // The nested finally makes close run even when commit or Assert throws.
                box.close();
            }
        }
    }

    @Override
    public CommitResult batch(OPEntity... actions) throws RuntimeException
    {
        Box box = this.database.cube(this.destAddress());
        try
        {
            CommitResult res = box.batch(actions);
            // A batch that is not OK returns its result without committing; the box is still
            // closed below.
            if (res != CommitResult.OK)
            {
                return res;
            }
            return box.commit();
        }
        finally
        {
            box.close();
        }
    }

}

/*
 * Represents a commit outcome as one of four shared instances, each with a message and a byte
 * ordinal. From turns an ordinal back into its instance. Assert turns any result other than OK
 * into a CommitExpection or a printed message.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.CommitExpection;
import zalsaTix.bytecodes.Exceptions;
import zalsaTix.bytecodes.Message;

final public class CommitResult
{
	String result;
	final public byte Ord;

	protected CommitResult(String message, int ord)
	{
		this.result = message;
		this.Ord = (byte) ord;
	}

	public static CommitResult From(byte from)
	{
		switch (from)
		{
		case 1:
			return OK;
		case 2:
			return Conflict;
		case 3:
			return Duplicate;
		case 4:
			return IndexConstraint;
		default:
			// Any byte other than 1 through 4 goes to Exceptions.fail.
			return Exceptions.fail();
		}
	}

	public static final CommitResult OK = new CommitResult("OK", 1);
	public static final CommitResult Conflict = new CommitResult("Conflict", 2);
	public static final CommitResult Duplicate = new CommitResult("Duplicate", 3);
	public static final CommitResult IndexConstraint = new CommitResult("IndexConstraint", 4);

	public void Assert() throws RuntimeException
	{
		Assert(true, "");
	}

	public void Assert(boolean isThrow, String message) throws RuntimeException
	{
		// Results are compared by identity against the shared OK instance.
		if (this != OK)
		{
			String mes = (message + " " + this.result);
			if (isThrow)
			{
				throw new CommitExpection(mes);
			}
			else
			{
				Message.printMessage(CommitResult.class.getName() + " " + mes);
			}
		}
	}

	public static CommitResult ToEBool(boolean self)
	{
		return self ? OK : Conflict;
	}

	@Override
	public String toString()
	{
		return this.result;
	}
}

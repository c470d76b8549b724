/*
 * Abstract unit of work exposing one no-argument run method.
 */
package zalsaTix.bytecodes;

public abstract class Action {

	public abstract void run();
}

/*
 * Holds process-wide settings as static fields: cache sizes and a default locale left null. The
 * nested class C holds fixed limits such as MaxTableNameLength of 32, alongside a few values that
 * stay mutable.
 */
package zalsaTix.LocalServer;

import java.util.Locale;

final public class GlobalDatabaseConfig
{
	public static int Cache_DynamicObjectLength = 16 * 1024;
	public static int Cache_QL_Count = 1024;
	public static Locale DefaultCultureInfo = null;

	final public static class C
	{
		public static final int MaxTableNameLength = 32;
		public static final String zalsaTix = "zalsaTix";
		public static final int MinBlockSize = 32;
		public static int DiscardPageTrace = 512;
		public static int MaxBoxCount = 128;
	}
}

package zalsaTix.LocalServer.IO;

/**
 * Three sentinel values compared by identity; the private constructor allows no others.
 */
public final class FileAccess {

	public static final FileAccess Read, Write, ReadWrite;

	private FileAccess() {
	}

	static {
		Read = new FileAccess();
		Write = new FileAccess();
		ReadWrite = new FileAccess();
	}

}

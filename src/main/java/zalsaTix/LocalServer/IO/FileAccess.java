/*
 * Stream modes: Read opens read-only, while Write and ReadWrite open read-write.
 */
package zalsaTix.LocalServer.IO;

public enum FileAccess {
	Read, Write, ReadWrite
}

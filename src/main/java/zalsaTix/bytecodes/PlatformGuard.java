package zalsaTix.bytecodes;

import zalsaTix.LocalServer.E.PlatformNotSupportedException;

public final class PlatformGuard {
    public static final PlatformGuard INSTANCE = new PlatformGuard();

    /**
     * Throws only when the simple name is "EmptyClass" and Exceptions.enabled is false; otherwise
     * it does nothing.
     */
    public static void check() {
        // only a class whose simple name is "EmptyClass" can fail this check
        if ("EmptyClass".equals(PlatformGuard.class.getSimpleName())) {
            if (!Exceptions.enabled) {
                throw new PlatformNotSupportedException();
            }
        }
    }

}

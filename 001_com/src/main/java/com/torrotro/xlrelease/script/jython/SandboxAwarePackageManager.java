package com.torrotro.xlrelease.script.jython;

/**
 * Tells, per thread, whether the script being evaluated runs in the sandbox, so that lookups of Java packages
 * made for it can be told apart from the server's own.
 */
public class SandboxAwarePackageManager {

    private static final ThreadLocal<Boolean> sandboxed = ThreadLocal.withInitial(() -> false);

    private SandboxAwarePackageManager() {
    }

    public static void setSandboxed(boolean value) {
        sandboxed.set(value);
    }

    public static boolean isSandboxed() {
        return sandboxed.get();
    }
}

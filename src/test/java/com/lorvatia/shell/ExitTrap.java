package com.lorvatia.shell;

import java.security.Permission;

/**
 * Keeps surefire's JVM alive when the code under test exits, and records the status it asked for.
 * The code's exits sit in a catch of Throwable, so the refusal goes no further.
 */
final class ExitTrap extends SecurityManager {

    private final SecurityManager previous = System.getSecurityManager();
    volatile Integer status;

    ExitTrap() {
        System.setSecurityManager(this);
    }

    void release() {
        System.setSecurityManager(previous);
    }

    @Override
    public void checkExit(int status) {
        this.status = status;
        throw new SecurityException("exit(" + status + ") trapped by the test");
    }

    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}

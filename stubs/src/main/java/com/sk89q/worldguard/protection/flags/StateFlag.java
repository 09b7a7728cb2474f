// Stand-in for WorldGuard: an allow/deny flag.
package com.sk89q.worldguard.protection.flags;

public final class StateFlag extends Flag<StateFlag.State> {
    public enum State { ALLOW, DENY }

    private final boolean defaultAllow;

    public StateFlag(String name, boolean defaultAllow) {
        super(name);
        this.defaultAllow = defaultAllow;
    }

    /** ALLOW for a flag made with default true, else null. */
    public State getDefault() {
        return defaultAllow ? State.ALLOW : null;
    }
}

// Stand-in for WorldGuard: a named region flag holding values of type T.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {
    private final String name;

    protected Flag(String name) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Flag name must not be blank");
        }
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + name + "}";
    }
}

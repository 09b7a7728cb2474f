// Stand-in for WorldGuard: thrown when a flag name is already registered.
package com.sk89q.worldguard.protection.flags.registry;

public class FlagConflictException extends IllegalStateException {
    public FlagConflictException(String message) {
        super(message);
    }
}

// Stand-in for WorldGuard: the registered flags, by name (any case).
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlagRegistry {
    private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();

    /**
     * Never locked: unlike WorldGuard, registering after startup does not throw
     * IllegalStateException.
     */
    public void register(Flag<?> flag) {
        if (flags.putIfAbsent(flag.getName().toLowerCase(Locale.ROOT), flag) != null) {
            throw new FlagConflictException("A flag named " + flag.getName() + " is already registered");
        }
    }

    public Flag<?> get(String name) {
        return name == null ? null : flags.get(name.toLowerCase(Locale.ROOT));
    }
}

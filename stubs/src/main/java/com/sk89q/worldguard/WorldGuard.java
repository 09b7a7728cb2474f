// Stand-in for WorldGuard: the singleton with its platform (regions) and flag registry.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

public final class WorldGuard {
    private static volatile WorldGuard instance = new WorldGuard();

    private final WorldGuardPlatform platform = new WorldGuardPlatform();
    private final FlagRegistry flagRegistry = new FlagRegistry();

    private WorldGuard() {
    }

    public static WorldGuard getInstance() {
        return instance;
    }

    /** Forgets all regions and flags (tests start several servers in one JVM). */
    public static void reset() {
        instance = new WorldGuard();
    }

    public WorldGuardPlatform getPlatform() {
        return platform;
    }

    public FlagRegistry getFlagRegistry() {
        return flagRegistry;
    }
}

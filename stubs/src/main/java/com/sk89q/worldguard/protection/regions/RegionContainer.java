// Stand-in for WorldGuard: the cuboid regions of every world, by world name.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RegionContainer {
    private final Map<String, Map<String, ProtectedRegion>> worlds = new ConcurrentHashMap<>();

    public RegionQuery createQuery() {
        return new RegionQuery(this);
    }

    /** Defines (or replaces, same id case-insensitively) a box region; corners in any order, bounds inclusive. */
    public ProtectedRegion addRegion(String world, String id, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ) {
        ProtectedRegion region = new ProtectedRegion(id, minX, minY, minZ, maxX, maxY, maxZ);
        worlds.computeIfAbsent(world, w -> new ConcurrentHashMap<>()).put(id.toLowerCase(Locale.ROOT), region);
        return region;
    }

    List<ProtectedRegion> regionsAt(Location location) {
        Map<String, ProtectedRegion> regions = location.world() == null ? null : worlds.get(location.world());
        if (regions == null) {
            return List.of();
        }
        return regions.values().stream().filter(r -> r.contains(location)).toList();
    }
}

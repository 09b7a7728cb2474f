// Stand-in for WorldGuard: a query against the region container.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;

public final class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) {
        this.container = container;
    }

    /**
     * No global region is included, unlike WorldGuard.
     */
    public ApplicableRegionSet getApplicableRegions(Location location) {
        return new ApplicableRegionSet(container.regionsAt(location));
    }
}

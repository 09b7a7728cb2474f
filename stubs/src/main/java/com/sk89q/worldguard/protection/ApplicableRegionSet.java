// Stand-in for WorldGuard: the regions that contain a location, and their combined flag state.
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ApplicableRegionSet {
    private final Set<ProtectedRegion> regions;

    public ApplicableRegionSet(Collection<ProtectedRegion> regions) {
        this.regions = Collections.unmodifiableSet(new LinkedHashSet<>(regions));
    }

    public Set<ProtectedRegion> getRegions() {
        return regions;
    }

    /**
     * DENY when any region denies any of the flags, else ALLOW when one allows, else null (unset).
     * Flag defaults are not applied: null means no region states anything. The subject is not consulted.
     */
    public StateFlag.State queryState(RegionAssociable subject, StateFlag... flags) {
        StateFlag.State result = null;
        for (ProtectedRegion region : regions) {
            for (StateFlag flag : flags) {
                StateFlag.State state = region.getFlag(flag);
                if (state == StateFlag.State.DENY) {
                    return state;
                }
                if (state == StateFlag.State.ALLOW) {
                    result = state;
                }
            }
        }
        return result;
    }
}

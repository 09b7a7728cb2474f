/*
 * Checks the player's current location against world and region allow and block lists, leaving the
 * whole decision to the WorldGuard service's canUseAt.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

import java.util.List;

public final class LocationFilterNode implements RuleNode {
    /**
     * The four lists are kept as passed in and handed to canUseAt in the same order: allowed
     * worlds, blocked worlds, allowed regions, blocked regions.
     */
    private final List<String> allowedWorlds;
    private final List<String> blockedWorlds;
    private final List<String> allowedRegions;
    private final List<String> blockedRegions;

    public LocationFilterNode(
            List<String> allowedWorlds,
            List<String> blockedWorlds,
            List<String> allowedRegions,
            List<String> blockedRegions
    ) {
        this.allowedWorlds = allowedWorlds;
        this.blockedWorlds = blockedWorlds;
        this.allowedRegions = allowedRegions;
        this.blockedRegions = blockedRegions;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        // The location is read on each test, so the result follows the player as they move.
        return services.worldGuard().canUseAt(
                ctx.player().getLocation(),
                allowedWorlds,
                blockedWorlds,
                allowedRegions,
                blockedRegions
        );
    }
}

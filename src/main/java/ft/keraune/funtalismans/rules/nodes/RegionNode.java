/*
 * Passes when the player stands inside any of the listed regions, as judged by the WorldGuard
 * service.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

import java.util.List;

public final class RegionNode implements RuleNode {
    private final List<String> regions;

    public RegionNode(List<String> regions) {
        this.regions = regions;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        // Without WorldGuard the region check cannot run, so the rule passes rather than blocking
        // every player.
        if (!services.worldGuard().isAvailable()) return true;
        return services.worldGuard().inAny(ctx.player().getLocation(), regions);
    }
}

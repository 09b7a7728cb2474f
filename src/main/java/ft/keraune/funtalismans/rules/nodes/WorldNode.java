/*
 * Passes when the player is in the world with the configured name.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

public final class WorldNode implements RuleNode {
    private final String world;

    public WorldNode(String world) {
        this.world = world;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        // A null or blank name imposes no world restriction.
        if (world == null || world.isBlank()) return true;
        // The comparison ignores case, so a configured "World_Nether" matches a world named
        // "world_nether".
        return ctx.player().getWorld().getName().equalsIgnoreCase(world);
    }
}

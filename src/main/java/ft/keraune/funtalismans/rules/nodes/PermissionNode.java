/*
 * Passes when the player holds the configured permission node.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

public final class PermissionNode implements RuleNode {
    private final String perm;

    public PermissionNode(String perm) {
        this.perm = perm;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        // A null or blank permission means no requirement, so the rule passes for every player.
        if (perm == null || perm.isBlank()) return true;
        return ctx.player().hasPermission(perm);
    }
}

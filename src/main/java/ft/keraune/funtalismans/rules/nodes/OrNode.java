/*
 * Passes as soon as any child rule passes, testing children in list order and skipping the rest
 * after the first success.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

import java.util.List;

public final class OrNode implements RuleNode {
    private final List<RuleNode> children;

    public OrNode(List<RuleNode> children) {
        this.children = children;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        for (RuleNode n : children) {
            if (n.test(services, ctx)) return true;
        }
        // Reached when no child passed, so an empty child list fails.
        return false;
    }
}

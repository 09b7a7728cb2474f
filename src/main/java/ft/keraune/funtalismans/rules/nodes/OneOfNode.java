/*
 * Tests options in order and, for the first whose rule passes, runs that option's local actions
 * for the player and passes; later options are neither tested nor run.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.ActionsRunner;
import ft.keraune.funtalismans.rules.LocalActions;
import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

import java.util.List;

public final class OneOfNode implements RuleNode {
    /**
     * Pairs a condition with the actions that run only when this option is the first to match.
     */
    public record Option(RuleNode rule, LocalActions actions) {}

    private final List<Option> options;

    public OneOfNode(List<Option> options) {
        this.options = options;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        for (Option opt : options) {
            if (opt.rule().test(services, ctx)) {
                ActionsRunner.runLocal(services.plugin(), ctx.player(), opt.actions());
                return true;
            }
        }
        // No option matched, or the list is empty, so no actions ran.
        return false;
    }
}

/*
 * Wraps a configured expression string as a rule, handing it to IfExpressionEvaluator together
 * with the services, the context's player and its target, and returning that evaluator's result
 * unchanged.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.IfExpressionEvaluator;
import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

public final class IfNode implements RuleNode {
    private final String expr;

    public IfNode(String expr) {
        this.expr = expr;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        return IfExpressionEvaluator.eval(services, ctx.player(), ctx.target(), expr);
    }
}

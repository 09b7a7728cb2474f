package ft.keraune.funtalismans.rules;

/**
 * Base interface for talisman rule nodes.
 */
public interface RuleNode {
    /**
     * Evaluates whether this node matches the given context.
     *
     * @param services rule services.
     * @param ctx      rule context.
     * @return true when this node matches the context.
     */
    boolean test(RuleServices services, RuleContext ctx);
}

package ft.keraune.funtalismans.rules;

import org.jetbrains.annotations.Nullable;

/**
 * Parsed rule configuration for a talisman.
 *
 * @param root the root node to evaluate (may be null).
 * @param denyActions default deny actions for this talisman (may be null).
 */
public record TalismanRules(@Nullable RuleNode root, @Nullable DenyActions denyActions) {

    public static TalismanRules empty() {
        return new TalismanRules(null, null);
    }

    @Override
    @Nullable
    public RuleNode root() {
        return root;
    }

    @Override
    @Nullable
    public DenyActions denyActions() {
        return denyActions;
    }
}

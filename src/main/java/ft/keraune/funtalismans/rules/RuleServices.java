/*
 * Bundles the plugin with a PlaceholderResolver and a WorldGuardHook, both built from it once in
 * the constructor, and hands them to RuleNode.test through accessors, so each new instance gets
 * fresh hooks.
 */
package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;

/**
 * Shared services used by rule evaluation.
 */
public final class RuleServices {
    private final FunTalismans plugin;
    private final PlaceholderResolver placeholders;
    private final WorldGuardHook worldGuard;

    public RuleServices(FunTalismans plugin) {
        this.plugin = plugin;
        this.placeholders = new PlaceholderResolver(plugin);
        this.worldGuard = new WorldGuardHook(plugin);
    }

    public FunTalismans plugin() {
        return plugin;
    }

    public PlaceholderResolver placeholders() {
        return placeholders;
    }

    public WorldGuardHook worldGuard() {
        return worldGuard;
    }
}

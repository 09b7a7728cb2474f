/*
 * Groups the global world and region allow and block lists, a WorldGuard switch and the deny
 * actions. defaults() gives empty immutable lists, WorldGuard off and empty deny actions.
 */
package ft.keraune.funtalismans.rules;

import java.util.List;

public record GlobalRulesSettings(
        List<String> allowedWorlds,
        List<String> blockedWorlds,
        boolean worldGuardEnabled,
        List<String> allowedRegions,
        List<String> blockedRegions,
        DenyActions denyActions
) {
    public static GlobalRulesSettings defaults() {
        return new GlobalRulesSettings(
                List.of(),
                List.of(),
                false,
                List.of(),
                List.of(),
                DenyActions.empty()
        );
    }
}

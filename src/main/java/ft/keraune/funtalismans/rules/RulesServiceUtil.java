/*
 * Builds GlobalRulesSettings from the globalRules block of config.conf and checks players against
 * those settings. loadGlobal is called on each RulesService reload. checkGlobal runs on each
 * check: it hands off to WorldGuardHook.canUseAt when a hook exists, and otherwise uses a
 * world-name-only check. Region lists take part only when worldGuard.enabled is true.
 */
package ft.keraune.funtalismans.rules;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;

import java.util.List;

import org.bukkit.entity.Player;

final class RulesServiceUtil {

    private RulesServiceUtil() {
    }

    /**
     * A missing file or missing globalRules block gives defaults. worldGuard.enabled must be
     * explicitly true, and null deny actions become DenyActions.empty(), so the settings always
     * carry deny actions.
     */
    static GlobalRulesSettings loadGlobal(FunTalismans plugin) {
        Config c = plugin.getConfigHandler().getConfig("config.conf");
        if (c == null || !c.hasPath("globalRules")) {
            return GlobalRulesSettings.defaults();
        }

        Config globalConfig = c.getConfig("globalRules");
        RuleLocationLists locations = RuleLocationParser.parseGlobalBlock(globalConfig);

        boolean worldGuardEnabled = globalConfig.hasPath("worldGuard.enabled")
                && globalConfig.getBoolean("worldGuard.enabled");

        DenyActions deny = RulesParser.parseDenyActions(globalConfig, "denyActions");
        if (deny == null) {
            deny = DenyActions.empty();
        }

        return new GlobalRulesSettings(
                locations.allowedWorlds(),
                locations.blockedWorlds(),
                worldGuardEnabled,
                locations.allowedRegions(),
                locations.blockedRegions(),
                deny
        );
    }

    /**
     * A null player or null settings always allows. When WorldGuard is disabled, both region lists
     * are replaced with empty lists, so canUseAt checks worlds only.
     */
    static boolean checkGlobal(Player player, GlobalRulesSettings settings, RuleServices services) {
        if (player == null || settings == null) {
            return true;
        }

        WorldGuardHook worldGuard = services == null ? null : services.worldGuard();
        if (worldGuard == null) {
            return fallbackWorldOnlyCheck(player, settings);
        }

        return worldGuard.canUseAt(
                player.getLocation(),
                settings.allowedWorlds(),
                settings.blockedWorlds(),
                settings.worldGuardEnabled() ? settings.allowedRegions() : List.of(),
                settings.worldGuardEnabled() ? settings.blockedRegions() : List.of()
        );
    }

    /**
     * A blocked world denies first, compared case-insensitively. With no whitelists everything
     * passes. Example: allowedWorlds empty and allowedRegions [spawn] with WorldGuard enabled
     * makes hasRegionWhitelist true, so the player is denied everywhere. Blocked regions are never
     * checked here.
     */
    private static boolean fallbackWorldOnlyCheck(Player player, GlobalRulesSettings settings) {
        String worldName = player.getWorld().getName();
        if (containsIgnoreCase(settings.blockedWorlds(), worldName)) {
            return false;
        }

        boolean hasWorldWhitelist = hasValues(settings.allowedWorlds());
        boolean hasRegionWhitelist = settings.worldGuardEnabled() && hasValues(settings.allowedRegions());
        if (!hasWorldWhitelist && !hasRegionWhitelist) {
            return true;
        }

        // Without WorldGuard we can only validate typed world lists. Region-only whitelist cannot be verified.
        return hasWorldWhitelist && containsIgnoreCase(settings.allowedWorlds(), worldName);
    }

    /**
     * Blank or null entries do not count, so ["", " "] counts as no whitelist.
     */
    private static boolean hasValues(List<String> list) {
        if (list == null || list.isEmpty()) return false;
        for (String value : list) {
            if (value != null && !value.isBlank()) return true;
        }
        return false;
    }

    /**
     * Null entries are skipped and a null value never matches.
     */
    private static boolean containsIgnoreCase(List<String> list, String value) {
        if (list == null || list.isEmpty() || value == null) return false;
        for (String current : list) {
            if (current != null && current.equalsIgnoreCase(value)) return true;
        }
        return false;
    }
}

/*
 * Reads world and region allow/block lists from a Typesafe Config block and combines them into one
 * RuleLocationLists. Two shapes are accepted: flat legacy keys such as allowedWorlds or
 * blocked-regions, and nested mode/list blocks under worlds and regions. Both shapes are read and
 * joined through RuleLocationLists.merge. parseRuleBlock serves a single rule block, while
 * parseGlobalBlock also looks inside a worldGuard sub-block for region settings. Malformed values
 * give empty lists rather than exceptions, so a bad entry quietly contributes nothing.
 */
package ft.keraune.funtalismans.rules;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.util.List;
import java.util.Locale;

final class RuleLocationParser {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private RuleLocationParser() {
    }

    /**
     * Returns an empty result for a null config. Otherwise the flat legacy keys are read first and
     * then merged with any worlds or regions mode blocks, so a block may mix both shapes.
     */
    static RuleLocationLists parseRuleBlock(Config cfg) {
        if (cfg == null) {
            return RuleLocationLists.empty();
        }

        // Each legacy list tries the camelCase key first and falls back to the kebab-case key only
        // when the camelCase key is absent.
        RuleLocationLists legacy = new RuleLocationLists(
                readOptionalStringList(cfg, "allowedWorlds", "allowed-worlds"),
                readOptionalStringList(cfg, "blockedWorlds", "blocked-worlds"),
                readOptionalStringList(cfg, "allowedRegions", "allowed-regions"),
                readOptionalStringList(cfg, "blockedRegions", "blocked-regions")
        );

        RuleLocationLists modern = parseModernBlocks(cfg, "worlds", "regions");
        return legacy.merge(modern);
    }

    /**
     * Unlike parseRuleBlock, legacy region keys are read only inside worldGuard, not at the top
     * level. A top-level regions mode block is still read by parseModernBlocks further down.
     */
    static RuleLocationLists parseGlobalBlock(Config cfg) {
        if (cfg == null) {
            return RuleLocationLists.empty();
        }

        RuleLocationLists legacyWorlds = new RuleLocationLists(
                readOptionalStringList(cfg, "allowedWorlds", "allowed-worlds"),
                readOptionalStringList(cfg, "blockedWorlds", "blocked-worlds"),
                List.of(),
                List.of()
        );

        RuleLocationLists legacyRegions = RuleLocationLists.empty();
        // If worldGuard exists but is not an object, getConfig throws and the legacy region lists
        // stay empty.
        if (cfg.hasPath("worldGuard")) {
            try {
                Config worldGuard = cfg.getConfig("worldGuard");
                legacyRegions = new RuleLocationLists(
                        List.of(),
                        List.of(),
                        readOptionalStringList(worldGuard, "allowedRegions", "allowed-regions"),
                        readOptionalStringList(worldGuard, "blockedRegions", "blocked-regions")
                );
            } catch (Exception ignored) {
                legacyRegions = RuleLocationLists.empty();
            }
        }

        RuleLocationLists modern = parseModernBlocks(cfg, "worlds", "regions");

        // Support the nicer shape too:
        // globalRules: { worldGuard: { regions: { mode:..., list:[...] } } }
        RuleLocationLists modernWorldGuardRegions = RuleLocationLists.empty();
        if (cfg.hasPath("worldGuard")) {
            try {
                // The worlds path is null here, so parseModeListBlock skips worlds and only a
                // regions block nested under worldGuard is read.
                modernWorldGuardRegions = parseModernBlocks(cfg.getConfig("worldGuard"), null, "regions");
            } catch (Exception ignored) {
                modernWorldGuardRegions = RuleLocationLists.empty();
            }
        }

        // All four partial results go through merge in a fixed order: legacy worlds, legacy
        // regions, top-level mode blocks, then worldGuard mode blocks.
        return legacyWorlds
                .merge(legacyRegions)
                .merge(modern)
                .merge(modernWorldGuardRegions);
    }

    /**
     * The worlds block can only fill world slots and the regions block only region slots.
     */
    private static RuleLocationLists parseModernBlocks(Config cfg, String worldsPath, String regionsPath) {
        RuleLocationLists worlds = parseModeListBlock(cfg, worldsPath, true);
        RuleLocationLists regions = parseModeListBlock(cfg, regionsPath, false);
        return worlds.merge(regions);
    }

    /**
     * Turns one { enabled, mode, list } block into a single populated list. Example: mode
     * "white-list" with list [spawn] and worldBlock false fills only allowedRegions with [spawn].
     * Any failure returns an empty result.
     */
    private static RuleLocationLists parseModeListBlock(Config cfg, String path, boolean worldBlock) {
        if (cfg == null || path == null || !cfg.hasPath(path)) {
            return RuleLocationLists.empty();
        }

        try {
            Config block = cfg.getConfig(path);
            // Only an explicit enabled = false turns the block off; a missing enabled key counts
            // as on.
            if (block.hasPath("enabled") && !block.getBoolean("enabled")) {
                return RuleLocationLists.empty();
            }

            // The first present key among list, values and entries is used, and a single string
            // becomes a one-element list.
            List<String> values = readOptionalStringList(block, "list", "values", "entries");
            // An empty list returns nothing, so a block with whitelist mode and no entries never
            // creates an empty allow list.
            if (values.isEmpty()) {
                return RuleLocationLists.empty();
            }

            String mode = block.hasPath("mode") ? block.getString("mode") : "BLACKLIST";
            boolean allowMode = isAllowMode(mode);
            boolean blockMode = isBlockMode(mode);
            // An unrecognised mode such as "NONE" is treated as blocking. Because the branches
            // below test only allowMode, any mode not recognised as allow ends up in the blocked
            // slot.
            if (!allowMode && !blockMode) {
                blockMode = true;
            }

            if (worldBlock) {
                return allowMode
                        ? new RuleLocationLists(values, List.of(), List.of(), List.of())
                        : new RuleLocationLists(List.of(), values, List.of(), List.of());
            }

            return allowMode
                    ? new RuleLocationLists(List.of(), List.of(), values, List.of())
                    : new RuleLocationLists(List.of(), List.of(), List.of(), values);
        } catch (Exception ignored) {
            return RuleLocationLists.empty();
        }
    }

    /**
     * Compares the normalised mode against the allow synonyms, so "allow_list", "Allow List" and
     * "ALLOWLIST" all match.
     */
    private static boolean isAllowMode(String raw) {
        String mode = normalizeMode(raw);
        return mode.equals("WHITELIST")
                || mode.equals("ALLOWLIST")
                || mode.equals("ALLOW")
                || mode.equals("ONLY")
                || mode.equals("INCLUDE");
    }

    /**
     * Compares the normalised mode against the block synonyms; the default "BLACKLIST" matches
     * here.
     */
    private static boolean isBlockMode(String raw) {
        String mode = normalizeMode(raw);
        return mode.equals("BLACKLIST")
                || mode.equals("DENYLIST")
                || mode.equals("BLOCKLIST")
                || mode.equals("DENY")
                || mode.equals("BLOCK")
                || mode.equals("EXCLUDE");
    }

    /**
     * Strips dashes, underscores and spaces and upper-cases with Locale.ROOT, so the result does
     * not depend on the server locale. A null mode becomes "", which matches neither synonym set.
     */
    private static String normalizeMode(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim()
                .replace("-", "")
                .replace("_", "")
                .replace(" ", "")
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Only the first existing path is read; later paths are not tried even if reading it fails. A
     * list is read as strings and a scalar is wrapped in a one-element list. A value that cannot
     * be read as strings, such as an object, yields an empty list, and so does having none of the
     * paths present.
     */
    private static List<String> readOptionalStringList(Config c, String... paths) {
        for (String path : paths) {
            if (path == null || !c.hasPath(path)) {
                continue;
            }
            try {
                ConfigValue value = c.getValue(path);
                if (value.valueType() == ConfigValueType.LIST) {
                    return c.getStringList(path);
                }
                return List.of(c.getString(path));
            } catch (Exception ignored) {
                return List.of();
            }
        }
        return List.of();
    }
}

/*
 * Turns a talisman's rules config into a tree of RuleNode objects plus optional deny actions.
 * parseBlockAsAnd reads the known keys of one block into nodes and joins them with AND. The and,
 * or and oneof keys go through wrapper methods that call parseBlockAsAnd again for nested objects,
 * so the depth of the tree follows the depth of the config. Location lists come from
 * RuleLocationParser, and sound names are resolved through the Bukkit registry, with a public
 * Sound field lookup as fallback.
 */
package ft.keraune.funtalismans.rules;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.rules.nodes.AndNode;
import ft.keraune.funtalismans.rules.nodes.GamemodeNode;
import ft.keraune.funtalismans.rules.nodes.IfNode;
import ft.keraune.funtalismans.rules.nodes.LocationFilterNode;
import ft.keraune.funtalismans.rules.nodes.OneOfNode;
import ft.keraune.funtalismans.rules.nodes.OrNode;
import ft.keraune.funtalismans.rules.nodes.PermissionNode;
import ft.keraune.funtalismans.rules.nodes.RegionNode;
import ft.keraune.funtalismans.rules.nodes.WorldNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;

public final class RulesParser {

    private RulesParser() {
    }

    /**
     * A null config gives rules with a null root and null deny actions. Deny actions and the root
     * are both read from the same block; denyActions is not one of the node keys.
     */
    public static TalismanRules parseTalismanRules(Config rulesCfg) {
        if (rulesCfg == null) {
            return TalismanRules.empty();
        }

        DenyActions deny = parseDenyActions(rulesCfg, "denyActions");
        RuleNode root = parseBlockAsAnd(rulesCfg);

        return new TalismanRules(root, deny);
    }

    /**
     * Nodes are added in a fixed key order: if, world, gamemode, permission, region, location
     * lists, then and, or, oneof. getString failures in this method are not caught here and reach
     * the caller.
     */
    private static RuleNode parseBlockAsAnd(Config cfg) {
        List<RuleNode> nodes = new ArrayList<>();

        if (cfg.hasPath("if")) nodes.add(new IfNode(cfg.getString("if")));
        if (cfg.hasPath("world")) nodes.add(new WorldNode(cfg.getString("world")));
        if (cfg.hasPath("gamemode")) nodes.add(new GamemodeNode(cfg.getString("gamemode")));
        if (cfg.hasPath("permission")) nodes.add(new PermissionNode(cfg.getString("permission")));

        // region accepts either a single name or a list; an unreadable value gives a RegionNode
        // with an empty list.
        if (cfg.hasPath("region")) {
            List<String> regions = readStringOrStringList(cfg, "region");
            nodes.add(new RegionNode(regions));
        }

        // All legacy and mode-block location lists collapse into one LocationFilterNode, which is
        // added only when hasAny reports entries.
        RuleLocationLists locations = RuleLocationParser.parseRuleBlock(cfg);
        if (locations.hasAny()) {
            nodes.add(new LocationFilterNode(
                    locations.allowedWorlds(),
                    locations.blockedWorlds(),
                    locations.allowedRegions(),
                    locations.blockedRegions()
            ));
        }

        if (cfg.hasPath("and")) nodes.add(parseAndWrapper(cfg.getValue("and")));
        if (cfg.hasPath("or")) nodes.add(parseOrWrapper(cfg.getValue("or")));
        if (cfg.hasPath("oneof")) nodes.add(parseOneOfWrapper(cfg.getValue("oneof")));

        // A block with none of the known keys always passes. A single node is returned unwrapped
        // so no one-child AndNode is built.
        if (nodes.isEmpty()) return (s, ctx) -> true;
        if (nodes.size() == 1) return nodes.get(0);
        return new AndNode(nodes);
    }

    /**
     * An object is parsed as one AND block. A list turns each object element into its own AND
     * group and skips other elements. Any other value type always passes.
     */
    private static RuleNode parseAndWrapper(ConfigValue v) {
        if (v.valueType() == ConfigValueType.OBJECT) {
            return parseBlockAsAnd(((ConfigObject) v).toConfig());
        }
        if (v.valueType() == ConfigValueType.LIST) {
            List<RuleNode> groups = new ArrayList<>();
            for (ConfigValue cv : (ConfigList) v) {
                if (cv.valueType() == ConfigValueType.OBJECT) {
                    groups.add(parseBlockAsAnd(((ConfigObject) cv).toConfig()));
                }
            }
            return new AndNode(groups);
        }
        return (s, ctx) -> true;
    }

    /**
     * In object form each recognised key becomes a separate alternative of the OrNode instead of
     * being ANDed. For example, or: { world: a, permission: p } gives two parts. In list form each
     * object element is one alternative, itself parsed as an AND block.
     */
    private static RuleNode parseOrWrapper(ConfigValue v) {
        if (v.valueType() == ConfigValueType.OBJECT) {
            Config c = ((ConfigObject) v).toConfig();
            List<RuleNode> parts = new ArrayList<>();

            if (c.hasPath("if")) parts.add(new IfNode(c.getString("if")));
            if (c.hasPath("world")) parts.add(new WorldNode(c.getString("world")));
            if (c.hasPath("gamemode")) parts.add(new GamemodeNode(c.getString("gamemode")));
            if (c.hasPath("permission")) parts.add(new PermissionNode(c.getString("permission")));
            if (c.hasPath("region")) parts.add(new RegionNode(readStringOrStringList(c, "region")));

            RuleLocationLists locations = RuleLocationParser.parseRuleBlock(c);
            if (locations.hasAny()) {
                parts.add(new LocationFilterNode(
                        locations.allowedWorlds(),
                        locations.blockedWorlds(),
                        locations.allowedRegions(),
                        locations.blockedRegions()
                ));
            }

            if (c.hasPath("and")) parts.add(parseAndWrapper(c.getValue("and")));
            if (c.hasPath("or")) parts.add(parseOrWrapper(c.getValue("or")));
            if (c.hasPath("oneof")) parts.add(parseOneOfWrapper(c.getValue("oneof")));

            // An object with no recognised keys still yields an OrNode, with an empty parts list.
            return new OrNode(parts);
        }

        if (v.valueType() == ConfigValueType.LIST) {
            List<RuleNode> groups = new ArrayList<>();
            for (ConfigValue cv : (ConfigList) v) {
                if (cv.valueType() == ConfigValueType.OBJECT) {
                    groups.add(parseBlockAsAnd(((ConfigObject) cv).toConfig()));
                }
            }
            return new OrNode(groups);
        }

        return (s, ctx) -> true;
    }

    /**
     * oneof must be a list; any other type always passes. Each object element becomes an Option
     * that pairs its AND-ed rule with its own actions block, and non-object elements are skipped.
     */
    private static RuleNode parseOneOfWrapper(ConfigValue v) {
        if (v.valueType() != ConfigValueType.LIST) return (s, ctx) -> true;

        List<OneOfNode.Option> options = new ArrayList<>();

        for (ConfigValue cv : (ConfigList) v) {
            if (cv.valueType() != ConfigValueType.OBJECT) continue;
            Config c = ((ConfigObject) cv).toConfig();

            // actions is not a node key, so parseBlockAsAnd ignores it and it is read separately
            // below.
            RuleNode rule = parseBlockAsAnd(c);
            LocalActions actions = parseLocalActions(c, "actions");
            options.add(new OneOfNode.Option(rule, actions));
        }

        return new OneOfNode(options);
    }

    /**
     * Wraps a single string in a one-element list; any read failure gives an empty list.
     */
    private static List<String> readStringOrStringList(Config c, String path) {
        try {
            ConfigValue v = c.getValue(path);
            if (v.valueType() == ConfigValueType.LIST) {
                return c.getStringList(path);
            }
            return List.of(c.getString(path));
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Returns null, not an empty value, when the path is missing or the block cannot be read.
     * RulesServiceUtil.loadGlobal replaces that null with DenyActions.empty().
     */
    public static DenyActions parseDenyActions(Config c, String path) {
        if (c == null || !c.hasPath(path)) return null;
        try {
            Config a = c.getConfig(path);

            String msg = a.hasPath("message") ? a.getString("message") : null;
            Sound snd = null;

            // A sound that cannot be resolved leaves snd null, while the message is still kept.
            if (a.hasPath("sound")) {
                snd = resolveSound(a.getString("sound"));
            }

            return new DenyActions(msg, snd);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the same message/sound shape as parseDenyActions, but returns LocalActions.empty()
     * instead of null on a missing or unreadable block.
     */
    private static LocalActions parseLocalActions(Config c, String path) {
        if (c == null || !c.hasPath(path)) return LocalActions.empty();
        try {
            Config a = c.getConfig(path);

            String msg = a.hasPath("message") ? a.getString("message") : null;
            Sound snd = null;

            if (a.hasPath("sound")) {
                snd = resolveSound(a.getString("sound"));
            }

            return new LocalActions(msg, snd);
        } catch (Exception e) {
            return LocalActions.empty();
        }
    }

    /**
     * Blank input gives null. The registry is tried first with a lower-cased key:
     * "Entity.Player.Levelup" becomes minecraft:entity.player.levelup, and a name containing ":"
     * keeps its own namespace. If that lookup finds nothing or throws, a public static field named
     * by the upper-cased input is tried.
     */
    private static Sound resolveSound(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;

        try {
            String lower = s.toLowerCase(Locale.ROOT);
            NamespacedKey key = lower.contains(":") ? NamespacedKey.fromString(lower) : NamespacedKey.minecraft(lower);
            if (key != null) {
                Sound snd = Registry.SOUNDS.get(key);
                if (snd != null) return snd;
            }
        } catch (Throwable ignored) {
        }

        try {
            String name = s.toUpperCase(Locale.ROOT);
            // getField finds only public fields. A name that is not a valid field, such as one
            // containing dots, throws and gives null, and a field whose value is not a Sound also
            // gives null.
            Field f = Sound.class.getField(name);
            Object v = f.get(null);
            if (!(v instanceof Sound)) return null;
            return (Sound) v;
        } catch (Throwable ignored) {
            return null;
        }
    }
}

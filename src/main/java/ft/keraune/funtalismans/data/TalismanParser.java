/*
 * Converts one talisman's config block into a Talisman, reading each property with a default when
 * it is absent. Enchantments, attributes, effects, totem pop and rules are delegated to their own
 * parsers. A failure in flags, enchantments, attributes, effects or rules is logged as severe and
 * leaves that part empty or null, while a mistyped scalar, a malformed nbt block or totemPop
 * behavior on a non-totem material throws to the caller. The armorTrim, dropSettings,
 * fireworkData, instrumentData and bookData blocks are passed on as raw Config objects.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEffect;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.api.TalismanTotemPop;
import ft.keraune.funtalismans.rules.RulesParser;
import ft.keraune.funtalismans.rules.TalismanRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TalismanParser {
    
    public static Talisman parse(FunTalismans plugin, String id, Config t) {
        // The name stays null when absent, unlike material, which defaults to STICK, and rarity,
        // which defaults to "common".
        String name = t.hasPath("name") ? t.getString("name") : null;
        String material = getStringSafe(t, "material", "STICK");
        String rarityId = getStringSafe(t, "rarity", "common");

        boolean glow = getBooleanSafe(t, "glow", false);
        boolean unbreakable = getBooleanSafe(t, "unbreakable", false);
        boolean disableGlow = getBooleanSafe(t, "disableEnchantGlow", false);
        // keepItemOnDeath and keepDefaultAttributes default to true; every other flag in this
        // group defaults to false.
        boolean keepOnDeath = getBooleanSafe(t, "keepItemOnDeath", true);
        boolean glider = getBooleanSafe(t, "glider", false);
        boolean keepDefaults = getBooleanSafe(t, "keepDefaultAttributes", true);
        boolean ignoreKeepDefaults = getBooleanSafe(t, "ignoreKeepDefaultAttributesFeature", false);
        boolean sumDefaults = getBooleanSafe(t, "sumDefaultAttributes", false);

        Object customModelData = null;
        if (t.hasPath("custom_model_data")) {
            Object rawValue = t.getAnyRef("custom_model_data");
            if (rawValue instanceof Number) {
                // Numbers are truncated to int (12.7 becomes 12); any other value, such as a
                // string, is kept in its string form.
                customModelData = ((Number) rawValue).intValue();
            } else {
                customModelData = rawValue.toString();
            }
        }

        int maxDurability = getIntSafe(t, "maxDurability", -1);
        // durability falls back to maxDurability, which itself falls back to -1; with
        // maxDurability = 200 and no durability key, durability is 200.
        int durability = getIntSafe(t, "durability", maxDurability);
        boolean durUsage = getBooleanSafe(t, "isDurabilityBasedOnUsage", false);

        Config armorTrim = t.hasPath("armorTrim") ? t.getConfig("armorTrim") : null;
        Config dropSettings = t.hasPath("dropSettings") ? t.getConfig("dropSettings") : null;
        Config fireworkData = t.hasPath("fireworkData") ? t.getConfig("fireworkData") : null;
        Config instrumentData = t.hasPath("instrumentData") ? t.getConfig("instrumentData") : null;
        Config bookData = t.hasPath("bookData") ? t.getConfig("bookData") : null;

        List<String> lore = getStringListSafe(t, "lore");
        int damage = getIntSafe(t, "damage", -1);

        List<String> flags = new ArrayList<>();
        if (t.hasPath("flags")) {
            try {
                // Accepts a single string or a list of strings for `flags`.
                if (t.getValue("flags").valueType() == ConfigValueType.LIST) {
                    flags.addAll(t.getStringList("flags"));
                } else {
                    flags.add(t.getString("flags"));
                }
            } catch (Exception e) {
                // getStringList throws before anything is added, so a failure leaves flags empty
                // and parsing goes on.
                plugin.getLogger().severe("Failed to parse flags for: " + id);
            }
        }

        List<TalismanEnchantment> enchantments = new ArrayList<>();
        if (t.hasPath("enchantments")) {
            try {
                enchantments.addAll(EnchantmentParser.parse(plugin, t.getConfig("enchantments"), id));
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to parse enchantments for: " + id);
            }
        }

        List<TalismanAttribute> attrs = new ArrayList<>();
        if (t.hasPath("attributes")) {
            try {
                // `attributes` is a list of blocks, and each block may yield several attributes.
                // An exception leaves the loop, so entries before the failing one are kept and
                // later ones are lost.
                for (Config entry : t.getConfigList("attributes")) {
                    attrs.addAll(AttributeParser.parse(plugin, entry, id));
                }
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to parse attributes for: " + id);
            }
        }

        Map<String, Object> nbt = new HashMap<>();
        if (t.hasPath("nbt")) {
            // nbt is not guarded: a non-object `nbt` value throws to the loader and the whole
            // talisman is rejected.
            Config n = t.getConfig("nbt");
            for (String key : n.root().keySet()) {
                // A quoted key such as "minecraft:tag" or "a.b" is one key, not a path.
                String path = ConfigUtil.joinPath(key);
                // The object form `{ key = ..., value = ... }` lets the real key be given as data.
                // Objects that lack either field are skipped silently; any other value is stored
                // under its own key as a plain Java object.
                if (n.getValue(path).valueType() == ConfigValueType.OBJECT) {
                    Config sub = n.getConfig(path);
                    if (sub.hasPath("key") && sub.hasPath("value")) {
                        nbt.put(sub.getString("key"), sub.getAnyRef("value"));
                    }
                } else {
                    nbt.put(key, n.getAnyRef(path));
                }
            }
        }
        // texture is stored only for PLAYER_HEAD (case-insensitive) and overwrites any `texture`
        // key taken from nbt.
        if (material.equalsIgnoreCase("PLAYER_HEAD") && t.hasPath("texture")) {
            nbt.put("texture", t.getString("texture"));
        }

        String color = t.hasPath("color") ? t.getString("color") : null;

        List<TalismanEffect> effects = new ArrayList<>();
        if (t.hasPath("effects")) {
            try {
                effects.addAll(EffectParser.parse(plugin, t.getConfig("effects"), id));
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to parse effects for: " + id);
            }
        }

        // Without a `totemPop` key the talisman gets the disabled value. TotemPopParser is not
        // guarded, so its exceptions reach the loader.
        TalismanTotemPop totemPop = TalismanTotemPop.disabled();
        if (t.hasPath("totemPop")) {
            totemPop = TotemPopParser.parse(plugin, t.getConfig("totemPop"), id);
            // Only a block with behavior is restricted; a totemPop block without behavior is
            // accepted on any material. The exception makes the loader record an error and skip
            // this talisman.
            if (totemPop.hasBehavior() && !material.equalsIgnoreCase("TOTEM_OF_UNDYING")) {
                throw new IllegalArgumentException("`totemPop` can only be used with material TOTEM_OF_UNDYING "
                        + "(current material: " + material.toUpperCase(Locale.ROOT)
                        + "). Remove the `totemPop` block or change the material.");
            }
        }

        int maxStack = getIntSafe(t, "maxStack", 1);
        boolean useMaxStack = getBooleanSafe(t, "useMaxStack", false);

        // The rendered JSON of the rules block is kept alongside the parsed rules as a fingerprint.
        TalismanRules rules = null;
        // When `rules` is absent, the fingerprint stays empty and rules stays null.
        String rulesFingerprint = "";
        if (t.hasPath("rules")) {
            try {
                Config rulesConfig = t.getConfig("rules");
                // The JSON is rendered before parsing, so if RulesParser throws, the fingerprint
                // is kept while rules remains null.
                rulesFingerprint = rulesConfig.root().render(ConfigRenderOptions.concise().setJson(true));
                rules = RulesParser.parseTalismanRules(rulesConfig);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to parse rules for: " + id + " - " + e.getMessage());
            }
        }

        return new Talisman(id, name, material, glow, unbreakable, lore, attrs, nbt, color, damage, flags,
                effects, enchantments, customModelData, rarityId, disableGlow, keepOnDeath, maxDurability,
                durability, durUsage, armorTrim, dropSettings, fireworkData, instrumentData, bookData, glider,
                keepDefaults, ignoreKeepDefaults, sumDefaults, totemPop, maxStack, useMaxStack,
                rulesFingerprint, rules);
    }

    private static String getStringSafe(Config c, String path, String def) {
        // Helpers check only presence; a value of the wrong type still throws a ConfigException.
        return c.hasPath(path) ? c.getString(path) : def;
    }

    private static boolean getBooleanSafe(Config c, String path, boolean def) {
        return c.hasPath(path) ? c.getBoolean(path) : def;
    }

    private static int getIntSafe(Config c, String path, int def) {
        return c.hasPath(path) ? c.getInt(path) : def;
    }

    private static List<String> getStringListSafe(Config c, String path) {
        // An absent lore gives a new mutable empty list.
        return c.hasPath(path) ? c.getStringList(path) : new ArrayList<>();
    }
}

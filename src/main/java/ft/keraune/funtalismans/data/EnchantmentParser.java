/*
 * Converts a talisman's enchantments block, where each key names an enchantment and each value
 * gives its level, into TalismanEnchantment values. Each entry is resolved against the Bukkit
 * enchantment registry and checked for a level of at least 1. A bad entry is logged and skipped
 * without affecting the others.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanEnchantment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;

public class EnchantmentParser {

    /** Each key is an enchantment key (sharpness or "minecraft:sharpness"), each value its level. */
    public static List<TalismanEnchantment> parse(FunTalismans plugin, Config enchantmentsBlock, String talismanId) {
        List<TalismanEnchantment> enchantments = new ArrayList<>();
        // Entries are read from the root object so that keys holding ':' or '.' stay whole.
        for (Map.Entry<String, ConfigValue> entry : enchantmentsBlock.root().entrySet()) {
            String name = entry.getKey().trim().toLowerCase(Locale.ROOT);
            try {
                // fromString fills in the minecraft namespace when none is given, so "sharpness"
                // and "minecraft:sharpness" resolve alike; it returns null for malformed keys.
                NamespacedKey key = NamespacedKey.fromString(name);
                Enchantment enchantment = key == null ? null : Registry.ENCHANTMENT.get(key);
                if (enchantment == null) {
                    plugin.getLogger().warning("Invalid enchantment '" + name + "' in talisman '" + talismanId + "'");
                    continue;
                }

                // The value is read through its text form, so both 3 and "3" give 3, while 2.5
                // fails to parse and the entry is logged and skipped.
                int level = Integer.parseInt(String.valueOf(entry.getValue().unwrapped()).trim());
                // Only a lower bound is enforced; higher levels pass unchanged.
                if (level < 1) {
                    plugin.getLogger().warning("Invalid level " + level + " for enchantment '" + name
                            + "' in talisman '" + talismanId + "'; it must be at least 1");
                    continue;
                }
                enchantments.add(new TalismanEnchantment(enchantment, level));
            } catch (Exception e) {
                plugin.getLogger().warning("Error parsing enchantment '" + name + "' in talisman "
                        + talismanId + ": " + e.getMessage());
            }
        }
        return enchantments;
    }
}

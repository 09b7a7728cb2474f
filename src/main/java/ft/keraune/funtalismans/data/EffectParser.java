/*
 * Turns the `effects` block of one talisman into a list of TalismanEffect values. Block-level
 * `ambient`, `particles`, `icon` and `slot` keys act as defaults, and each entry under `list` may
 * override any of them. Slot names are resolved through SlotMapper into equipment groups plus an
 * inventory flag. A bad entry is logged with the talisman id and skipped, so one invalid effect
 * does not drop the others.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanEffect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.potion.PotionEffectType;

public class EffectParser {
    
    public static List<TalismanEffect> parse(FunTalismans plugin, Config effectsBlock, String id) {
        List<TalismanEffect> effects = new ArrayList<>();
        if (!effectsBlock.hasPath("list")) return effects;

        // When the keys are absent, ambient and icon default to true and particles defaults to
        // false. An explicit block value replaces these defaults for every entry that does not set
        // its own.
        boolean globalAmbient = !effectsBlock.hasPath("ambient") || effectsBlock.getBoolean("ambient");
        boolean globalParticles = effectsBlock.hasPath("particles") && effectsBlock.getBoolean("particles");
        boolean globalIcon = !effectsBlock.hasPath("icon") || effectsBlock.getBoolean("icon");
        // Block-level slots are parsed once and shared by each entry that has no `slot` key of its
        // own. An absent `slot` gives no equipment groups and no inventory flag.
        ParsedEffectSlots globalSlots = parseSlots(plugin, effectsBlock, "slot", id);

        for (Config eff : effectsBlock.getConfigList("list")) {
            try {
                // The name is lowercased, so "SPEED" and "speed" both look up minecraft:speed. A
                // missing or non-string `type` throws here and is caught below.
                String typeName = eff.getString("type").toLowerCase(Locale.ROOT);
                PotionEffectType type = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(typeName));
                
                if (type == null) {
                    plugin.getLogger().warning("Invalid passive effect '" + typeName + "' in talisman '" + id + "'");
                    continue;
                }

                int amplifier = eff.hasPath("amplifier") ? eff.getInt("amplifier") : 0;
                boolean ambient = eff.hasPath("ambient") ? eff.getBoolean("ambient") : globalAmbient;
                boolean particles = eff.hasPath("particles") ? eff.getBoolean("particles") : globalParticles;
                boolean icon = eff.hasPath("icon") ? eff.getBoolean("icon") : globalIcon;
                ParsedEffectSlots slots = eff.hasPath("slot") ? parseSlots(plugin, eff, "slot", id) : globalSlots;

                // The amplifier is clamped into 0..255, so 300 becomes 255 and -2 becomes 0.
                effects.add(new TalismanEffect(
                    type,
                    Math.max(0, Math.min(255, amplifier)),
                    ambient,
                    particles,
                    icon,
                    slots.equipmentSlots(),
                    slots.inventorySlot()
                ));
            } catch (Exception e) {
                // The catch is per entry, so later entries in `list` are still parsed.
                plugin.getLogger().warning("Error parsing passive effect in talisman " + id + ": " + e.getMessage());
            }
        }

        return effects;
    }

    /** Equipment slots plus an optional inventory-effect request. */
    private record ParsedEffectSlots(List<EquipmentSlotGroup> equipmentSlots, boolean inventorySlot) {}

    /** Accepts a single slot or a list of slots; returns no slots when the path is absent. */
    private static ParsedEffectSlots parseSlots(FunTalismans plugin, Config config, String path, String talismanId) {
        // A null config or an absent path yields an empty slot list with the inventory flag off.
        if (config == null || !config.hasPath(path)) {
            return new ParsedEffectSlots(List.of(), false);
        }

        List<String> rawSlots = new ArrayList<>();
        try {
            // Accepts either `slot = "head"` or `slot = ["head", "offhand"]`. A list holding a
            // non-string element throws, and then the whole slot setting is dropped.
            if (config.getValue(path).valueType() == ConfigValueType.LIST) {
                rawSlots.addAll(config.getStringList(path));
            } else {
                rawSlots.add(config.getString(path));
            }
        } catch (Exception ex) {
            plugin.getLogger().warning("Invalid passive-effect slot in talisman '"
                    + talismanId + "': " + ex.getMessage());
            return new ParsedEffectSlots(List.of(), false);
        }

        List<EquipmentSlotGroup> slots = new ArrayList<>();
        boolean inventory = false;
        for (String rawSlot : rawSlots) {
            // Inventory entries set the flag instead of adding a group, so `["inventory", "head"]`
            // gives HEAD plus inventory=true.
            if (SlotMapper.isInventorySlot(rawSlot)) {
                inventory = true;
                continue;
            }
            EquipmentSlotGroup slot = SlotMapper.mapGroup(rawSlot);
            // Unknown names are logged and skipped while the rest are kept; `["head", "tail"]`
            // yields only HEAD.
            if (slot == null) {
                plugin.getLogger().warning("Invalid passive-effect slot '" + rawSlot
                        + "' in talisman '" + talismanId + "'; the slot was ignored");
                continue;
            }
            slots.add(slot);
        }
        return new ParsedEffectSlots(slots, inventory);
    }
}

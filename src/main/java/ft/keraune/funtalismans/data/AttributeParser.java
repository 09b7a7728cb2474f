/*
 * Converts one entry of a talisman's attributes list into Bukkit attribute modifiers. The type and
 * operation names are normalised so both Bukkit and vanilla spellings resolve, and the slot may be
 * a single value or a list. One TalismanAttribute is produced per distinct valid slot group, so a
 * single entry can yield several. Bad entries are logged with the talisman id and give an empty
 * list instead of an exception.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueType;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanAttribute;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

public class AttributeParser {

    /**
     * Parses one entry of the `attributes` list: type, amount, operation (default ADD_NUMBER) and
     * slot (one slot or a list, default any). Gives one attribute per slot group.
     */
    public static List<TalismanAttribute> parse(FunTalismans plugin, Config entry, String talismanId) {
        List<TalismanAttribute> attributes = new ArrayList<>();
        // Any failure, such as a missing type or amount or a value of the wrong type, lands in the
        // catch below and returns the attributes gathered so far, which is none.
        try {
            String typeName = entry.getString("type");
            Attribute type = resolveType(typeName);
            if (type == null) {
                plugin.getLogger().warning("Invalid attribute '" + typeName + "' in talisman '" + talismanId + "'");
                return attributes;
            }

            // Required: when amount is absent getDouble throws and the whole entry is dropped with
            // a warning.
            double amount = entry.getDouble("amount");
            String operationName = entry.hasPath("operation") ? entry.getString("operation") : "ADD_NUMBER";
            AttributeModifier.Operation operation = resolveOperation(operationName);
            if (operation == null) {
                plugin.getLogger().warning("Invalid attribute operation '" + operationName + "' in talisman '"
                        + talismanId + "'");
                return attributes;
            }

            // An empty set, such as an empty slot list or one whose slots were all invalid, leaves
            // the result empty with only per-slot warnings.
            for (EquipmentSlotGroup slot : parseSlots(plugin, entry, talismanId)) {
                attributes.add(new TalismanAttribute(type, amount, operation, slot));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error parsing attribute in talisman " + talismanId + ": " + e.getMessage());
        }
        return attributes;
    }

    /** Accepts max_health as well as minecraft:max_health, generic.max_health and GENERIC_MAX_HEALTH. */
    private static Attribute resolveType(String raw) {
        // Examples: "GENERIC_ARMOR" lowercases to "generic_armor" and then loses "generic_",
        // giving "armor"; "minecraft:generic.max_health" gives "max_health".
        String name = raw.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith("minecraft:")) name = name.substring("minecraft:".length());
        name = name.replaceFirst("^(generic|player)[._]", "");
        // A name with no entry in the registry comes back null and the caller logs it as an
        // invalid attribute.
        return Registry.ATTRIBUTE.get(NamespacedKey.minecraft(name));
    }

    /** Accepts the Bukkit names and the vanilla ones (add_value, add_multiplied_base, add_multiplied_total). */
    private static AttributeModifier.Operation resolveOperation(String raw) {
        // Matching is case-insensitive after trimming, so "Add_Multiplied_Base" gives ADD_SCALAR.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "add_number", "add_value" -> AttributeModifier.Operation.ADD_NUMBER;
            case "add_scalar", "add_multiplied_base" -> AttributeModifier.Operation.ADD_SCALAR;
            case "multiply_scalar_1", "add_multiplied_total" -> AttributeModifier.Operation.MULTIPLY_SCALAR_1;
            default -> null;
        };
    }

    private static Set<EquipmentSlotGroup> parseSlots(FunTalismans plugin, Config entry, String talismanId) {
        // A LinkedHashSet drops repeated slots while keeping their written order, so [head, head,
        // chest] gives HEAD then CHEST.
        Set<EquipmentSlotGroup> slots = new LinkedHashSet<>();
        if (!entry.hasPath("slot")) {
            slots.add(EquipmentSlotGroup.ANY);
            return slots;
        }

        // A list value is read as a string list; any other value is read as one string.
        List<String> rawSlots = entry.getValue("slot").valueType() == ConfigValueType.LIST
                ? entry.getStringList("slot")
                : List.of(entry.getString("slot"));
        for (String rawSlot : rawSlots) {
            EquipmentSlotGroup slot = SlotMapper.mapGroup(rawSlot);
            // An unknown slot is skipped on its own, so the remaining slots of the same entry
            // still apply.
            if (slot == null) {
                plugin.getLogger().warning("Invalid attribute slot '" + rawSlot + "' in talisman '"
                        + talismanId + "'; the slot was ignored");
                continue;
            }
            slots.add(slot);
        }
        return slots;
    }
}

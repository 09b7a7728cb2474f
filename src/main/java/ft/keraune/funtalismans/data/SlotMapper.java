/*
 * Maps free-form slot names from configuration onto Bukkit EquipmentSlotGroup constants. Every
 * name is normalized first by trimming, lowercasing and removing hyphens and underscores, so
 * "Main_Hand" and " main-hand " both match "mainhand".
 */
package ft.keraune.funtalismans.data;

import java.util.Locale;

import org.bukkit.inventory.EquipmentSlotGroup;

public class SlotMapper {
    public static EquipmentSlotGroup mapGroup(String rawSlot) {
        if (rawSlot == null) return null;
        String slot = normalize(rawSlot);

        return switch (slot) {
            case "head" -> EquipmentSlotGroup.HEAD;
            case "chest" -> EquipmentSlotGroup.CHEST;
            case "legs" -> EquipmentSlotGroup.LEGS;
            case "feet" -> EquipmentSlotGroup.FEET;
            // "hand" means the main hand only; "hands" on the line below covers both hands.
            case "hand", "mainhand" -> EquipmentSlotGroup.MAINHAND;
            case "offhand" -> EquipmentSlotGroup.OFFHAND;
            case "hands" -> EquipmentSlotGroup.HAND;
            case "armor" -> EquipmentSlotGroup.ARMOR;
            case "any" -> EquipmentSlotGroup.ANY;
            // Unknown names return null, and the caller decides whether to warn or skip.
            default -> null;
        };
    }

    /** Returns whether the slot refers to the whole player inventory instead of an equipment slot. */
    public static boolean isInventorySlot(String rawSlot) {
        return "inventory".equals(normalize(rawSlot));
    }

    public static String normalize(String rawSlot) {
        // A null input becomes the empty string, which matches no case in mapGroup and is not
        // "inventory".
        return rawSlot == null ? "" : rawSlot.trim().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
    }
}

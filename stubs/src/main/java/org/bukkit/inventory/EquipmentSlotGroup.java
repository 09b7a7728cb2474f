// Stand-in for the Paper API: a named group of equipment slots (as used by attribute modifiers).
package org.bukkit.inventory;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class EquipmentSlotGroup implements Predicate<EquipmentSlot> {
    private static final Map<String, EquipmentSlotGroup> BY_NAME = new HashMap<>();

    public static final EquipmentSlotGroup ANY = get("any", EquipmentSlot.HAND, EnumSet.allOf(EquipmentSlot.class));
    public static final EquipmentSlotGroup MAINHAND = get("mainhand", EquipmentSlot.HAND, EnumSet.of(EquipmentSlot.HAND));
    public static final EquipmentSlotGroup OFFHAND = get("offhand", EquipmentSlot.OFF_HAND, EnumSet.of(EquipmentSlot.OFF_HAND));
    public static final EquipmentSlotGroup HAND = get("hand", EquipmentSlot.HAND,
            EnumSet.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND));
    public static final EquipmentSlotGroup FEET = get("feet", EquipmentSlot.FEET, EnumSet.of(EquipmentSlot.FEET));
    public static final EquipmentSlotGroup LEGS = get("legs", EquipmentSlot.LEGS, EnumSet.of(EquipmentSlot.LEGS));
    public static final EquipmentSlotGroup CHEST = get("chest", EquipmentSlot.CHEST, EnumSet.of(EquipmentSlot.CHEST));
    public static final EquipmentSlotGroup HEAD = get("head", EquipmentSlot.HEAD, EnumSet.of(EquipmentSlot.HEAD));
    public static final EquipmentSlotGroup ARMOR = get("armor", EquipmentSlot.CHEST, EnumSet.of(EquipmentSlot.FEET,
            EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.BODY));
    public static final EquipmentSlotGroup BODY = get("body", EquipmentSlot.BODY, EnumSet.of(EquipmentSlot.BODY));

    private final String name;
    private final EquipmentSlot example;
    private final Set<EquipmentSlot> slots;

    private EquipmentSlotGroup(String name, EquipmentSlot example, Set<EquipmentSlot> slots) {
        this.name = name;
        this.example = example;
        this.slots = slots;
    }

    private static EquipmentSlotGroup get(String name, EquipmentSlot example, Set<EquipmentSlot> slots) {
        EquipmentSlotGroup group = new EquipmentSlotGroup(name, example, slots);
        BY_NAME.put(name, group);
        return group;
    }

    /** The group with this name ("mainhand", "armor", ...), case-insensitive; null when unknown. */
    public static EquipmentSlotGroup getByName(String name) {
        // A null name gives null in this stub, whereas Bukkit rejects it with an exception.
        return name == null ? null : BY_NAME.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean test(EquipmentSlot slot) {
        return slots.contains(slot);
    }

    /** A slot that belongs to this group. */
    public EquipmentSlot getExample() {
        return example;
    }

    @Override
    public String toString() {
        return name;
    }
}

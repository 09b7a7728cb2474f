/*
 * Holds one potion effect's type, amplifier and display flags together with the equipment slot
 * groups it is tied to and an inventory-slot flag; appliesToEquipmentSlot tests a concrete slot
 * against those groups.
 */
package ft.keraune.funtalismans.api;

import java.util.List;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.potion.PotionEffectType;

public class TalismanEffect {
    private final PotionEffectType type;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;
    private final List<EquipmentSlotGroup> slots;
    private final boolean inventorySlot;

    public TalismanEffect(PotionEffectType type, int amplifier, boolean ambient, boolean particles, boolean icon, List<EquipmentSlotGroup> slots) {
        this(type, amplifier, ambient, particles, icon, slots, false);
    }

    public TalismanEffect(PotionEffectType type, int amplifier, boolean ambient, boolean particles, boolean icon, List<EquipmentSlotGroup> slots, boolean inventorySlot) {
        this.type = type;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
        // A null slot list becomes empty, so the effect then matches no equipment slot; a list
        // containing null elements makes List.copyOf throw NullPointerException.
        this.slots = List.copyOf(slots == null ? List.of() : slots);
        this.inventorySlot = inventorySlot;
    }

    public PotionEffectType getType() { return type; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }
    public List<EquipmentSlotGroup> getSlots() { return slots; }
    public boolean isInventorySlot() { return inventorySlot; }

    /**
     * Returns true as soon as any stored group contains the slot. For example, a list holding
     * EquipmentSlotGroup.ANY matches every slot, while a null slot or an empty list gives false.
     */
    public boolean appliesToEquipmentSlot(EquipmentSlot currentSlot) {
        if (currentSlot == null) {
            return false;
        }
        for (EquipmentSlotGroup group : slots) {
            if (group != null && group.test(currentSlot)) {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for PacketEvents: one slot/item pair of an entity-equipment packet.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.protocol.item.ItemStack;

public final class Equipment {
    private final EquipmentSlot slot;
    private final ItemStack item;

    public Equipment(EquipmentSlot slot, ItemStack item) {
        this.slot = slot;
        this.item = item;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public String toString() {
        return slot + "=" + item;
    }
}

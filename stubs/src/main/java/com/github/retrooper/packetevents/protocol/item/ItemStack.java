// Stand-in for PacketEvents: an item as sent to clients (type key, amount, and the Bukkit item it was made from).
package com.github.retrooper.packetevents.protocol.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0, null);

    private final String type;
    private final int amount;
    private final org.bukkit.inventory.ItemStack bukkit;

    public ItemStack(String type, int amount, org.bukkit.inventory.ItemStack bukkit) {
        this.type = type;
        this.amount = amount;
        this.bukkit = bukkit == null ? null : bukkit.clone();
    }

    /** The item type key, e.g. minecraft:totem_of_undying. */
    public String getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return amount <= 0 || bukkit == null;
    }

    /** A copy of the Bukkit item (name, meta, components) this packet item shows; null when empty. */
    public org.bukkit.inventory.ItemStack getBukkitCopy() {
        return bukkit == null ? null : bukkit.clone();
    }

    @Override
    public String toString() {
        return isEmpty() ? "ItemStack{EMPTY}" : "ItemStack{" + type + " x" + amount + " " + bukkit + "}";
    }
}

// Stand-in for the Paper API: an open window, a top inventory above the player's own. Raw slots count from the
// top inventory's first slot through the player's slots.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    int countSlots();

    /** The inventory owning the raw slot; null for -999/-1 (outside the window). */
    Inventory getInventory(int rawSlot);

    /** The index, inside its inventory, of a raw slot. */
    int convertSlot(int rawSlot);

    ItemStack getItem(int rawSlot);

    void setItem(int rawSlot, ItemStack item);
}

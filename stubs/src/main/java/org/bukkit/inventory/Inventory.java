// Stand-in for the Paper API: a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();

    /** The live stack in the slot, null when empty. */
    ItemStack getItem(int index);

    /** Stores a copy of the stack (null or AIR empties the slot). */
    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    /** The slots items are added to (for a player: the 36 main slots). */
    ItemStack[] getStorageContents();

    /** Fills similar stacks first, then empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    InventoryType getType();

    InventoryHolder getHolder();
}

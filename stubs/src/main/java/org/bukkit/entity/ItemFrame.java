// Stand-in for the Paper API: an item frame showing one item.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    /** A copy of the framed item (AIR when empty). */
    ItemStack getItem();

    void setItem(ItemStack item);
}

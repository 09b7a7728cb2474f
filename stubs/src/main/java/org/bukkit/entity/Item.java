// Stand-in for the Paper API: a dropped item entity.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    /** A copy of the dropped stack. */
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}

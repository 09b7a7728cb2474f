// Stand-in for the Paper API: a block state holding an inventory (chest, barrel, shulker box...).
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Container extends BlockState, InventoryHolder {
}

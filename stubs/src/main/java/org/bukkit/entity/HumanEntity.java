// Stand-in for the Paper API: a player-like entity with inventories and an open view.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    /** The live stack on the cursor (AIR when empty). */
    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    /** The open view; the player's own inventory (type CRAFTING) when nothing else is open. */
    InventoryView getOpenInventory();

    /** Opens the inventory above the player's own (InventoryOpenEvent); null when cancelled. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    GameMode getGameMode();

    /** Fires PlayerGameModeChangeEvent; a cancelled change keeps the old mode. */
    void setGameMode(GameMode mode);
}

// Stand-in for the Paper API: a player dying; the server drops getDrops() and keeps getItemsToKeep() (or everything with keep-inventory).
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Bukkit's PlayerDeathEvent extends EntityDeathEvent; this stub extends EntityEvent directly.
 */
public class PlayerDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;
    private final List<ItemStack> itemsToKeep = new ArrayList<>();
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops) {
        super(player);
        this.drops = new ArrayList<>(drops);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public List<ItemStack> getDrops() {
        return drops;
    }

    public List<ItemStack> getItemsToKeep() {
        return itemsToKeep;
    }

    public boolean getKeepInventory() {
        return keepInventory;
    }

    public void setKeepInventory(boolean keepInventory) {
        this.keepInventory = keepInventory;
    }
}

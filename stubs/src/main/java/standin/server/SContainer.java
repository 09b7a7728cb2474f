// Stand-in server runtime: a placed container block; a lootable one is filled from its loot when first opened.
package standin.server;

import com.destroystokyo.paper.loottable.LootableInventory;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public final class SContainer implements Container, LootableInventory {
    private final Location location;
    private final SInventory inventory;
    private List<ItemStack> loot;
    private boolean filled;

    SContainer(Location location, InventoryType type, List<ItemStack> loot) {
        this.location = location;
        this.inventory = new SInventory(type, type.getDefaultSize(), this);
        this.loot = loot == null ? null : List.copyOf(loot);
    }

    public Location getLocation() {
        return location.clone();
    }

    @Override
    public SInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean hasLootTable() {
        return loot != null;
    }

    @Override
    public boolean hasBeenFilled() {
        return filled;
    }

    /** Rolls the loot into the inventory once (done by SPlayer.openContainer before the view opens). */
    void unpackLoot() {
        if (loot == null) return;
        for (ItemStack item : loot) inventory.addItem(item);
        loot = null;
        filled = true;
    }
}

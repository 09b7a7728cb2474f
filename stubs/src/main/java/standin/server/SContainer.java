// Stand-in server runtime: a placed container block; a lootable one is filled from its loot when first opened.
package standin.server;

import com.destroystokyo.paper.loottable.LootableInventory;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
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

    /** Takes a dropped item in, as a hopper does (InventoryPickupItemEvent); what does not fit stays on the ground. */
    public boolean pickup(SItem item) {
        InventoryPickupItemEvent event = new InventoryPickupItemEvent(inventory, item);
        ((SWorld) location.getWorld()).server().call(event);
        if (event.isCancelled() || !item.isValid()) return false;
        ItemStack rest = inventory.addTo(item.stack(), 0, inventory.getSize());
        if (rest == null) item.remove();
        else item.setItemStack(rest);
        return true;
    }

    /** Rolls the loot into the inventory once (done by SPlayer.openContainer before the view opens). */
    void unpackLoot() {
        if (loot == null) return;
        for (ItemStack item : loot) inventory.addItem(item);
        loot = null;
        filled = true;
    }
}

// Stand-in server runtime: an item frame.
package standin.server;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;

public final class SItemFrame extends SEntity implements ItemFrame {
    private ItemStack item;

    SItemFrame(SWorld world, Location location) {
        super(world, location, UUID.randomUUID());
    }

    @Override
    public ItemStack getItem() {
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    /** A frame shows a single item. */
    @Override
    public void setItem(ItemStack item) {
        this.item = SInventory.copy(item);
        if (this.item != null) this.item.setAmount(1);
    }

    /** A hit by an entity (EntityDamageByEntityEvent); unless cancelled, the framed item drops out. */
    public boolean hit(Entity damager) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, this, DamageCause.ENTITY_ATTACK, 1);
        server.call(event);
        if (event.isCancelled()) return false;
        if (item != null) world.spawnItem(new SItem(world, getLocation(), item));
        item = null;
        return true;
    }
}

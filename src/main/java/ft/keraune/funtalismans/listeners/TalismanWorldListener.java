/*
 * Keeps talismans marked keep-on-death with a dying player, and keeps dropped item entities'
 * visuals in step with what happens to them in the world. Spawns and player drops refresh an
 * entity's visuals at once, and despawns clear them. Merges and item damage instead schedule a
 * reconcile on the next tick, keyed by the entity's UUID. Every world handler runs at MONITOR and
 * ignores cancelled events, so it reacts only to the final outcome and never changes the event.
 */
package ft.keraune.funtalismans.listeners;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Covers death and the world paths that can create, merge, damage or despawn dropped items.
 */
public final class TalismanWorldListener implements Listener {

    private final FunTalismans plugin;

    public TalismanWorldListener(FunTalismans plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // An explicit iterator lets matching stacks be removed from the drop list while it is
        // scanned. Each match is then added to the kept items, so the stack moves rather than
        // being duplicated. Stacks that are not talismans, or whose talisman lacks the keep flag,
        // stay in the drops.
        var it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemStack drop = it.next();
            Talisman talisman = plugin.getTalismanManager().getFromItem(drop);
            if (talisman != null && talisman.isKeepItemOnDeath()) {
                it.remove();
                event.getItemsToKeep().add(drop);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSpawn(ItemSpawnEvent e) {
        plugin.getTalismanManager().refreshDroppedItemEntityNow(e.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDrop(PlayerDropItemEvent e) {
        plugin.getTalismanManager().refreshDroppedItemEntityNow(e.getItemDrop());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDespawn(ItemDespawnEvent e) {
        plugin.getTalismanManager().clearDropVisuals(e.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemMerge(ItemMergeEvent e) {
        // Both entities are affected by a merge, so reconcile each on the next tick
        scheduleVisualReconcile(e.getEntity());
        scheduleVisualReconcile(e.getTarget());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemDamage(EntityDamageEvent e) {
        // Damage events fire for every entity type, but only item entities carry drop visuals.
        if (!(e.getEntity() instanceof Item item)) {
            return;
        }
        // Reconcile the damaged item's visuals on the next tick
        scheduleVisualReconcile(item);
    }

    private void scheduleVisualReconcile(Item item) {
        if (item == null) {
            return;
        }
        // Only the UUID goes into the task, so the deferred reconcile does not hold the Item
        // object across the tick; the task runs on the main thread one tick later.
        UUID entityId = item.getUniqueId();
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getTalismanManager().reconcileDroppedItemVisuals(entityId));
    }
}

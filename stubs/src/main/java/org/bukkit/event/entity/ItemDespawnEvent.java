// Stand-in for the Paper API: a dropped item entity about to despawn.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class ItemDespawnEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public ItemDespawnEvent(Item item) {
        super(item);
    }

    @Override
    public Item getEntity() {
        return (Item) entity;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}

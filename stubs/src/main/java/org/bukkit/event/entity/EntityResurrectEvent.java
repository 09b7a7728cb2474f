// Stand-in for the Paper API: a living entity about to die; not cancelled means a death-protection item in the given hand saves it.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    private final EquipmentSlot hand;
    private boolean cancelled;

    /** hand is null when no death-protection item is held; the event then starts cancelled. */
    public EntityResurrectEvent(LivingEntity entity, EquipmentSlot hand) {
        super(entity);
        this.hand = hand;
        this.cancelled = hand == null;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public EquipmentSlot getHand() {
        return hand;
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

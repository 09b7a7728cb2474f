// Stand-in server runtime: a dropped item entity; ages each tick and despawns at 6000 ticks (ItemDespawnEvent).
package standin.server;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.inventory.ItemStack;

public final class SItem extends SEntity implements Item {
    public static final int DESPAWN_AGE = 6000;
    private ItemStack stack;
    private int age;
    private double health = 5;

    SItem(SWorld world, Location location, ItemStack stack) {
        super(world, location, UUID.randomUUID());
        this.stack = stack.clone();
    }

    @Override
    public ItemStack getItemStack() {
        return stack.clone();
    }

    @Override
    public void setItemStack(ItemStack stack) {
        this.stack = stack.clone();
    }

    /** The live stack, for the runtime. */
    ItemStack stack() {
        return stack;
    }

    public int age() {
        return age;
    }

    @Override
    void tick() {
        super.tick();
        if (++age >= DESPAWN_AGE) despawn();
    }

    /** Fires ItemDespawnEvent and removes the item; a cancelled despawn restarts its age. */
    public boolean despawn() {
        ItemDespawnEvent event = new ItemDespawnEvent(this);
        server.call(event);
        if (event.isCancelled()) {
            age = 0;
            return false;
        }
        remove();
        return true;
    }

    /** Merges this item into the target (ItemMergeEvent) when the stacks are similar and fit in one. */
    public boolean mergeInto(SItem target) {
        if (!isValid() || !target.isValid() || !stack.isSimilar(target.stack)
                || stack.getAmount() + target.stack.getAmount() > stack.getMaxStackSize()) {
            return false;
        }
        ItemMergeEvent event = new ItemMergeEvent(this, target);
        server.call(event);
        if (event.isCancelled()) return false;
        target.stack.setAmount(target.stack.getAmount() + stack.getAmount());
        target.age = Math.min(age, target.age);
        remove();
        return true;
    }

    /** EntityDamageEvent on the item; it is destroyed once its 5 health points are gone. */
    public boolean damage(double amount, DamageCause cause) {
        EntityDamageEvent event = new EntityDamageEvent(this, cause, amount);
        server.call(event);
        if (event.isCancelled()) return false;
        health -= event.getDamage();
        if (health <= 0) remove();
        return true;
    }
}

// Stand-in server runtime: an online player and the actions tests perform as that player (each fires its event first).
package standin.server;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.potion.PotionType;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;
import io.github.retrooper.packetevents.util.SpigotConversionUtil;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.DeathProtection;
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;

/**
 * Stands in for a Bukkit player: messages and played sounds are kept in lists for tests to read
 * instead of reaching a client, while equipment and effect changes go out as PacketEvents packets
 * to the player's user.
 */
public final class SPlayer extends SLiving implements Player {
    private final String name;
    private volatile boolean online;
    private boolean op;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private GameMode gameMode = GameMode.SURVIVAL;
    private final SPlayerInventory inventory = new SPlayerInventory(this);
    private final SInventory enderChest = new SInventory(InventoryType.ENDER_CHEST, 27, this);
    private final SView ownView = new SView(this, new SInventory(InventoryType.CRAFTING, 5, this));
    private SView view = ownView;
    private ItemStack cursor;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<PlayedSound> sounds = Collections.synchronizedList(new ArrayList<>());

    /** A sound played to this player. */
    public record PlayedSound(Location location, Sound sound, float volume, float pitch) {
    }

    SPlayer(StandInServer server, String name, Location spawn) {
        super((SWorld) spawn.getWorld(), spawn,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    void connect(int id) {
        entityId = id;
        online = true;
        world.add(this);
    }

    void disconnect() {
        online = false;
        world.removeEntity(this);
        PacketEvents.getAPI().getPlayerManager().removeUser(this);
    }

    /** This player's PacketEvents connection (delivered packets: user().getDeliveredPackets()). */
    public User user() {
        return PacketEvents.getAPI().getPlayerManager().getUser(this);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Grants (true) or takes (false) a permission explicitly, overriding the plugin.yml default. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    public void unsetPermission(String permission) {
        permissions.remove(permission.toLowerCase(Locale.ROOT));
    }

    /** Messages this player received, as sent (colour codes kept). */
    public List<String> messages() {
        return List.copyOf(messages);
    }

    public List<PlayedSound> sounds() {
        return List.copyOf(sounds);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[to " + name + "] " + StandInServer.stripColors(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.plugins().permission(permission, op, permissions);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(new PlayedSound(location.clone(), sound, volume, pitch));
    }

    @Override
    public void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item) {
        com.github.retrooper.packetevents.protocol.player.EquipmentSlot packetSlot = switch (slot) {
            case HAND -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.MAIN_HAND;
            case OFF_HAND -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.OFF_HAND;
            case FEET -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.BOOTS;
            case LEGS -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.LEGGINGS;
            case CHEST -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.CHEST_PLATE;
            case HEAD -> com.github.retrooper.packetevents.protocol.player.EquipmentSlot.HELMET;
            default -> throw new IllegalArgumentException("No equipment packet slot for " + slot);
        };
        user().sendPacket(new WrapperPlayServerEntityEquipment(entity.getEntityId(),
                List.of(new Equipment(packetSlot, SpigotConversionUtil.fromBukkitItemStack(item)))));
    }

    /** An added or changed effect is sent to the client as an ENTITY_EFFECT packet. */
    @Override
    void effectShown(Fx fx) {
        PotionType type = PotionTypes.getByName(fx.type.getKey().toString());
        if (!online || type == null) return;
        byte flags = (byte) ((fx.ambient ? 1 : 0) | (fx.particles ? 2 : 0) | (fx.icon ? 4 : 0));
        user().sendPacket(new WrapperPlayServerEntityEffect(entityId, type, fx.amplifier, fx.duration, flags));
    }

    @Override
    public SPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public SPlayerInventory getEquipment() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = SInventory.copy(item);
    }

    @Override
    public SView getOpenInventory() {
        return view;
    }

    @Override
    public SView openInventory(Inventory top) {
        closeInventory();
        SView next = new SView(this, (SInventory) top);
        InventoryOpenEvent event = new InventoryOpenEvent(this, next);
        server.call(event);
        if (event.isCancelled()) return null;
        view = next;
        return next;
    }

    /** Closes an open container (InventoryCloseEvent); the cursor goes back into the inventory. */
    @Override
    public void closeInventory() {
        if (view == ownView) return;
        server.call(new InventoryCloseEvent(this, view));
        view = ownView;
        ItemStack carried = cursor;
        cursor = null;
        ItemStack rest = inventory.addTo(carried, 0, 36);
        if (rest != null) dropStack(rest, false);
    }

    /** Rolls a lootable container's loot into it if still pending, then opens it. */
    public SView openContainer(SContainer container) {
        container.unpackLoot();
        return openInventory(container.getInventory());
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        if (mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.call(event);
        if (!event.isCancelled()) gameMode = mode;
    }

    @Override
    public boolean isValid() {
        return online && super.isValid();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove player " + name);
    }

    /** Teleports (other worlds too: PlayerChangedWorldEvent after the move). */
    @Override
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent is fired here, unlike Bukkit, where teleport fires one with cause
        // PLUGIN and a cancelled event makes the teleport fail.
        if (!online || isDead() || to.getWorld() == null) return false;
        SWorld from = place(to);
        if (from != world) server.call(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    /** Walks to a location in the same world (PlayerMoveEvent); false when cancelled. */
    public boolean move(Location to) {
        if (to.getWorld() != world) throw new IllegalArgumentException("move stays in the world; use teleport");
        PlayerMoveEvent event = new PlayerMoveEvent(this, getLocation(), to.clone());
        server.call(event);
        if (event.isCancelled()) return false;
        place(event.getTo());
        return true;
    }

    public boolean damage(double amount) {
        return damage(amount, DamageCause.CUSTOM);
    }

    /**
     * EntityDamageEvent, then the health drops; at zero a death-protection item in a hand (main hand first) may
     * resurrect the player (EntityResurrectEvent), else the player dies (PlayerDeathEvent).
     */
    public boolean damage(double amount, DamageCause cause) {
        if (!online || isDead()) return false;
        if ((gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) && cause != DamageCause.VOID) return false;
        EntityDamageEvent event = new EntityDamageEvent(this, cause, amount);
        server.call(event);
        if (event.isCancelled()) return false;
        health = Math.max(0, health - event.getDamage());
        if (health == 0 && !resurrect()) die();
        return true;
    }

    /**
     * Uses one death-protection item: health 1, then its death effects in order (clear all / apply effects, cause
     * TOTEM; a plain totem clears and gives the vanilla three), then ENTITY_STATUS 35 to the player.
     */
    private boolean resurrect() {
        EquipmentSlot hand = null;
        DeathProtection protection = null;
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HAND, EquipmentSlot.OFF_HAND}) {
            ItemStack item = inventory.getItem(slot);
            protection = item.isEmpty() ? null : item.getData(DataComponentTypes.DEATH_PROTECTION);
            if (protection != null) {
                hand = slot;
                break;
            }
        }
        EntityResurrectEvent event = new EntityResurrectEvent(this, hand);
        server.call(event);
        if (event.isCancelled()) return false;
        if (hand != null) {
            ItemStack used = inventory.getItem(hand);
            used.setAmount(used.getAmount() - 1);
        }
        health = 1;
        if (protection != null) {
            for (ConsumeEffect effect : protection.deathEffects()) {
                if (effect instanceof ConsumeEffect.ClearAllStatusEffects) {
                    clearEffects(Cause.TOTEM);
                } else if (effect instanceof ConsumeEffect.ApplyStatusEffects apply
                        && ThreadLocalRandom.current().nextFloat() < apply.probability()) {
                    for (PotionEffect potion : apply.effects()) addEffect(potion, Cause.TOTEM);
                }
            }
        }
        user().sendPacket(new WrapperPlayServerEntityStatus(entityId, 35));
        return true;
    }

    @Override
    void healthDepleted() {
        if (online) die();
    }

    /** Death: PlayerDeathEvent; items not kept leave the inventory, the drops spawn here, effects clear (DEATH). */
    private void die() {
        health = 0;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) drops.add(item.clone());
        }
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops);
        server.call(event);
        if (!event.getKeepInventory()) {
            List<ItemStack> keep = new ArrayList<>(event.getItemsToKeep());
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                if (item != null && !keep.remove(item)) inventory.setItem(i, null);
            }
        }
        for (ItemStack drop : event.getDrops()) {
            if (!SInventory.empty(drop)) world.spawnItem(new SItem(world, getLocation(), drop));
        }
        clearEffects(Cause.DEATH);
    }

    /** Respawns a dead player at the default world's spawn with full health (PlayerRespawnEvent). */
    public void respawn() {
        if (!online || !isDead()) throw new IllegalStateException(name + " is not dead");
        health = MAX_HEALTH;
        server.call(new PlayerRespawnEvent(this));
        SWorld from = place(server.world().getSpawnLocation());
        if (from != world) server.call(new PlayerChangedWorldEvent(this, from));
    }

    /** Drops one item (or the whole stack) from the main hand: PlayerDropItemEvent, then ItemSpawnEvent. */
    public SItem drop(boolean wholeStack) {
        ItemStack held = inventory.getItem(inventory.held);
        if (held == null) return null;
        return dropStack(take(held, wholeStack ? held.getAmount() : 1), true);
    }

    private SItem dropStack(ItemStack stack, boolean fromHand) {
        SItem item = new SItem(world, getLocation(), stack);
        PlayerDropItemEvent event = new PlayerDropItemEvent(this, item);
        server.call(event);
        if (event.isCancelled()) {
            if (fromHand && inventory.getItem(inventory.held) == null) inventory.setItem(inventory.held, item.stack());
            else inventory.addItem(item.stack());
            return null;
        }
        return world.spawnItem(item) ? item : null;
    }

    /** Picks the item entity up (EntityPickupItemEvent); what does not fit stays on the ground. */
    public boolean pickup(SItem item) {
        if (!online || isDead() || !item.isValid()) return false;
        EntityPickupItemEvent event = new EntityPickupItemEvent(this, item);
        server.call(event);
        if (event.isCancelled()) return false;
        ItemStack rest = inventory.addTo(item.stack(), 0, 36);
        if (rest == null) item.remove();
        else item.setItemStack(rest);
        return true;
    }

    /** PlayerSwapHandItemsEvent, then the hands hold the event's items. */
    public boolean swapHands() {
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this,
                inventory.getItemInOffHand().clone(), inventory.getItemInMainHand().clone());
        server.call(event);
        if (event.isCancelled()) return false;
        inventory.setItemInMainHand(event.getMainHandItem());
        inventory.setItemInOffHand(event.getOffHandItem());
        return true;
    }

    /** Selects a hotbar slot 0-8 (PlayerItemHeldEvent). */
    public boolean selectSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(this, inventory.held, slot);
        server.call(event);
        if (event.isCancelled()) return false;
        inventory.held = slot;
        return true;
    }

    public boolean click(int rawSlot, InventoryAction action) {
        return click(rawSlot, action, -1);
    }

    /**
     * A click in the open view (InventoryClickEvent; shift-click = MOVE_TO_OTHER_INVENTORY, hotbarButton for
     * HOTBAR_SWAP), then the action is applied to the current item and cursor the event was left with.
     */
    public boolean click(int rawSlot, InventoryAction action, int hotbarButton) {
        SView v = view;
        InventoryClickEvent event = new InventoryClickEvent(this, v, rawSlot, action,
                action == InventoryAction.MOVE_TO_OTHER_INVENTORY, hotbarButton, SInventory.copy(v.getItem(rawSlot)),
                SInventory.copy(cursor));
        server.call(event);
        if (event.isCancelled()) return false;
        ItemStack current = SInventory.copy(event.getCurrentItem());
        ItemStack carried = SInventory.copy(event.getCursor());
        switch (action) {
            case PICKUP_ALL, PICKUP_SOME, PICKUP_HALF, PICKUP_ONE -> {
                if (current != null) {
                    int amount = current.getAmount();
                    carried = take(current, action == InventoryAction.PICKUP_ONE ? 1 : action == InventoryAction.PICKUP_HALF ? (amount + 1) / 2 : amount);
                }
            }
            case PLACE_ALL, PLACE_SOME, PLACE_ONE -> {
                if (carried != null) {
                    int room = current == null ? carried.getMaxStackSize()
                            : current.isSimilar(carried) ? carried.getMaxStackSize() - current.getAmount() : 0;
                    int amount = Math.min(room, action == InventoryAction.PLACE_ONE ? 1 : carried.getAmount());
                    if (amount > 0) {
                        ItemStack moved = take(carried, amount);
                        if (current == null) current = moved;
                        else current.setAmount(current.getAmount() + amount);
                    }
                }
            }
            case SWAP_WITH_CURSOR -> {
                ItemStack swap = current;
                current = carried;
                carried = swap;
            }
            case MOVE_TO_OTHER_INVENTORY -> current = moveToOther(v, rawSlot, current);
            case HOTBAR_SWAP -> {
                ItemStack hotbar = SInventory.copy(inventory.getItem(hotbarButton));
                inventory.setItem(hotbarButton, current);
                current = hotbar;
            }
            case DROP_ALL_SLOT, DROP_ONE_SLOT -> {
                if (current != null) dropStack(take(current, action == InventoryAction.DROP_ONE_SLOT ? 1 : current.getAmount()), false);
            }
            case DROP_ALL_CURSOR, DROP_ONE_CURSOR -> {
                if (carried != null) dropStack(take(carried, action == InventoryAction.DROP_ONE_CURSOR ? 1 : carried.getAmount()), false);
            }
            case COLLECT_TO_CURSOR -> collect(v, rawSlot, carried);
            default -> {
            }
        }
        if (rawSlot >= 0) v.setItem(rawSlot, current);
        cursor = SInventory.copy(carried);
        return true;
    }

    /** Splits n items off the stack (which may be left empty). */
    private static ItemStack take(ItemStack from, int n) {
        ItemStack part = from.clone();
        part.setAmount(n);
        from.setAmount(from.getAmount() - n);
        return part;
    }

    private ItemStack moveToOther(SView v, int rawSlot, ItemStack item) {
        SInventory top = v.getTopInventory();
        if (rawSlot < top.getSize()) return inventory.addTo(item, 0, 36);
        if (v.getType() != InventoryType.CRAFTING) return top.addTo(item, 0, top.getSize());
        boolean hotbar = v.convertSlot(rawSlot) < 9;
        return inventory.addTo(item, hotbar ? 9 : 0, hotbar ? 36 : 9);
    }

    private void collect(SView v, int rawSlot, ItemStack carried) {
        if (carried == null) return;
        for (SInventory source : List.of(v.getTopInventory(), inventory)) {
            for (int i = 0; i < source.storageSize(); i++) {
                ItemStack item = source.getItem(i);
                boolean clicked = rawSlot >= 0 && v.getInventory(rawSlot) == source && v.convertSlot(rawSlot) == i;
                if (clicked || item == null || !item.isSimilar(carried)) continue;
                int amount = Math.min(item.getAmount(), carried.getMaxStackSize() - carried.getAmount());
                item.setAmount(item.getAmount() - amount);
                carried.setAmount(carried.getAmount() + amount);
            }
        }
    }

    /** Spreads the cursor stack evenly over the raw slots (InventoryDragEvent). */
    public boolean drag(Set<Integer> rawSlots) {
        if (cursor == null || rawSlots.isEmpty()) return false;
        InventoryDragEvent event = new InventoryDragEvent(this, view, rawSlots);
        server.call(event);
        if (event.isCancelled()) return false;
        int each = Math.max(1, cursor.getAmount() / rawSlots.size());
        for (int raw : rawSlots) {
            ItemStack slot = view.getItem(raw);
            int room = slot == null ? cursor.getMaxStackSize()
                    : slot.isSimilar(cursor) ? cursor.getMaxStackSize() - slot.getAmount() : 0;
            int amount = Math.min(Math.min(each, room), cursor.getAmount());
            if (amount <= 0) continue;
            ItemStack moved = take(cursor, amount);
            if (slot == null) view.setItem(raw, moved);
            else slot.setAmount(slot.getAmount() + amount);
        }
        cursor = SInventory.copy(cursor);
        return true;
    }

    /** Drinks milk (the held milk bucket, else a fresh one): PlayerItemConsumeEvent, then all effects clear (MILK). */
    public boolean drinkMilk() {
        ItemStack hand = inventory.getItemInMainHand();
        boolean held = hand.getType() == Material.MILK_BUCKET;
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(this,
                held ? hand.clone() : new ItemStack(Material.MILK_BUCKET));
        server.call(event);
        if (event.isCancelled()) return false;
        if (held && gameMode != GameMode.CREATIVE) inventory.setItemInMainHand(new ItemStack(Material.BUCKET));
        clearEffects(Cause.MILK);
        return true;
    }

    /** Right-clicks an entity with the main hand (PlayerInteractEntityEvent); an empty frame takes one held item. */
    public boolean interact(Entity target) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(this, target, EquipmentSlot.HAND);
        server.call(event);
        if (event.isCancelled()) return false;
        ItemStack held = inventory.getItem(inventory.held);
        if (target instanceof SItemFrame frame && frame.getItem().isEmpty() && held != null) {
            frame.setItem(held);
            if (gameMode != GameMode.CREATIVE) held.setAmount(held.getAmount() - 1);
        }
        return true;
    }

    /** Right-clicks the air with the item in a hand (PlayerInteractEvent). */
    public boolean useItem(EquipmentSlot hand) {
        PlayerInteractEvent event = new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, inventory.getItem(hand), hand);
        server.call(event);
        return !event.isCancelled();
    }

    @Override
    public String toString() {
        return "SPlayer{" + name + "}";
    }
}

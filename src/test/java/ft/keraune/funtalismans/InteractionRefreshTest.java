/*
 * Checks that a talisman item whose stored definition hash does not match is rebuilt from its
 * current definition when a player handles it, and only then. staleTalisman gives the item by
 * command, takes a copy out of slot 0 and stamps it with a wrong hash and name. The tests place
 * that copy in inventory slots, frames, ground entities, chests, the cursor, bundles and an
 * offline player's inventory and ender chest, then drive the matching player action. Rebuilt items
 * must show the definition's name and hash while keeping damage and data written by other plugins.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.server.SContainer;
import standin.server.SItem;
import standin.server.SItemFrame;
import standin.server.SPlayer;

/** J8: a stale talisman item is rebuilt when a player touches it. */
class InteractionRefreshTest extends ServerTest {
    /**
     * A key in another plugin's namespace, used to prove that foreign persistent data survives a
     * rebuild.
     */
    private static final NamespacedKey FOREIGN = new NamespacedKey("otherplugin", "owner");
    private static final String OLD = "Old name";

    private static String name(ItemStack item) {
        return LegacyComponentSerializer.legacySection().serialize(item.getItemMeta().displayName());
    }

    /** Gives the talisman and returns a copy as an older definition left it: other hash and name. */
    private ItemStack staleTalisman(SPlayer player, String id) {
        server.dispatch(server.getConsoleSender(), "ft give " + player.getName() + " " + id);
        // Cloned before the slot is cleared, so the returned copy no longer belongs to the
        // inventory.
        ItemStack item = player.getInventory().getItem(0).clone();
        player.getInventory().setItem(0, null);
        ItemMeta meta = item.getItemMeta();
        // The hash "old" is what marks the item stale; the changed name makes a rebuild visible in
        // the assertions.
        meta.getPersistentDataContainer().set(plugin.getTalismanManager().getDefinitionHashKey(), PersistentDataType.STRING, "old");
        meta.displayName(Component.text(OLD));
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void heldItemChangeRebuildsThoseSlotsKeepingDamageAndForeignData() {
        boot();
        SPlayer steve = op("Steve");
        // Ticks first, so the ticks that follow only see the stale items placed below.
        server.tick(25);
        ItemStack sword = staleTalisman(steve, "tal-yarosti");
        Damageable meta = (Damageable) sword.getItemMeta();
        meta.setDamage(100);
        meta.getPersistentDataContainer().set(FOREIGN, PersistentDataType.STRING, "Alex");
        sword.setItemMeta(meta);
        // The same stale stack goes into hot-bar slot 0 and storage slot 20, which tells
        // rebuilding only the touched slots apart from rebuilding the whole inventory.
        steve.getInventory().setItem(0, sword);
        steve.getInventory().setItem(20, sword);
        server.tick(5);
        assertEquals(OLD, name(steve.getInventory().getItem(0)), "nothing refreshes an untouched item");

        // Changing the selection from slot 0 to slot 1 touches both the slot left and the slot
        // taken; slot 0 holds the talisman.
        steve.selectSlot(1);
        server.tick(2);
        ItemStack rebuilt = steve.getInventory().getItem(0);
        assertEquals("\u00a7cBlade of Fury", name(rebuilt));
        Damageable rebuiltMeta = (Damageable) rebuilt.getItemMeta();
        // Damage 100 and the foreign key set above must carry over; only the name and the hash
        // come from the definition.
        assertEquals(100, rebuiltMeta.getDamage());
        assertEquals("Alex", rebuiltMeta.getPersistentDataContainer().get(FOREIGN, PersistentDataType.STRING));
        assertEquals(plugin.getTalismanManager().getDefinitionHash("tal-yarosti"), rebuiltMeta.getPersistentDataContainer()
                .get(plugin.getTalismanManager().getDefinitionHashKey(), PersistentDataType.STRING));
        assertEquals(OLD, name(steve.getInventory().getItem(20)), "only the slots left and taken are rebuilt");

        steve.swapHands();
        server.tick(2);
        assertEquals("\u00a7cBlade of Fury", name(steve.getInventory().getItem(20)), "a hand swap rebuilds the whole inventory");
    }

    @Test
    void framesPickupsContainersCursorsAndBundlesAreRebuiltWhenTouched() {
        boot();
        SPlayer steve = op("Steve");
        server.tick(25);
        ItemStack stale = staleTalisman(steve, "tal-mraka");
        Location here = steve.getLocation();

        // Each holder is touched through its own action: interacting with the frame, picking up
        // the ground item, opening the chest, clicking a slot onto the cursor and using a bundle.
        SItemFrame frame = server.world().spawnItemFrame(here, stale);
        steve.interact(frame);
        assertEquals("\u00a75Talisman of Darkness", name(frame.getItem()));

        SItem ground = server.world().dropItem(here, stale);
        // Puts the stale stack back on the entity after the drop, so the item on the ground is the
        // stale one when it is picked up.
        ground.setItemStack(stale);
        steve.pickup(ground);
        assertEquals("\u00a75Talisman of Darkness", name(steve.getInventory().getItem(0)));

        SContainer chest = server.world().placeContainer(here, InventoryType.CHEST, List.of(stale));
        steve.openContainer(chest);
        server.tick(2);
        assertEquals("\u00a75Talisman of Darkness", name(chest.getInventory().getItem(0)));

        chest.getInventory().setItem(1, stale);
        // PICKUP_ALL on chest slot 1 moves the stale item onto the cursor; the cursor is checked
        // after 10 ticks.
        steve.click(1, InventoryAction.PICKUP_ALL);
        server.tick(10);
        assertEquals("\u00a75Talisman of Darkness", name(steve.getItemOnCursor()));
        steve.closeInventory();

        ItemStack bundle = new ItemStack(Material.BUNDLE);
        BundleMeta bundleMeta = (BundleMeta) bundle.getItemMeta();
        bundleMeta.setItems(List.of(stale));
        bundle.setItemMeta(bundleMeta);
        // The bundle goes into the held slot so that using the main hand uses it; the check reads
        // the first item inside it.
        steve.getInventory().setItem(steve.getInventory().getHeldItemSlot(), bundle);
        steve.useItem(EquipmentSlot.HAND);
        ItemStack inside = ((BundleMeta) steve.getInventory().getItemInMainHand().getItemMeta()).getItems().get(0);
        assertEquals("\u00a75Talisman of Darkness", name(inside));
    }

    @Test
    void dragOverAChestViewRebuildsTheDraggedSlotsOfBothInventories() {
        boot();
        SPlayer steve = op("Steve");
        server.tick(25);
        ItemStack stale = staleTalisman(steve, "tal-mraka");
        // Three items for three drag slots, one in each region of the view.
        stale.setAmount(3);
        steve.openContainer(server.world().placeContainer(steve.getLocation(), InventoryType.CHEST, null));
        steve.setItemOnCursor(stale);
        // In a chest view raw slots 0 to 26 are the chest, 27 to 53 the player's storage and 54 to
        // 62 the hot bar, so 4, 27 and 54 land in chest slot 4, storage slot 9 and hot-bar slot 0.
        steve.drag(Set.of(4, 27, 54));
        server.tick(2);
        assertEquals("\u00a75Talisman of Darkness", name(steve.getOpenInventory().getTopInventory().getItem(4)));
        assertEquals("\u00a75Talisman of Darkness", name(steve.getInventory().getItem(9)), "raw slot 27 is storage slot 9");
        assertEquals("\u00a75Talisman of Darkness", name(steve.getInventory().getItem(0)), "raw slot 54 is hot-bar slot 0");
    }

    @Test
    void joinRebuildsInventoryAndEnderChest() {
        boot();
        SPlayer steve = op("Steve");
        ItemStack stale = staleTalisman(steve, "guardian-vest");
        // The items are placed while Steve is offline, so the join is the only thing that can
        // rebuild them.
        server.quit("Steve");
        // Player inventory slot 38 is the chestplate slot, read back with getChestplate below.
        steve.getInventory().setItem(38, stale);
        steve.getEnderChest().setItem(3, stale);

        server.join("Steve");
        server.tick(25);
        assertEquals("\u00a79Guardian Vest", name(steve.getInventory().getChestplate()));
        assertEquals("\u00a79Guardian Vest", name(steve.getEnderChest().getItem(3)));
    }
}

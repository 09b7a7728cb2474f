/*
 * Checks the /ft update command: it queues a refresh of stale talisman items wherever they are and
 * reports to the sender and the console, and a second update cancels one still running. stale()
 * copies an item with a wrong hash and name. The first test spreads that copy over the player's
 * inventory, ender chest and cursor, an open nearby chest, a far chest, an item frame, an armour
 * stand and a ground item, then ticks until the refresh is done and expects every copy to equal a
 * freshly given item.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.server.SArmorStand;
import standin.server.SContainer;
import standin.server.SItem;
import standin.server.SItemFrame;
import standin.server.SPlayer;
import standin.server.SWorld;

/** J7: /ft update refreshes every existing talisman item. */
class LiveUpdateTest extends ServerTest {

    /** The item as an older definition left it: another definition hash and name. */
    private ItemStack stale(ItemStack item) {
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        meta.getPersistentDataContainer().set(plugin.getTalismanManager().getDefinitionHashKey(), PersistentDataType.STRING, "old");
        meta.displayName(Component.text("Old name"));
        copy.setItemMeta(meta);
        return copy;
    }

    @Test
    void manualUpdateRefreshesItemsEverywhereAndTellsTheSender() {
        boot();
        SPlayer steve = op("Steve");
        SWorld world = server.world();
        server.dispatch(steve, "ft give Steve tal-mraka");
        ItemStack fresh = steve.getInventory().getItem(0).clone();
        ItemStack old = stale(fresh);

        // Steve keeps the near chest open; the far chest, frame, stand and ground item sit 1000
        // blocks away, so the refresh must reach holders nowhere near the player.
        SContainer nearChest = world.placeContainer(new Location(world, 3, 64, 3), InventoryType.CHEST, null);
        steve.openContainer(nearChest);
        server.tick(30);
        Location far = new Location(world, 1000, 64, 1000);
        SContainer farChest = world.placeContainer(far, InventoryType.CHEST, null);
        SItemFrame frame = world.spawnItemFrame(far, old);
        SArmorStand stand = world.spawnArmorStand(far);
        stand.getEquipment().setItem(EquipmentSlot.HEAD, old);
        stand.getEquipment().setItemInMainHand(old);
        // The ground entity is spawned with the fresh stack and then given the stale one.
        SItem ground = world.dropItem(far, fresh);
        ground.setItemStack(old);
        steve.getInventory().setItem(0, old);
        steve.getEnderChest().setItem(4, old);
        steve.setItemOnCursor(old);
        nearChest.getInventory().setItem(2, old);
        farChest.getInventory().setItem(7, old);

        server.dispatch(steve, "ft update");
        // The first message is from the earlier give; the second reports the count of online
        // players whose items will be refreshed.
        assertEquals(List.of("\u00a7aGave 1 x tal-mraka to Steve.", "\u00a77Refreshing talisman items of 1 online players..."),
                steve.messages());
        assertTrue(output().contains("[FunTalismans] Live update (manual) queued for 1 online players."));
        // 100 ticks leave the queued refresh time to finish before any holder is checked.
        server.tick(100);

        List<ItemStack> items = List.of(steve.getInventory().getItem(0), steve.getEnderChest().getItem(4),
                steve.getItemOnCursor(), nearChest.getInventory().getItem(2), farChest.getInventory().getItem(7),
                frame.getItem(), stand.getEquipment().getItem(EquipmentSlot.HEAD), stand.getEquipment().getItemInMainHand(),
                ground.getItemStack());
        for (ItemStack item : items) {
            assertEquals("\u00a75Talisman of Darkness",
                    LegacyComponentSerializer.legacySection().serialize(item.getItemMeta().displayName()));
            // isSimilar ignores only the amount, so each rebuilt stack must match a freshly given
            // one, hash included.
            assertTrue(item.isSimilar(fresh), item.toString());
        }
        // The third message reports 1 player changed and a run time in ms, matched with \d+
        // because it varies.
        assertTrue(steve.messages().get(2).matches("\u00a7aTalisman items refreshed \\(1 players changed, \\d+ ms\\)\\."),
                steve.messages().toString());
    }

    @Test
    void aSecondUpdateCancelsTheFirstAndBothSendersAreTold() {
        boot();
        SPlayer steve = op("Steve");
        server.dispatch(steve, "ft update");
        // The console's update starts while Steve's is still queued, so Steve's run is cancelled
        // with 0 players changed and the console's run finishes.
        server.dispatch(server.console(), "ft update");
        server.tick(20);

        assertTrue(steve.messages().get(1).matches("\u00a7eTalisman item refresh cancelled \\(0 players changed, \\d+ ms\\)\\."),
                steve.messages().toString());
        assertTrue(output().stream().anyMatch(line -> line.matches(
                "\\[FunTalismans] Live update \\(manual\\) cancelled after \\d+ ms: 0 players changed; .*")), output().toString());
        List<String> console = server.console().messages();
        assertTrue(console.get(console.size() - 1).matches("\u00a7aTalisman items refreshed \\(0 players changed, \\d+ ms\\)\\."),
                console.toString());
    }
}

/*
 * Checks that on death talismans with keepItemOnDeath stay with the player while the rest drop:
 * the three tal-mraka in slot 0 and the vest stay, the tal-yarosti sword and a dirt stack end up
 * on the ground. Moving the vest into the chestplate slot covers armour as well as inventory
 * slots.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.server.SItem;
import standin.server.SPlayer;

/** J12: talismans with keepItemOnDeath stay with the player. */
class KeepOnDeathTest extends ServerTest {

    @Test
    void keptTalismansStayAndTheOthersDrop() {
        boot();
        SPlayer steve = op("Steve");
        server.dispatch(steve, "ft give Steve tal-mraka 3");
        server.dispatch(steve, "ft give Steve tal-yarosti");
        server.dispatch(steve, "ft give Steve guardian-vest");
        // After the three gives the vest is in slot 2; it moves to the chestplate slot and dirt
        // takes its place.
        steve.getInventory().setChestplate(steve.getInventory().getItem(2));
        steve.getInventory().setItem(2, new ItemStack(Material.DIRT, 5));
        ItemStack mraka = steve.getInventory().getItem(0).clone();
        ItemStack vest = steve.getInventory().getChestplate().clone();
        ItemStack sword = steve.getInventory().getItem(1).clone();

        // 100 damage is used as a lethal hit.
        steve.damage(100);
        assertEquals(mraka, steve.getInventory().getItem(0));
        assertEquals(vest, steve.getInventory().getChestplate(), "keepItemOnDeath is on unless set off");
        assertNull(steve.getInventory().getItem(1));
        assertNull(steve.getInventory().getItem(2));
        // Gathers the stacks of every item entity in the world, in the world's order, to compare
        // with the sword followed by the dirt.
        List<ItemStack> dropped = server.world().entities().stream()
                .filter(SItem.class::isInstance).map(entity -> ((SItem) entity).getItemStack()).toList();
        assertEquals(List.of(sword, new ItemStack(Material.DIRT, 5)), dropped);
    }
}

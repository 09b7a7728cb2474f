/*
 * Static helper with no instances. primeNativeAnimation checks the plugin, the player, the hand
 * slot and that the item is a totem of undying before it sends anything. It keeps only the
 * player's UUID for the restore step, and that step looks the player up again and does nothing if
 * they have gone offline.
 */
package ft.keraune.funtalismans.visuals;

import ft.keraune.funtalismans.FunTalismans;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Shows a client-side one-item copy of a consumed totem in the player's hand, then restores
 * the real hand contents for that player on the next server tick.
 */
public final class TotemAnimationService {

    private TotemAnimationService() {
    }

    public static void primeNativeAnimation(final FunTalismans plugin,
            final Player player,
            final EquipmentSlot hand,
            final ItemStack consumedTotem) {
        if (plugin == null) {
            return;
        }
        if (player == null || !player.isOnline() || !isHand(hand)) {
            return;
        }
        if (consumedTotem == null || consumedTotem.getType() != Material.TOTEM_OF_UNDYING) {
            return;
        }

        // The copy is sent to the client so the caller's stack keeps its real amount, and the
        // client shows a single totem.
        final ItemStack visualTotem = consumedTotem.clone();
        visualTotem.setAmount(1);
        player.sendEquipmentChange(player, hand, visualTotem);

        final UUID playerId = player.getUniqueId();
        // The player is captured by UUID, not as a Player object, so the next-tick task finds the
        // player again instead of holding a reference that may be out of date.
        Bukkit.getScheduler().runTask(plugin, () -> restoreActualHand(playerId, hand));
    }

    private static void restoreActualHand(final UUID playerId, final EquipmentSlot hand) {
        final Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        final ItemStack actual;
        // If the inventory rejects the slot with IllegalArgumentException, nothing is sent and the
        // fake totem stays on the client.
        try {
            actual = player.getInventory().getItem(hand);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        // An empty or air hand is sent as an explicit AIR stack so that the fake totem is cleared
        // rather than left showing.
        final ItemStack visual = actual == null || actual.getType().isAir()
                ? new ItemStack(Material.AIR)
                : actual.clone();
        player.sendEquipmentChange(player, hand, visual);
    }

    private static boolean isHand(final EquipmentSlot slot) {
        return slot == EquipmentSlot.HAND || slot == EquipmentSlot.OFF_HAND;
    }
}

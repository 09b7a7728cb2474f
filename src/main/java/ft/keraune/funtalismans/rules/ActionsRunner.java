/*
 * Sends a player the configured message and plays the configured sound for a deny outcome or a
 * local action. Both methods follow the same steps: null actions do nothing, a null or blank
 * message is skipped, and the sound plays at the player's location at volume and pitch 1.
 */
package ft.keraune.funtalismans.rules;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.utils.TextUtil;

import org.bukkit.entity.Player;

public final class ActionsRunner {

    private ActionsRunner() {}

    public static void runDeny(FunTalismans plugin, Player player, DenyActions actions) {
        if (actions == null) return;

        // Blank messages are skipped so the player never gets an empty chat line.
        if (actions.message() != null && !actions.message().isBlank()) {
            player.sendMessage(TextUtil.color(actions.message()));
        }

        if (actions.sound() != null) {
            player.playSound(player.getLocation(), actions.sound(), 1f, 1f);
        }
    }

    public static void runLocal(FunTalismans plugin, Player player, LocalActions actions) {
        if (actions == null) return;

        if (actions.message() != null && !actions.message().isBlank()) {
            player.sendMessage(TextUtil.color(actions.message()));
        }

        if (actions.sound() != null) {
            player.playSound(player.getLocation(), actions.sound(), 1f, 1f);
        }
    }
}

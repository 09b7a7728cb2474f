/*
 * Passes when the player's current game mode equals the one named in configuration.
 */
package ft.keraune.funtalismans.rules.nodes;

import ft.keraune.funtalismans.rules.RuleContext;
import ft.keraune.funtalismans.rules.RuleNode;
import ft.keraune.funtalismans.rules.RuleServices;

import java.util.Locale;

import org.bukkit.GameMode;

public final class GamemodeNode implements RuleNode {
    private final GameMode expected;

    public GamemodeNode(String gm) {
        GameMode parsed = null;
        try {
            // Case is ignored, so "survival" parses to SURVIVAL; an unknown name makes valueOf
            // throw, which is caught and leaves the mode unset.
            parsed = gm == null ? null : GameMode.valueOf(gm.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            parsed = null;
        }
        this.expected = parsed;
    }

    @Override
    public boolean test(RuleServices services, RuleContext ctx) {
        // An unset mode, from a null or unrecognized name, makes this rule fail for every player.
        if (expected == null) return false;
        return ctx.player().getGameMode() == expected;
    }
}

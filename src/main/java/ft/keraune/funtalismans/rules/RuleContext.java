/*
 * Carries the acting player and an optional target; target() only marks the accessor @Nullable.
 */
package ft.keraune.funtalismans.rules;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public record RuleContext(
        Player player,
        @Nullable Player target

) {
    @Nullable
    public Player target() {
        return target;
    }
}

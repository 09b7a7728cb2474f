/*
 * Immutable record of one potion effect to give on a totem pop, with DurationMode choosing SET or
 * ADD for its duration.
 */
package ft.keraune.funtalismans.api;

import org.bukkit.potion.PotionEffectType;

public record TalismanTotemEffect(
        PotionEffectType type,
        int durationTicks,
        int amplifier,
        boolean ambient,
        boolean particles,
        boolean icon,
        DurationMode durationMode
) {

    public enum DurationMode {
        SET,
        ADD
    }
}

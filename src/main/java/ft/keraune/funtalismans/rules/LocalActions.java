/*
 * Pairs a message string with a Bukkit sound in one immutable record.
 */
package ft.keraune.funtalismans.rules;

import org.bukkit.Sound;

public record LocalActions(String message, Sound sound) {
    /**
     * Builds a fresh instance with both fields null.
     */
    public static LocalActions empty() {
        return new LocalActions(null, null);
    }
}

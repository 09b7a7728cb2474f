/*
 * Message and sound shown on denial; empty() leaves both null.
 */
package ft.keraune.funtalismans.rules;

import org.bukkit.Sound;

public record DenyActions(String message, Sound sound) {
    public static DenyActions empty() {
        return new DenyActions(null, null);
    }
}

/*
 * Sends messages to command senders, adding the plugin prefix to plain text and translating color
 * codes through TextUtil.
 */
package ft.keraune.funtalismans.utils;

import ft.keraune.funtalismans.FunTalismans;

import org.bukkit.command.CommandSender;

public class MessageUtil {

    public static void send(CommandSender sender, String message) {
        // Null or empty messages are dropped, so nothing blank is sent.
        if (message == null || message.isEmpty()) {
            return;
        }
        sender.sendMessage(format(message));
    }

    public static String format(String message) {
        if (message == null) {
            return "";
        }

        String prefix = FunTalismans.getInstance().getPrefix();

        // Text that already starts with the prefix or contains & or < is treated as preformatted
        // and colored as-is; otherwise the prefix and a space are prepended, so "Reloaded" becomes
        // the prefix followed by " Reloaded".
        if (message.startsWith(prefix) || message.contains("&") || message.contains("<")) {
            return TextUtil.color(message);
        }

        return TextUtil.color(prefix + " " + message);
    }

    public static String color(String message) {
        return TextUtil.color(message);
    }

    public static String strip(String message) {
        return TextUtil.stripColor(message);
    }
}

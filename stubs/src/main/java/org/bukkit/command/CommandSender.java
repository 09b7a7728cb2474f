// Stand-in for the Paper API: whoever runs a command (console or player).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String permission);
}

// Stand-in for PacketEvents: one User (client connection) per online Bukkit player.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

public final class PlayerManager {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();

    /** The player's User, created on demand; a new Player object for the same UUID (a rejoin) gets a new User. */
    public User getUser(Object player) {
        if (player == null) {
            return null;
        }
        return users.compute(((Player) player).getUniqueId(),
                (id, user) -> user != null && user.getPlayer() == player ? user : new User(player));
    }

    public void removeUser(Object player) {
        if (player != null) {
            users.remove(((Player) player).getUniqueId());
        }
    }
}

// Stand-in for the Paper API: the server as the plug-in sees it.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player named so (ignoring case), else the one whose name starts so with the fewest extra letters. */
    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Entity getEntity(UUID id);

    World getWorld(String name);

    World getWorld(UUID id);

    List<World> getWorlds();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ScoreboardManager getScoreboardManager();

    ConsoleCommandSender getConsoleSender();

    boolean isPrimaryThread();

    Logger getLogger();
}

// Stand-in for the Paper API: plug-in registry and event bus.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener for the plug-in. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the handlers whose parameter type accepts the event, by priority; handler exceptions are logged. */
    void callEvent(Event event);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    boolean isPluginEnabled(Plugin plugin);

    /** onDisable, then the plug-in's listeners and tasks are dropped. */
    void disablePlugin(Plugin plugin);
}

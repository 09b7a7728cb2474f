// Stand-in for the Paper API: base class of plug-in main classes; only the stand-in loader may construct one.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import standin.server.PluginSlot;

public abstract class JavaPlugin implements Plugin {
    private final PluginSlot slot = PluginSlot.attach(this);

    protected JavaPlugin() {
    }

    @Override
    public final String getName() {
        return slot.name();
    }

    @Override
    public final File getDataFolder() {
        return slot.dataFolder();
    }

    @Override
    public final Logger getLogger() {
        return slot.logger();
    }

    @Override
    public final Server getServer() {
        return slot.server();
    }

    @Override
    public final boolean isEnabled() {
        return slot.isEnabled();
    }

    @Override
    public InputStream getResource(String path) {
        return slot.resource(path);
    }

    @Override
    public void saveResource(String path, boolean replace) {
        slot.saveResource(path, replace);
    }

    /** The plugin.yml command of this plug-in, null when it declares no such command. */
    public PluginCommand getCommand(String name) {
        return slot.command(name);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return slot.name() + " v" + slot.version();
    }
}

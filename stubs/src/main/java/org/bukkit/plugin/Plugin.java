// Stand-in for the Paper API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();

    /** A file packed in the plug-in's jar (or classes directory); null when absent. */
    InputStream getResource(String path);

    /** Copies a packed file into the data folder; an existing file stays unless replace. */
    void saveResource(String path, boolean replace);

    void onLoad();

    void onEnable();

    void onDisable();
}

package ft.keraune.funtalismans.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.FunTalismans;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps the parsed plug-in files (config.conf, messages.conf, rarities.conf) and re-reads them on reload. */
public final class ConfigHandler {
    private static final List<String> FILES = List.of("config.conf", "messages.conf", "rarities.conf");

    private final FunTalismans plugin;
    private final Map<String, Config> configs = new ConcurrentHashMap<>();

    public ConfigHandler(FunTalismans plugin) {
        this.plugin = plugin;
        for (String name : FILES) {
            saveDefault(name);
        }
        reload();
    }

    /** Re-reads every file; a file that no longer parses keeps its last good contents, a missing one reads as empty. */
    public void reload() {
        for (String name : FILES) {
            load(name);
        }
    }

    /** The parsed file, or an empty config when it is absent or unreadable; never null. */
    public Config getConfig(String name) {
        Config config = configs.get(name);
        return config != null ? config : load(name);
    }

    private Config load(String name) {
        File file = new File(plugin.getDataFolder(), name);
        Config config = ConfigFactory.empty();
        try {
            if (file.isFile()) config = ConfigFactory.parseFile(file).resolve();
        } catch (Exception e) {
            plugin.getLogger().warning("Could not read " + name + "; its previous contents stay: " + e.getMessage());
            config = configs.getOrDefault(name, config);
        }
        configs.put(name, config);
        return config;
    }

    private void saveDefault(String name) {
        if (new File(plugin.getDataFolder(), name).exists()) return;
        try {
            plugin.saveResource(name, false);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Bundled file " + name + " could not be saved: " + e.getMessage());
        }
    }
}

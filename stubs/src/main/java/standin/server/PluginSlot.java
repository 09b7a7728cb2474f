// Stand-in server runtime: one plug-in's description (plugin.yml), class loader, data folder, logger and state.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginSlot {
    private static final ThreadLocal<PluginSlot> CONSTRUCTING = new ThreadLocal<>();

    private final StandInServer server;
    private final Map<String, Object> yml;
    private final String name;
    private final URLClassLoader loader;
    private final File dataFolder;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private Plugin plugin;
    boolean loaded;
    boolean failed;
    volatile boolean enabled;

    private PluginSlot(StandInServer server, Map<String, Object> yml, URLClassLoader loader) {
        this.server = server;
        this.yml = yml;
        // Nothing in plugin.yml is validated, so a missing name becomes the text "null". Bukkit
        // refuses a description that has no name, version or main class.
        this.name = String.valueOf(yml.get("name"));
        this.loader = loader;
        this.dataFolder = server.root().resolve("plugins").resolve(name).toFile();
        this.logger = server.newLogger(name);
    }

    /** Called by the JavaPlugin constructor: binds the plug-in object to the slot being loaded. */
    public static PluginSlot attach(JavaPlugin plugin) {
        PluginSlot slot = CONSTRUCTING.get();
        if (slot == null) throw new IllegalStateException("JavaPlugin requires the stand-in plug-in loader");
        CONSTRUCTING.remove();
        slot.plugin = plugin;
        return slot;
    }

    /** Reads plugin.yml from the jar or classes directory and constructs the main class in its own loader. */
    static PluginSlot load(StandInServer server, Path source) {
        URLClassLoader loader;
        try {
            // Each loader's parent is the server's class loader, so classes in other plug-in jars
            // stay invisible. In Bukkit, plug-in class loaders can find the classes of other
            // loaded plug-ins.
            loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, StandInServer.class.getClassLoader());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> yml;
        try (InputStream in = open(loader.findResource("plugin.yml"))) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml in " + source);
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PluginSlot slot = new PluginSlot(server, yml, loader);
        slot.construct(() -> (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance());
        Map<String, Map<String, Object>> declared = section("commands", yml);
        declared.forEach((label, props) -> {
            // A command's description key is never read here, unlike Bukkit, which copies it into
            // the command.
            PluginCommand command = new PluginCommand(label, slot.plugin);
            command.setUsage((String) props.get("usage"));
            command.setPermission((String) props.get("permission"));
            command.setPermissionMessage((String) props.get("permission-message"));
            command.setAliases(strings(props.get("aliases")));
            slot.commands.put(label.toLowerCase(Locale.ROOT), command);
        });
        return slot;
    }

    /** A plain plug-in provided by the server itself (packetevents, WorldGuard, WorldEdit). */
    static PluginSlot builtin(StandInServer server, String name) {
        PluginSlot slot = new PluginSlot(server, Map.of("name", name, "version", "1.0"), null);
        slot.construct(() -> new JavaPlugin() {
        });
        slot.loaded = true;
        slot.enabled = true;
        return slot;
    }

    private interface Factory {
        JavaPlugin create() throws Exception;
    }

    private void construct(Factory factory) {
        CONSTRUCTING.set(this);
        try {
            factory.create();
        } catch (Exception e) {
            throw new IllegalStateException("Could not construct the main class of " + name, e);
        } finally {
            CONSTRUCTING.remove();
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> section(String key, Map<String, Object> yml) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (yml.get(key) instanceof Map<?, ?> map) {
            map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
        }
        return out;
    }

    static List<String> strings(Object value) {
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return value == null ? List.of() : List.of(String.valueOf(value));
    }

    private static InputStream open(URL url) throws IOException {
        if (url == null) return null;
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    Map<String, Object> yml() {
        return yml;
    }

    Map<String, PluginCommand> commands() {
        return commands;
    }

    void close() {
        try {
            if (loader != null) loader.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }

    public Plugin plugin() {
        return plugin;
    }

    public String name() {
        return name;
    }

    public String version() {
        return String.valueOf(yml.get("version"));
    }

    public File dataFolder() {
        return dataFolder;
    }

    public Logger logger() {
        return logger;
    }

    public Server server() {
        return server;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    public InputStream resource(String path) {
        try {
            return loader == null ? null : open(loader.findResource(path));
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String path, boolean replace) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        path = path.replace('\\', '/');
        try (InputStream in = resource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + name);
            Path out = dataFolder.toPath().resolve(path);
            Files.createDirectories(out.getParent());
            if (!Files.exists(out) || replace) {
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            } else {
                logger.log(Level.WARNING, "Could not save " + out.getFileName() + " to " + out + " because "
                        + out.getFileName() + " already exists.");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + path + " to " + dataFolder, e);
        }
    }
}

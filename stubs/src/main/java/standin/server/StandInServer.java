// Stand-in server runtime: a single-process, tick-driven server (worlds, players, plug-ins, commands, scheduler).
package standin.server;

import com.github.retrooper.packetevents.PacketEvents;
import com.sk89q.worldguard.WorldGuard;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Use: {@code StandInServer s = StandInServer.start(root, worldGuard); s.loadPlugin(jarOrClassesDir);
 * s.enablePlugins(); SPlayer p = s.join("Steve"); s.tick(5); s.dispatch(s.console(), "ft ..."); s.stop();}
 */
public final class StandInServer implements Server {
    private final Path root;
    private volatile Thread primary = Thread.currentThread();
    private final Logger logger;
    private final Plugins plugins = new Plugins(this);
    private final Scheduler scheduler = new Scheduler(this);
    private final Board board = new Board();
    private final Console console = new Console(this);
    private final Map<String, SWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, SPlayer> online = new LinkedHashMap<>();
    private final Map<String, SPlayer> known = new LinkedHashMap<>();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private long currentTick;
    private boolean running = true;

    private StandInServer(Path root) {
        this.root = root;
        this.logger = newLogger(null);
    }

    /** Starts a server rooted at the directory (plug-in data in root/plugins/NAME) with the world "world". */
    public static StandInServer start(Path root, boolean worldGuard) {
        if (Bukkit.getServer() instanceof StandInServer previous) previous.stop();
        StandInServer server = new StandInServer(root.toAbsolutePath());
        Bukkit.setServer(server);
        server.createWorld("world");
        server.plugins.builtin("packetevents");
        if (worldGuard) {
            server.plugins.builtin("WorldEdit");
            server.plugins.builtin("WorldGuard");
        }
        return server;
    }

    /** Reads plugin.yml and constructs the main class; onLoad/onEnable come with enablePlugins. */
    public Plugin loadPlugin(Path jarOrClassesDir) {
        return plugins.load(jarOrClassesDir.toAbsolutePath()).plugin();
    }

    /** onLoad of every loaded plug-in (dependencies first), then onEnable of each. */
    public void enablePlugins() {
        plugins.enableAll();
    }

    /** Disables the plug-ins (reverse order), drops the players and detaches from Bukkit. */
    public void stop() {
        if (!running) return;
        running = false;
        plugins.disableAll();
        for (SPlayer player : List.copyOf(online.values())) player.disconnect();
        online.clear();
        PacketEvents.reset();
        WorldGuard.reset();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        plugins.close();
    }

    public void tick() {
        tick(1);
    }

    /** Each tick: due scheduler tasks, then entities (potion effects, item ages and despawns). */
    public void tick(int ticks) {
        primary = Thread.currentThread();
        for (int i = 0; i < ticks; i++) {
            currentTick++;
            scheduler.heartbeat(currentTick);
            for (SWorld world : List.copyOf(worlds.values())) world.tick();
        }
    }

    public long currentTick() {
        return currentTick;
    }

    /** Joins a non-op player; a returning name gets back its UUID, inventory, effects and data. */
    public SPlayer join(String name) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        SPlayer player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                key -> new SPlayer(this, name, world().getSpawnLocation()));
        player.connect(nextEntityId());
        online.put(player.getUniqueId(), player);
        logger.info(player.getName() + " joined the game");
        call(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player != null) quit(player);
    }

    /** Closes an open container, fires PlayerQuitEvent and removes the player from its world. */
    public void quit(Player player) {
        SPlayer p = (SPlayer) player;
        if (!p.isOnline()) return;
        p.closeInventory();
        call(new PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
        p.disconnect();
        logger.info(p.getName() + " left the game");
    }

    /** Runs a command line ("ft give Steve x 1", a leading / is allowed); false when unknown or failed. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = strip(commandLine).split(" ");
        Command command = plugins.command(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException ex) {
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
            error("Command exception: /" + commandLine, ex);
            return false;
        }
    }

    /** Completions for a partly typed line, e.g. "ft gi" or "ft give " (trailing space: next argument). */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String text = strip(commandLine);
        int space = text.indexOf(' ');
        if (space < 0) return plugins.labels(sender, text.toLowerCase(Locale.ROOT));
        String label = text.substring(0, space).toLowerCase(Locale.ROOT);
        Command command = plugins.command(label);
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        List<String> result = command.tabComplete(sender, label, text.substring(space + 1).split(" ", -1));
        return result == null ? List.of() : result;
    }

    private static String strip(String commandLine) {
        return commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
    }

    public Console console() {
        return console;
    }

    /** The default world "world". */
    public SWorld world() {
        return worlds.values().iterator().next();
    }

    public SWorld createWorld(String name) {
        // This stub throws on a name already in use. The Bukkit server's createWorld returns the
        // existing world of that name instead.
        if (worlds.containsKey(name)) throw new IllegalArgumentException("World " + name + " exists");
        SWorld world = new SWorld(this, name);
        worlds.put(name, world);
        return world;
    }

    public Path root() {
        return root;
    }

    /** Every line printed to the console so far (logs, console messages, player messages). */
    public List<String> output() {
        return List.copyOf(output);
    }

    /** Exceptions caught from event handlers, tasks, commands and plug-in start-up. */
    public List<Throwable> errors() {
        return List.copyOf(errors);
    }

    int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    void call(Event event) {
        plugins.callEvent(event);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    Scheduler scheduler() {
        return scheduler;
    }

    Plugins plugins() {
        return plugins;
    }

    void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    void error(String message, Throwable failure) {
        errors.add(failure);
        logger.log(Level.SEVERE, message, failure);
    }

    /** A logger printing "[prefix] message" (no prefix for the server's own). */
    Logger newLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder line = new StringBuilder(prefix == null ? "" : "[" + prefix + "] ");
                if (record.getLevel() != Level.INFO) line.append(record.getLevel()).append(": ");
                line.append(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                print(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    static String stripColors(String text) {
        return text.replaceAll("\u00a7.", "");
    }

    @Override
    public Collection<SPlayer> getOnlinePlayers() {
        // This stub returns a snapshot copy, so later joins and quits don't show in it. The Bukkit
        // server returns a read-only view that follows the online players as they change.
        return List.copyOf(online.values());
    }

    @Override
    public SPlayer getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public SPlayer getPlayer(String name) {
        SPlayer found = getPlayerExact(name);
        if (found != null) return found;
        int delta = Integer.MAX_VALUE;
        for (SPlayer player : online.values()) {
            int extra = player.getName().length() - name.length();
            if (extra < delta && player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                delta = extra;
                found = player;
            }
        }
        return found;
    }

    @Override
    public SPlayer getPlayerExact(String name) {
        for (SPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    @Override
    public Entity getEntity(UUID id) {
        for (SWorld world : worlds.values()) {
            SEntity entity = world.entity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    @Override
    public SWorld getWorld(String name) {
        // This stub looks the name up case-sensitively, so "World" won't find "world". The Bukkit
        // server matches world names regardless of case.
        return worlds.get(name);
    }

    @Override
    public SWorld getWorld(UUID id) {
        for (SWorld world : worlds.values()) {
            if (world.getUID().equals(id)) return world;
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds.values());
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Plugins getPluginManager() {
        return plugins;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return board;
    }

    @Override
    public Console getConsoleSender() {
        return console;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }
}

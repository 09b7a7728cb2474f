// Stand-in server runtime: plug-in registry (load order, enable/disable), permission defaults, commands and event bus.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class Plugins implements PluginManager {
    private final StandInServer server;
    private final Map<String, PluginSlot> slots = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private long sequence;

    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> type,
                                EventPriority priority, boolean ignoreCancelled, long sequence) {
    }

    Plugins(StandInServer server) {
        this.server = server;
    }

    PluginSlot load(Path source) {
        PluginSlot slot = PluginSlot.load(server, source);
        // A second plug-in with the same name throws here, where Bukkit logs the ambiguous name
        // and skips one of the files.
        if (slots.containsKey(slot.name())) throw new IllegalStateException("Ambiguous plugin name " + slot.name());
        slots.put(slot.name(), slot);
        return slot;
    }

    void builtin(String name) {
        slots.put(name, PluginSlot.builtin(server, name));
    }

    /**
     * onLoad runs here, just before the enable pass, while Bukkit calls it when it loads the jars.
     * The order also ignores loadbefore, which Bukkit honours.
     */
    void enableAll() {
        List<PluginSlot> order = new ArrayList<>();
        for (PluginSlot slot : slots.values()) order(slot, order, new LinkedHashSet<>());
        for (PluginSlot slot : order) {
            if (slot.loaded || slot.failed) continue;
            List<String> missing = PluginSlot.strings(slot.yml().get("depend")).stream()
                    .filter(name -> !slots.containsKey(name)).toList();
            if (!missing.isEmpty()) {
                slot.failed = true;
                server.getLogger().severe("Could not load '" + slot.name() + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            slot.loaded = true;
            slot.logger().info("Loading " + slot.name() + " v" + slot.version());
            try {
                slot.plugin().onLoad();
            } catch (Throwable failure) {
                slot.failed = true;
                server.error("Error initializing plugin " + slot.name(), failure);
            }
        }
        for (PluginSlot slot : order) {
            if (!slot.enabled && !slot.failed) enable(slot);
        }
    }

    private void order(PluginSlot slot, List<PluginSlot> order, Set<PluginSlot> visiting) {
        // A dependency cycle is cut silently at the slot already being visited, whereas Bukkit
        // reports a circular dependency.
        if (order.contains(slot) || !visiting.add(slot)) return;
        List<String> deps = new ArrayList<>(PluginSlot.strings(slot.yml().get("depend")));
        deps.addAll(PluginSlot.strings(slot.yml().get("softdepend")));
        for (String dep : deps) {
            if (slots.containsKey(dep)) order(slots.get(dep), order, visiting);
        }
        order.add(slot);
    }

    private void enable(PluginSlot slot) {
        for (String dep : PluginSlot.strings(slot.yml().get("depend"))) {
            if (!slots.get(dep).isEnabled()) {
                server.getLogger().severe("Could not enable " + slot.name() + ": dependency " + dep + " is not enabled");
                return;
            }
        }
        // Only each permission's default is kept, and children are ignored, so granting a parent
        // permission does not grant its children as it does in Bukkit.
        PluginSlot.section("permissions", slot.yml()).forEach((name, props) ->
                permissionDefaults.put(name.toLowerCase(Locale.ROOT), normalizeDefault(props.get("default"))));
        String prefix = slot.name().toLowerCase(Locale.ROOT) + ":";
        slot.commands().forEach((label, command) -> {
            for (String alias : concat(label, command.getAliases())) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                commands.putIfAbsent(prefix + alias.toLowerCase(Locale.ROOT), command);
            }
        });
        slot.enabled = true;
        slot.logger().info("Enabling " + slot.name() + " v" + slot.version());
        try {
            slot.plugin().onEnable();
        } catch (Throwable failure) {
            server.error("Error occurred while enabling " + slot.name() + " (Is it up to date?)", failure);
            disablePlugin(slot.plugin());
        }
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(rest);
        return all;
    }

    private static String normalizeDefault(Object value) {
        String text = value == null ? "op" : String.valueOf(value).toLowerCase(Locale.ROOT).replace(" ", "");
        return switch (text) {
            case "true", "false" -> text;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin" -> "notop";
            default -> "op";
        };
    }

    /** An explicitly set value wins; else the plugin.yml default (op when the permission is not declared). */
    boolean permission(String permission, boolean op, Map<String, Boolean> explicit) {
        String name = permission.toLowerCase(Locale.ROOT);
        Boolean set = explicit.get(name);
        if (set != null) return set;
        return switch (permissionDefaults.getOrDefault(name, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "notop" -> !op;
            default -> op;
        };
    }

    PluginCommand command(String label) {
        return commands.get(label);
    }

    List<String> labels(CommandSender sender, String prefix) {
        List<String> labels = new ArrayList<>();
        commands.forEach((label, command) -> {
            if (label.startsWith(prefix) && command.testPermissionSilent(sender)) labels.add(label);
        });
        return labels;
    }

    void disableAll() {
        List<PluginSlot> all = new ArrayList<>(slots.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i).plugin());
    }

    void close() {
        slots.values().forEach(PluginSlot::close);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        PluginSlot slot = slots.get(plugin.getName());
        if (slot == null || !slot.enabled) return;
        slot.enabled = false;
        slot.logger().info("Disabling " + slot.name() + " v" + slot.version());
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            server.error("Error occurred while disabling " + slot.name(), failure);
        }
        server.scheduler().cancelTasks(plugin);
        synchronized (handlers) {
            handlers.removeIf(registration -> registration.plugin() == plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        synchronized (handlers) {
            for (Method method : methods) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                // Methods with the wrong signature are skipped silently, where Bukkit logs an
                // invalid EventHandler method signature.
                if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Registration(plugin, listener, method, method.getParameterTypes()[0],
                        handler.priority(), handler.ignoreCancelled(), sequence++));
            }
            handlers.sort(Comparator.comparing(Registration::priority).thenComparingLong(Registration::sequence));
        }
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made here, while Bukkit throws when a synchronous event is fired off
        // the main thread.
        List<Registration> current;
        synchronized (handlers) {
            current = List.copyOf(handlers);
        }
        for (Registration registration : current) {
            // Dispatch goes by isInstance, so a handler declared for a supertype gets every
            // subtype's events and no getHandlerList is needed. Bukkit routes events through the
            // handler list of the declared event class.
            if (!registration.type().isInstance(event)) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException e) {
                server.error("Could not pass event " + event.getClass().getSimpleName() + " to "
                        + registration.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        PluginSlot slot = slots.get(name);
        return slot == null ? null : slot.plugin();
    }

    @Override
    public boolean isPluginEnabled(String name) {
        PluginSlot slot = slots.get(name);
        return slot != null && slot.isEnabled();
    }

    @Override
    public boolean isPluginEnabled(Plugin plugin) {
        return plugin != null && plugin.isEnabled();
    }
}

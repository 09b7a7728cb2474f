/*
 * Reads the plugin's settings from config.conf, obtained through the plugin's config handler, and
 * keeps them in fields that callers read through getters. The constructor runs load once, and
 * reload simply runs it again, overwriting every value. Each key that is missing, unreadable or of
 * the wrong shape falls back to a default, and most numbers are clamped up to a floor. The
 * performance values are built together into an immutable record and swapped in by a single write
 * to a volatile field. Every performance getter reads whichever record is current at that moment.
 */
package ft.keraune.funtalismans.config;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

public final class ConfigManager {
    private final FunTalismans plugin;
    private String prefix;
    private boolean maintenanceConsoleLogsEnabled;
    private boolean reloadErrorDebugEnabled;
    private int maxGiveAmount;
    private NamespacedKey talismansKey;
    /**
     * This initializer runs before the constructor body, so the field already holds all fallback
     * values before the first load replaces it.
     */
    private volatile PerformanceSettings performanceSettings = PerformanceSettings.defaults();

    public ConfigManager(FunTalismans plugin) {
        this.plugin = plugin;
        load();
    }

    /**
     * Each call re-reads every setting from scratch, and there is no partial-update path. The
     * helpers treat a null config as if every key were missing, so load still completes with
     * defaults.
     */
    public void load() {
        Config config = plugin.getConfigHandler().getConfig("config.conf");
        prefix = getString(config, "plugin.prefix", "");
        maintenanceConsoleLogsEnabled = getBoolean(config, "console.maintenance-logs", false);
        reloadErrorDebugEnabled = getBoolean(config, "debug.reload-errors", false);
        // A configured 0 or a negative number becomes 1, and a missing key gives 256.
        maxGiveAmount = getPositiveInt(config, "commands.give.max-amount", 256);
        // The key is rebuilt on every load from the same plugin and name, so a reload yields an
        // equal key.
        talismansKey = new NamespacedKey(plugin, "talisman_id");
        // The record is fully built before this single assignment, so a reader sees either the
        // whole old set or the whole new set.
        performanceSettings = PerformanceSettings.from(config);
    }

    /**
     * Identical to load. Calls made before it returns may see fields from both the old and the new
     * read.
     */
    public void reload() {
        load();
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isMaintenanceConsoleLogsEnabled() {
        return maintenanceConsoleLogsEnabled;
    }

    public boolean isReloadErrorDebugEnabled() {
        return reloadErrorDebugEnabled;
    }

    public int getMaxGiveAmount() {
        return maxGiveAmount;
    }

    public NamespacedKey talismansKey() {
        return talismansKey;
    }

    public PersistentDataType<String, String> stringType() {
        return PersistentDataType.STRING;
    }

    /**
     * This and the following getters each read the volatile field anew. Two calls made across a
     * reload can therefore return values from different records.
     */
    public int getPassiveRefreshesPerTick() {
        return performanceSettings.passiveRefreshesPerTick();
    }

    public int getPassiveHeartbeatIntervalTicks() {
        return performanceSettings.passiveHeartbeatIntervalTicks();
    }

    public int getPassiveMovementRefreshIntervalTicks() {
        return performanceSettings.passiveMovementRefreshIntervalTicks();
    }

    public int getInventoryRefreshesPerTick() {
        return performanceSettings.inventoryRefreshesPerTick();
    }

    public int getCursorRefreshesPerTick() {
        return performanceSettings.cursorRefreshesPerTick();
    }

    public int getCursorRefreshStableTicks() {
        return performanceSettings.cursorRefreshStableTicks();
    }

    public int getOpenContainerSlotsPerTick() {
        return performanceSettings.openContainerSlotsPerTick();
    }

    public int getOpenContainerQueueLimit() {
        return performanceSettings.openContainerQueueLimit();
    }

    public int getBulkUpdatePlayersPerTick() {
        return performanceSettings.bulkUpdatePlayersPerTick();
    }

    public int getBulkUpdateEntitiesPerTick() {
        return performanceSettings.bulkUpdateEntitiesPerTick();
    }

    public int getBulkUpdateContainersPerTick() {
        return performanceSettings.bulkUpdateContainersPerTick();
    }

    public int getBulkUpdateChunksPerTick() {
        return performanceSettings.bulkUpdateChunksPerTick();
    }

    public int getPriorityPlayerSlotsPerTick() {
        return performanceSettings.priorityPlayerSlotsPerTick();
    }

    public double getBulkUpdateMaxTimePerTickMillis() {
        return performanceSettings.bulkUpdateMaxTimePerTickMillis();
    }

    public int getPriorityItemEntityUpdatesPerTick() {
        return performanceSettings.priorityItemEntityUpdatesPerTick();
    }

    public int getPriorityItemFrameUpdatesPerTick() {
        return performanceSettings.priorityItemFrameUpdatesPerTick();
    }

    public int getPriorityFrameSearchChunksPerTick() {
        return performanceSettings.priorityFrameSearchChunksPerTick();
    }

    public int getPriorityFrameSearchCandidatesPerTick() {
        return performanceSettings.priorityFrameSearchCandidatesPerTick();
    }

    public int getPriorityFrameSearchRadiusChunks() {
        return performanceSettings.priorityFrameSearchRadiusChunks();
    }

    public int getPriorityFrameSearchMaxQueuedChunks() {
        return performanceSettings.priorityFrameSearchMaxQueuedChunks();
    }

    public int getPriorityItemSearchChunksPerTick() {
        return performanceSettings.priorityItemSearchChunksPerTick();
    }

    public int getPriorityItemSearchCandidatesPerTick() {
        return performanceSettings.priorityItemSearchCandidatesPerTick();
    }

    public int getPriorityItemSearchRadiusChunks() {
        return performanceSettings.priorityItemSearchRadiusChunks();
    }

    public int getPriorityItemSearchMaxQueuedChunks() {
        return performanceSettings.priorityItemSearchMaxQueuedChunks();
    }

    public int getPriorityImmediateNearbyItemEntities() {
        return performanceSettings.priorityImmediateNearbyItemEntities();
    }

    public int getPriorityImmediateNearbyItemCandidates() {
        return performanceSettings.priorityImmediateNearbyItemCandidates();
    }

    public boolean isBulkUpdateProgressLogEnabled() {
        return performanceSettings.bulkUpdateProgressLogEnabled();
    }

    public int getBulkUpdateProgressIntervalTicks() {
        return performanceSettings.bulkUpdateProgressIntervalTicks();
    }

    /**
     * A null config, an absent path or any exception while reading all yield the fallback, so this
     * never throws.
     */
    private static String getString(Config config, String path, String fallback) {
        try {
            return config != null && config.hasPath(path) ? config.getString(path) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean getBoolean(Config config, String path, boolean fallback) {
        try {
            return config != null && config.hasPath(path) ? config.getBoolean(path) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Values below 1 are raised to 1. For example, a configured -5 gives 1.
     */
    private static int getPositiveInt(Config config, String path, int fallback) {
        return getAtLeastInt(config, path, fallback, 1);
    }

    /**
     * Both the configured value and the fallback are raised to the minimum. For heartbeat, a
     * configured 10 with minimum 20 gives 20. After a caught exception, control falls through to
     * the clamped fallback rather than returning inside the catch.
     */
    private static int getAtLeastInt(Config config, String path, int fallback, int minimum) {
        try {
            if (config != null && config.hasPath(path)) {
                return Math.max(minimum, config.getInt(path));
            }
        } catch (Exception ignored) {
        }
        return Math.max(minimum, fallback);
    }

    /**
     * Unlike getAtLeastInt, the fallback is returned without clamping, while a configured value is
     * only raised to 0. A configured -3 gives 0, which keeps 0 available as a valid setting.
     */
    private static int getNonNegativeInt(Config config, String path, int fallback) {
        try {
            if (config == null || !config.hasPath(path)) {
                return fallback;
            }
            return Math.max(0, config.getInt(path));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * The floor is 0.1 rather than 0. A configured 0 or a negative millisecond budget therefore
     * becomes 0.1, and a missing key gives 1.5.
     */
    private static double getPositiveDouble(Config config, String path, double fallback) {
        try {
            if (config != null && config.hasPath(path)) {
                return Math.max(0.1D, config.getDouble(path));
            }
        } catch (Exception ignored) {
        }
        return Math.max(0.1D, fallback);
    }

    /**
     * Components are positional and mostly int, so the argument order in from must match this
     * declaration exactly. Swapping two int arguments compiles but silently exchanges the
     * settings.
     */
    private record PerformanceSettings(
        int passiveRefreshesPerTick,
        int passiveHeartbeatIntervalTicks,
        int passiveMovementRefreshIntervalTicks,
        int inventoryRefreshesPerTick,
        int cursorRefreshesPerTick,
        int cursorRefreshStableTicks,
        int openContainerSlotsPerTick,
        int openContainerQueueLimit,
        int bulkUpdatePlayersPerTick,
        int bulkUpdateEntitiesPerTick,
        int bulkUpdateContainersPerTick,
        int bulkUpdateChunksPerTick,
        int priorityPlayerSlotsPerTick,
        double bulkUpdateMaxTimePerTickMillis,
        int priorityItemEntityUpdatesPerTick,
        int priorityItemFrameUpdatesPerTick,
        int priorityFrameSearchChunksPerTick,
        int priorityFrameSearchCandidatesPerTick,
        int priorityFrameSearchRadiusChunks,
        int priorityFrameSearchMaxQueuedChunks,
        int priorityItemSearchChunksPerTick,
        int priorityItemSearchCandidatesPerTick,
        int priorityItemSearchRadiusChunks,
        int priorityItemSearchMaxQueuedChunks,
        int priorityImmediateNearbyItemEntities,
        int priorityImmediateNearbyItemCandidates,
        boolean bulkUpdateProgressLogEnabled,
        int bulkUpdateProgressIntervalTicks
    ) {

        /**
         * Passing null makes every helper return its clamped fallback, so the defaults live only
         * in from and are never duplicated.
         */
        private static PerformanceSettings defaults() {
            return from(null);
        }

        private static PerformanceSettings from(Config config) {
            // Defaults to false, and any failure while reading the flag leaves it false.
            boolean progressLogEnabled = false;
            try {
                if (config != null && config.hasPath("performance.talisman-update.progress-log-enabled")) {
                    progressLogEnabled = config.getBoolean("performance.talisman-update.progress-log-enabled");
                }
            } catch (Exception ignored) {
            }

            // Floors differ per key: heartbeat interval is at least 20 ticks, movement refresh
            // interval at least 1, and cursor stable ticks at least 2. Both search radii may be 0,
            // and every other count is at least 1.
            return new PerformanceSettings(
                ConfigManager.getPositiveInt(config, "performance.passiveEffects.max-refreshes-per-tick", 6),
                ConfigManager.getAtLeastInt(config, "performance.passiveEffects.heartbeat-interval-ticks", 80, 20),
                ConfigManager.getAtLeastInt(config, "performance.passiveEffects.movement-refresh-min-interval-ticks", 5, 1),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-inventory-refreshes-per-tick", 8),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-cursor-refreshes-per-tick", 32),
                ConfigManager.getAtLeastInt(config, "performance.talisman-update.cursor-refresh-stable-ticks", 3, 2),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-open-container-slots-per-tick", 216),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-open-container-refresh-queue", 512),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-players-per-tick", 4),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-entities-per-tick", 16),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-containers-per-tick", 8),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-chunks-per-tick", 4),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-player-slots-per-tick", 96),
                ConfigManager.getPositiveDouble(config, "performance.talisman-update.max-update-time-per-tick-ms", 1.5D),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-item-entities-per-tick", 16),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-item-frames-per-tick", 24),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-frame-search-chunks-per-tick", 6),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-frame-candidates-per-tick", 48),
                ConfigManager.getNonNegativeInt(config, "performance.talisman-update.priority-frame-search-radius-chunks", 2),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-frame-search-queued-chunks", 512),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-search-chunks-per-tick", 1),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-item-candidates-per-tick", 48),
                ConfigManager.getNonNegativeInt(config, "performance.talisman-update.priority-nearby-search-radius-chunks", 2),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-priority-search-queued-chunks", 128),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-immediate-nearby-item-entities", 12),
                ConfigManager.getPositiveInt(config, "performance.talisman-update.max-immediate-nearby-item-candidates", 48),
                progressLogEnabled,
                ConfigManager.getPositiveInt(config, "performance.talisman-update.progress-log-interval-ticks", 100)
            );
        }
    }
}

/*
 * Keeps the loaded talisman definitions in memory, identifies talisman items by the id stored in
 * their persistent data container (PDC), and rewrites stale talisman stacks wherever they sit in
 * the world. A load or reload first builds a complete snapshot: the definitions, the sorted ids,
 * prebuilt template stacks, and an item hash and a behavior hash per id. Only then is the snapshot
 * committed, and the difference between old and new hashes decides which ids need their stacks
 * rebuilt. Rebuilds reach items through several budgeted paths that all end in
 * updateItemDeepSafely: immediate refreshes, a per-tick priority queue for nearby dropped items
 * and item frames, and a per-tick BulkUpdateJob that walks players, loaded chunks, entities and
 * containers. Dropped talismans can also get a custom name and a coloured glow, tracked through
 * scoreboard teams that are pruned on the first load and cleared on shutdown.
 */
package ft.keraune.funtalismans.manager;

import com.destroystokyo.paper.loottable.LootableInventory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigRenderOptions;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEffect;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.api.TalismanRarity;
import ft.keraune.funtalismans.api.TalismanTotemEffect;
import ft.keraune.funtalismans.api.TalismanTotemPop;
import ft.keraune.funtalismans.data.TalismanLoader;
import ft.keraune.funtalismans.items.SkullUtil;
import ft.keraune.funtalismans.items.TalismanItemBuilder;
import ft.keraune.funtalismans.utils.ConsoleLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Owns the live definition maps and every queue and repeating task used for item maintenance; the
 * tasks it schedules use runTaskTimer, so they run on the main server thread between ticks.
 */
public class TalismanManager {

    /**
     * Maximum nesting depth for updateItemDeepSafely. A stack reached at depth 8 is still rebuilt
     * itself, but its bundle or container contents are no longer entered, so deeply nested bundles
     * stop descending after eight levels.
     */
    private static final int MAX_DEEP_ITEM_UPDATE_DEPTH = 8;

    /** Thrown when a reload finds invalid definitions; the live definitions stay untouched. */
    public static final class DefinitionReloadException extends IllegalStateException {
        private final List<TalismanLoader.LoadError> errors;

        public DefinitionReloadException(List<TalismanLoader.LoadError> errors) {
            // The message counts the rejected definitions, and a null list is reported as zero
            // errors.
            super("Talisman reload rejected because " + (errors == null ? 0 : errors.size())
                    + " definition error(s) were found");
            // An immutable copy, so the loader's list cannot change what the reload command later
            // reports; null becomes an empty list.
            this.errors = errors == null ? List.of() : List.copyOf(errors);
        }

        public List<TalismanLoader.LoadError> errors() {
            return errors;
        }
    }

    // Older item ids (and short Cyrillic names) that still resolve to the current definitions.
    private static final Map<String, String> LEGACY_TALISMAN_ID_ALIASES = Map.ofEntries(
            Map.entry("tali_darkness", "tal-mraka"),
            Map.entry("tali_demonic", "tal-demona"),
            Map.entry("tali_vortex", "tal-vihrya"),
            Map.entry("tali_discord", "tal-razdora"),
            Map.entry("tali_tyrant", "tal-tirana"),
            Map.entry("tali_fury", "tal-yarosti"),
            Map.entry("tali_crusher", "tal-krush"),
            Map.entry("tali_punisher", "tal-karatelya"),
            Map.entry("esferaicaro", "sphere-ikara"),
            Map.entry("esferaeride", "sphere-erida"),
            Map.entry("esferahidra", "sphere-gidra"),
            Map.entry("esferasatiro", "sphere-satira"),
            Map.entry("esferabestial", "sphere-bestia"),
            Map.entry("esferaares", "sphere-aresa"),
            Map.entry("esferacaos", "sphere-haosa"),
            Map.entry("\u043c\u0440\u0430\u043a\u0430", "tal-mraka"),
            Map.entry("\u0434\u0435\u043c\u043e\u043d\u0430", "tal-demona"),
            Map.entry("\u0432\u0438\u0445\u0440\u044f", "tal-vihrya"),
            Map.entry("\u0440\u0430\u0437\u0434\u043e\u0440\u0430", "tal-razdora"),
            Map.entry("\u0442\u0438\u0440\u0430\u043d\u0430", "tal-tirana"),
            Map.entry("\u044f\u0440\u043e\u0441\u0442\u0438", "tal-yarosti"),
            Map.entry("\u043a\u0440\u0443\u0448\u0438\u0442\u0435\u043b\u044f", "tal-krush"),
            Map.entry("\u043a\u0430\u0440\u0430\u0442\u0435\u043b\u044f", "tal-karatelya"),
            Map.entry("\u043a\u0430\u0440\u0442\u0430\u0442\u0435\u043b\u044f", "tal-karatelya"),
            Map.entry("\u0438\u043a\u0430\u0440\u0430", "sphere-ikara"),
            Map.entry("\u044d\u0440\u0438\u0434\u0430", "sphere-erida"),
            Map.entry("\u0433\u0438\u0434\u0440\u044b", "sphere-gidra"),
            Map.entry("\u0441\u0430\u0442\u0438\u0440\u0430", "sphere-satira"),
            Map.entry("\u0431\u0435\u0441\u0442\u0438\u0438", "sphere-bestia"),
            Map.entry("\u0430\u0440\u0435\u0441\u0430", "sphere-aresa"),
            Map.entry("\u0445\u0430\u043e\u0441\u0430", "sphere-haosa"));

    private final FunTalismans plugin;
    /**
     * Keyed by lower-cased id. A commit replaces the whole map object, so unmodifiable views
     * handed out earlier by getTalismans keep showing the definitions they were created from.
     */
    private Map<String, Talisman> talismans = new HashMap<>();
    /**
     * Sorted, immutable id list; it is replaced only on commit, so callers can hold it without
     * copying.
     */
    private List<String> talismanIds = List.of();
    /**
     * Prebuilt template stack per lower-cased id; rebuildTalismanItem clones these instead of
     * running the item builder for every stack.
     */
    private final Map<String, ItemStack> talismanItemCache = new HashMap<>();
    /**
     * SHA-256 hex of every field that shapes the generated stack, per lower-cased id. The same
     * value is stamped into each rebuilt stack's PDC and compared in needsUpdate.
     */
    private final Map<String, String> talismanDefinitionHashes = new HashMap<>();
    /**
     * Hash of behavior-only fields per id; it is compared only by calculateReloadDiff and is never
     * written onto items.
     */
    private final Map<String, String> talismanBehaviorHashes = new HashMap<>();
    /**
     * Diff of the most recent reload. The initial value is all empty, so calling
     * queueReloadMaintenance before any reload runs only the ground-items pass.
     */
    private ReloadDiff lastReloadDiff = ReloadDiff.initial();
    /**
     * Every commit sets this to false; getCachedTalismanItem rebuilds a snapshot from the current
     * map while it is still true, which can only happen before the first commit.
     */
    private boolean cacheNeedsRefresh = true;
    /**
     * Ensures the scoreboard team pruning runs once per manager, on the first load only.
     */
    private boolean dropTeamsInitialized;

    /**
     * Групповое обновление: каждый тик обрабатывает небольшой батч игроков/чанков,
     * чтобы не валить TPS при большом онлайне/нагрузке.
     */

    private UpdateSession currentUpdateSession = null;

    /**
     * Repeating task that drives realtimeUpdateJob; both are null whenever no job runs.
     */
    private BukkitTask realtimeUpdateTask;
    private BulkUpdateJob realtimeUpdateJob;
    /**
     * One shared per-tick task drains all four priority deques. It is created on demand by
     * ensurePriorityItemEntityUpdateTask and cancelled once every deque is empty.
     */
    private BukkitTask priorityItemEntityUpdateTask;
    /**
     * Each deque below is paired with a set of the ids or chunks it holds, so the same entity or
     * chunk is never queued twice; the set entry is removed when the work leaves its deque.
     */
    private final Deque<PriorityEntityUpdate> queuedPriorityItemEntityUpdates = new ArrayDeque<>();
    private final Set<UUID> queuedPriorityItemEntityIds = new HashSet<>();
    /**
     * Chunk scans that look for dropped items and turn the matching ones into entity updates.
     */
    private final Deque<PriorityItemSearchWork> queuedPriorityItemSearches = new ArrayDeque<>();
    private final Set<ChunkRef> queuedPriorityItemSearchReferences = new HashSet<>();
    /**
     * Individual item frames waiting for their displayed stack to be rebuilt.
     */
    private final Deque<PriorityFrameUpdate> queuedPriorityItemFrameUpdates = new ArrayDeque<>();
    private final Set<UUID> queuedPriorityItemFrameIds = new HashSet<>();
    /**
     * Chunk scans that look for item frames showing a matching talisman.
     */
    private final Deque<PriorityItemFrameSearchWork> queuedPriorityItemFrameSearches = new ArrayDeque<>();
    private final Set<ChunkRef> queuedPriorityItemFrameSearchReferences = new HashSet<>();

    /** Глобальный счётчик версии для отслеживания обновлённых предметов */
    private final AtomicInteger currentReloadVersion = new AtomicInteger(0);

    /**
     * Mixed into every definition hash, so raising it changes every hash and forces every talisman
     * stack through a rebuild the next time it is visited.
     */
    private static final int ITEM_STACK_FORMAT_VERSION = 3;

    /** Ключ PDC для хранения версии обновления */
    private final NamespacedKey reloadVersionKey;

    /** Ключ PDC для стабильного определения действительно изменившегося предмета */
    private final NamespacedKey definitionHashKey;

    public TalismanManager(FunTalismans plugin) {
        this.plugin = plugin;
        // Both keys use the plugin's own namespace, so the namespace filter in rebuildTalismanItem
        // drops any old copies of them before fresh values are written.
        this.reloadVersionKey = new NamespacedKey(plugin, "talisman_reload_version");
        this.definitionHashKey = new NamespacedKey(plugin, "talisman_definition_hash");
    }

    /**
     * Marks one bulk update; a BulkUpdateJob stops ticking as soon as its session is closed, and
     * closed sessions are never reopened.
     */
    public static class UpdateSession {
        private static final AtomicInteger sessionCounter = new AtomicInteger(0);
        private final int id;
        private final long startTime;
        private boolean active;

        public UpdateSession() {
            // The counter is static and shared by all sessions, so ids start at 1 and grow with
            // every session created.
            this.id = sessionCounter.incrementAndGet();
            this.startTime = System.currentTimeMillis();
            this.active = true;
        }

        public boolean isActive() {
            return active;
        }

        public void close() {
            this.active = false;
        }

        public int getId() {
            return id;
        }

        public long getStartTime() {
            return startTime;
        }
    }

    /**
     * Summary handed to ConsoleLog and to the completion consumer. playersChanged counts distinct
     * player UUIDs that had at least one stack rewritten, in either the fast lane or the full
     * player pass.
     */
    public record BulkUpdateReport(
            String reason,
            int worldsScanned,
            int chunksScanned,
            int playersScanned,
            int playersChanged,
            int entitiesScanned,
            int containersScanned,
            long durationMillis,
            boolean cancelled
    ) {
    }

    /**
     * All ids are lower-cased. An added id appears in addedIds, itemChangedIds and
     * behaviorChangedIds alike, and a removed id appears in removedIds and behaviorChangedIds.
     */
    public record ReloadDiff(
            Set<String> itemChangedIds,
            Set<String> behaviorChangedIds,
            Set<String> addedIds,
            Set<String> removedIds,
            int unchangedDefinitions
    ) {
        /**
         * Stores immutable copies; Set.copyOf throws on a null set or a null element, so callers
         * must pass real sets.
         */
        public ReloadDiff {
            itemChangedIds = Set.copyOf(itemChangedIds);
            behaviorChangedIds = Set.copyOf(behaviorChangedIds);
            addedIds = Set.copyOf(addedIds);
            removedIds = Set.copyOf(removedIds);
        }

        private static ReloadDiff initial() {
            return new ReloadDiff(Set.of(), Set.of(), Set.of(), Set.of(), 0);
        }

        /**
         * Decides whether queueReloadMaintenance runs the container pass or only refreshes loose
         * world items.
         */
        public boolean hasItemChanges() {
            return !itemChangedIds.isEmpty();
        }

        /**
         * Any added or removed id counts as a behavior change, even when no existing item
         * definition changed.
         */
        public boolean hasBehaviorChanges() {
            return !behaviorChangedIds.isEmpty()
                    || !addedIds.isEmpty()
                    || !removedIds.isEmpty();
        }
    }

    /**
     * True only while a session exists and has not been closed.
     */
    public boolean isInBulkUpdate() {
        return currentUpdateSession != null && currentUpdateSession.isActive();
    }

    /**
     * Closing the previous session first makes any job bound to it stop on its next tick, because
     * processTick checks session.isActive before doing work.
     */
    public UpdateSession startBulkUpdate() {
        if (currentUpdateSession != null && currentUpdateSession.isActive()) {
            currentUpdateSession.close();
        }
        currentUpdateSession = new UpdateSession();
        return currentUpdateSession;
    }

    /**
     * Safe to call with no session; the field is cleared so isInBulkUpdate turns false.
     */
    public void finishBulkUpdate() {
        if (currentUpdateSession != null) {
            currentUpdateSession.close();
            currentUpdateSession = null;
        }
    }

    /**
     * Raised once per successful reload and restored when building the snapshot fails.
     */
    public int getCurrentReloadVersion() {
        return currentReloadVersion.get();
    }

    public NamespacedKey getReloadVersionKey() {
        return reloadVersionKey;
    }

    /**
     * Startup path. Unlike reloadDefinitions it does not throw on errors: the valid subset is
     * committed, and neither the reload version nor lastReloadDiff changes.
     */
    public void loadTalismans() {
        TalismanLoader.LoadResult loaded = new TalismanLoader(plugin).loadResult();
        if (!loaded.successful()) {
            logStartupDefinitionErrors(loaded.errors());
        }
        // Committed even when some definitions were rejected, so the valid talismans work from the
        // first load.
        commitDefinitionSnapshot(buildDefinitionSnapshot(loaded.talismans()));

        if (!dropTeamsInitialized) {
            // Scoreboard team membership persists across restarts, so stale drop
            // visual entries are reconciled once on the first load.
            dropTeamsInitialized = true;
            pruneDropVisualTeams();
        }
    }

    /**
     * On startup the valid definitions are still loaded; the rejected ones are
     * reported on the console immediately so mistakes cannot remain hidden.
     */
    private void logStartupDefinitionErrors(List<TalismanLoader.LoadError> errors) {
        // A null list is reported as zero errors, and the per-error lines are skipped.
        int count = errors == null ? 0 : errors.size();
        plugin.getLogger().severe("Talisman configuration contains " + count
                + " invalid definition" + (count == 1 ? "" : "s") + " during startup.");
        if (errors != null) {
            for (TalismanLoader.LoadError error : errors) {
                plugin.getLogger().severe("  - " + error.displayTarget());
                plugin.getLogger().severe("    " + error.message());
                // The full stack trace is logged only when a config manager exists, the debug flag
                // is on and the error carries a cause.
                if (plugin.getConfigManager() != null
                        && plugin.getConfigManager().isReloadErrorDebugEnabled()
                        && error.cause() != null) {
                    plugin.getLogger().log(Level.SEVERE, "    Debug stack trace for "
                            + error.displayTarget(), error.cause());
                }
            }
        }
        plugin.getLogger().severe("Valid definitions were loaded. Fix the configuration and run /ft reload.");
        // The hint is printed whenever the debug flag is off or the config manager is missing.
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isReloadErrorDebugEnabled()) {
            plugin.getLogger().severe("Set debug.reload-errors=true in config.conf only if a full validation stack trace is needed.");
        }
    }

    /**
     * A null target set means a talisman with any id qualifies.
     */
    public void queuePriorityItemEntityUpdate(Item itemEntity) {
        queuePriorityItemEntityUpdate(itemEntity, null);
    }

    private void queuePriorityItemEntityUpdate(Item itemEntity, Set<String> targetIds) {
        // Missing or dead entities are ignored, so callers can pass stale references.
        if (itemEntity == null || itemEntity.isDead()) return;

        Talisman talisman = getFromItem(itemEntity.getItemStack());
        // Non-talisman stacks and talismans outside the target set never enter the queue.
        if (talisman == null || !matchesTarget(talisman, targetIds)) return;

        queuePriorityItemEntityId(itemEntity.getUniqueId(), targetIds);
    }

    private void queuePriorityItemEntityId(UUID entityId) {
        queuePriorityItemEntityId(entityId, null);
    }

    private void queuePriorityItemEntityId(UUID entityId, Set<String> targetIds) {
        // Set.add returns false for a UUID already queued, so a repeated request collapses into
        // the first one and keeps that request's target set.
        if (entityId == null || !queuedPriorityItemEntityIds.add(entityId)) return;

        // Targets are normalized to lower case once here, so later matching compares lower-cased
        // ids.
        queuedPriorityItemEntityUpdates.addLast(new PriorityEntityUpdate(entityId, normalizedTargetIds(targetIds)));
        ensurePriorityItemEntityUpdateTask();
    }

    private void queuePriorityItemFrameId(UUID entityId, Set<String> targetIds) {
        // Same deduplication as for dropped items; both kinds share the single priority task.
        if (entityId == null || !queuedPriorityItemFrameIds.add(entityId)) return;

        queuedPriorityItemFrameUpdates.addLast(new PriorityFrameUpdate(entityId, normalizedTargetIds(targetIds)));
        ensurePriorityItemEntityUpdateTask();
    }

    public void queueNearbyDroppedTalismansForPriorityUpdate() {
        queueNearbyDroppedTalismansForPriorityUpdate(null);
    }

    /**
     * Walks square rings of chunks around each player out to the configured radius and queues
     * every loaded chunk for a dropped-item scan. With radius 1 that is the player's own chunk at
     * distance 0 and the 8 chunks around it at distance 1, so up to 9 chunks per player.
     */
    private void queueNearbyDroppedTalismansForPriorityUpdate(Set<String> targetIds) {
        Set<String> normalizedTargets = normalizedTargetIds(targetIds);

        int radius = plugin.getConfigManager().getPriorityItemSearchRadiusChunks();
        int maxQueued = plugin.getConfigManager().getPriorityItemSearchMaxQueuedChunks();
        // A cap of zero or less disables the search entirely.
        if (maxQueued <= 0) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            World world = player.getWorld();
            Chunk playerChunk = player.getLocation().getChunk();
            int centerX = playerChunk.getX();
            int centerZ = playerChunk.getZ();

            for (int distance = 0; distance <= radius; distance++) {
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                        // Keeps only the cells on the edge of the current ring, where the larger
                        // of the two offsets equals the ring distance; inner cells were already
                        // covered by smaller rings.
                        if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) continue;
                        int x = centerX + offsetX;
                        int z = centerZ + offsetZ;
                        // Unloaded chunks are skipped and never loaded by this search.
                        if (!world.isChunkLoaded(x, z)) continue;

                        ChunkRef ref = new ChunkRef(world.getUID(), x, z);
                        // The ref is claimed first so chunks shared by nearby players are queued
                        // once. If the cap is already reached, the ref is released again so the
                        // set still matches the deque.
                        if (queuedPriorityItemSearchReferences.add(ref)) {
                            if (queuedPriorityItemSearches.size() >= maxQueued) {
                                queuedPriorityItemSearchReferences.remove(ref);
                                ensurePriorityItemEntityUpdateTask();
                                // Returning here stops the walk for every remaining player, so
                                // players earlier in the online list get their chunks queued
                                // first.
                                return;
                            }
                            queuedPriorityItemSearches.addLast(new PriorityItemSearchWork(ref, normalizedTargets));
                        }
                    }
                }
            }
        }
        // The task is started only when there is queued work.
        if (!queuedPriorityItemSearches.isEmpty()) ensurePriorityItemEntityUpdateTask();
    }

    public void queueNearbyItemFramesForPriorityUpdate() {
        queueNearbyItemFramesForPriorityUpdate(null);
    }

    /**
     * Unlike the dropped-item search, this collects one origin chunk per player first and then
     * walks the rings distance-first across all players.
     */
    private void queueNearbyItemFramesForPriorityUpdate(Set<String> targetIds) {
        Set<String> normalizedTargets = normalizedTargetIds(targetIds);
        int radius = plugin.getConfigManager().getPriorityFrameSearchRadiusChunks();
        int maxQueued = plugin.getConfigManager().getPriorityFrameSearchMaxQueuedChunks();
        if (maxQueued <= 0) return;

        List<NearbyChunkOrigin> origins = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Offline players and players standing in unloaded chunks contribute no origin.
            if (player == null || !player.isOnline()) continue;
            Chunk chunk = player.getLocation().getChunk();
            if (!chunk.isLoaded()) continue;
            origins.add(new NearbyChunkOrigin(chunk.getWorld(), chunk.getX(), chunk.getZ()));
        }

        // Rings are walked distance-first across all players, so the chunks closest
        // to every player are queued before the budget runs out on one player's area.
        for (int distance = 0; distance <= radius; distance++) {
            for (NearbyChunkOrigin origin : origins) {
                World world = origin.world();
                for (int offsetX = -distance; offsetX <= distance; offsetX++) {
                    for (int offsetZ = -distance; offsetZ <= distance; offsetZ++) {
                        if (Math.max(Math.abs(offsetX), Math.abs(offsetZ)) != distance) continue;
                        // The cap is checked before each cell, so a full deque ends the walk even
                        // when the next cell would have been a duplicate.
                        if (queuedPriorityItemFrameSearches.size() >= maxQueued) {
                            ensurePriorityItemEntityUpdateTask();
                            return;
                        }
                        int x = origin.chunkX() + offsetX;
                        int z = origin.chunkZ() + offsetZ;
                        if (!world.isChunkLoaded(x, z)) continue;
                        ChunkRef ref = new ChunkRef(world.getUID(), x, z);
                        // Chunks already queued are skipped without counting against the cap.
                        if (queuedPriorityItemFrameSearchReferences.add(ref)) {
                            queuedPriorityItemFrameSearches.addLast(new PriorityItemFrameSearchWork(ref, normalizedTargets));
                        }
                    }
                }
            }
        }
        if (!queuedPriorityItemFrameSearches.isEmpty()) ensurePriorityItemEntityUpdateTask();
    }

    public void refreshNearbyDroppedTalismansImmediately() {
        refreshNearbyDroppedTalismansImmediately(null);
    }

    /**
     * Synchronous pass over the chunk each player stands in, bounded by an update budget, a
     * candidate budget and a time deadline.
     */
    private void refreshNearbyDroppedTalismansImmediately(Set<String> targetIds) {
        Set<String> normalizedTargets = normalizedTargetIds(targetIds);

        int remainingUpdates = plugin.getConfigManager().getPriorityImmediateNearbyItemEntities();
        int remainingCandidates = plugin.getConfigManager().getPriorityImmediateNearbyItemCandidates();
        if (remainingUpdates <= 0 || remainingCandidates <= 0) return;

        // The deadline comes from the configured milliseconds per tick with a floor of 0.1 ms: 2.5
        // ms gives 2,500,000 ns, and 0 gives 100,000 ns.
        long deadlineNanos = System.nanoTime() + Math.max(100_000L,
                (long) (plugin.getConfigManager().getBulkUpdateMaxTimePerTickMillis() * 1_000_000.0D));
        Set<ChunkRef> inspected = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (remainingUpdates <= 0 || remainingCandidates <= 0 || !hasTimeRemaining(deadlineNanos)) break;
            Chunk chunk = player.getLocation().getChunk();
            if (!chunk.isLoaded()) continue;
            ChunkRef ref = new ChunkRef(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
            // Players standing in the same chunk inspect it only once.
            if (!inspected.add(ref)) continue;

            // Only the chunk each player stands in is inspected, bounded by the
            // update, candidate and time budgets.
            for (Entity entity : chunk.getEntities()) {
                // Every entity looked at uses one candidate, even if it is not an item, while only
                // rebuilt talismans use the update budget. With 50 candidates and 5 updates, the
                // scan ends after 50 entities or 5 talisman updates, whichever comes first, and
                // the return ends the scan for all players.
                if (remainingUpdates <= 0 || remainingCandidates-- <= 0 || !hasTimeRemaining(deadlineNanos)) return;
                if (!(entity instanceof Item item) || item.isDead() || !item.isValid()) continue;
                Talisman talisman = getFromItem(item.getItemStack());
                if (talisman == null || !matchesTarget(talisman, normalizedTargets)) continue;

                // The stack already matched the targets above, so it is refreshed here without a
                // further target filter.
                updateItemEntityImmediately(item, null);
                remainingUpdates--;
            }
        }
    }

    /**
     * A valid entity is refreshed right away; an entity that is not yet valid is deferred to the
     * priority queue, which checks validity again when it is drained.
     */
    public void refreshDroppedItemEntityNow(Item itemEntity) {
        if (itemEntity == null || itemEntity.isDead()) return;
        if (getFromItem(itemEntity.getItemStack()) == null) return;

        if (itemEntity.isValid()) {
            updateItemEntityImmediately(itemEntity);
        } else {
            queuePriorityItemEntityId(itemEntity.getUniqueId());
        }
    }

    public boolean updateItemEntityImmediately(Item itemEntity) {
        return updateItemEntityImmediately(itemEntity, null);
    }

    /**
     * Returns true only when the entity's stack was replaced; the visuals are reconciled whether
     * or not it changed.
     */
    private boolean updateItemEntityImmediately(Item itemEntity, Set<String> targetIds) {
        if (itemEntity == null || itemEntity.isDead() || !itemEntity.isValid()) return false;

        ItemStack original = itemEntity.getItemStack();
        if (original == null || original.getType().isAir()) return false;

        // Starts at depth 0 with no player, so a dropped bundle or shulker box has its contents
        // refreshed too.
        ItemStack updated = updateItemDeepSafely(original, null, 0, targetIds);
        // The entity's stack is written only when it differs, so unchanged drops do not get a
        // needless setItemStack call.
        boolean changed = !areItemsEqual(original, updated);
        if (changed) itemEntity.setItemStack(updated);

        // The stack is read back from the entity, so the visuals match what it now holds.
        Talisman talisman = getFromItem(itemEntity.getItemStack());
        if (talisman != null && (targetIds == null || targetIds.contains(talisman.getId().toLowerCase(Locale.ROOT)))) {
            applyVisualsToItemEntity(itemEntity, talisman);
        } else if (talisman == null && getStoredTalismanId(itemEntity.getItemStack()) != null) {
            clearDropVisuals(itemEntity);
        }
        return changed;
    }

    /**
     * Idempotent: at most one priority task exists, starting after one tick and repeating every
     * tick.
     */
    private void ensurePriorityItemEntityUpdateTask() {
        if (priorityItemEntityUpdateTask != null) return;
        priorityItemEntityUpdateTask = Bukkit.getScheduler().runTaskTimer(
                plugin,
                this::processQueuedPriorityItemEntityUpdates,
                1L,
                1L
        );
    }

    /**
     * Each tick drains the queues in a fixed order under one shared deadline: frame chunk scans,
     * frame updates, item chunk scans, item updates. Each scan feeds the update queue processed
     * right after it, so entities found early in a tick can be updated in the same tick.
     */
    private void processQueuedPriorityItemEntityUpdates() {
        long deadlineNanos = System.nanoTime() + Math.max(100_000L,
                (long) (plugin.getConfigManager().getBulkUpdateMaxTimePerTickMillis() * 1_000_000.0D));

        // A one-element array, so work.process can use up the shared candidate budget across
        // several chunks.
        int[] frameCandidateBudget = {plugin.getConfigManager().getPriorityFrameSearchCandidatesPerTick()};
        int frameChunkBudget = plugin.getConfigManager().getPriorityFrameSearchChunksPerTick();
        // A scan stays at the head until process reports it finished, so a chunk with more
        // candidates than the budget resumes on the next tick.
        while (frameChunkBudget-- > 0 && !queuedPriorityItemFrameSearches.isEmpty() && hasTimeRemaining(deadlineNanos)) {
            PriorityItemFrameSearchWork work = queuedPriorityItemFrameSearches.peekFirst();
            if (work.process(frameCandidateBudget, deadlineNanos)) {
                queuedPriorityItemFrameSearches.removeFirst();
                // The ref is released so the same chunk can be queued again by a later search.
                queuedPriorityItemFrameSearchReferences.remove(work.ref);
            }
            // The loop stops once the candidate budget is spent, even if the chunk budget is not.
            if (frameCandidateBudget[0] <= 0) break;
        }

        int frameUpdateBudget = plugin.getConfigManager().getPriorityItemFrameUpdatesPerTick();
        while (frameUpdateBudget-- > 0 && !queuedPriorityItemFrameUpdates.isEmpty() && hasTimeRemaining(deadlineNanos)) {
            PriorityFrameUpdate request = queuedPriorityItemFrameUpdates.removeFirst();
            // The id leaves the dedup set on dequeue, so the same frame can be queued again later.
            queuedPriorityItemFrameIds.remove(request.entityId());
            Entity entity = Bukkit.getEntity(request.entityId());
            // Frames that were removed or unloaded since they were queued are dropped without
            // error.
            if (entity instanceof ItemFrame frame && frame.isValid() && !frame.isDead()) {
                processItemFrame(frame, request.targetIds());
            }
        }

        int[] itemCandidateBudget = {plugin.getConfigManager().getPriorityItemSearchCandidatesPerTick()};
        int itemChunkBudget = plugin.getConfigManager().getPriorityItemSearchChunksPerTick();
        while (itemChunkBudget-- > 0 && !queuedPriorityItemSearches.isEmpty() && hasTimeRemaining(deadlineNanos)) {
            PriorityItemSearchWork work = queuedPriorityItemSearches.peekFirst();
            if (work.process(itemCandidateBudget, deadlineNanos)) {
                queuedPriorityItemSearches.removeFirst();
                queuedPriorityItemSearchReferences.remove(work.ref);
            }
            if (itemCandidateBudget[0] <= 0) break;
        }

        int itemUpdateBudget = plugin.getConfigManager().getPriorityItemEntityUpdatesPerTick();
        while (itemUpdateBudget-- > 0 && !queuedPriorityItemEntityUpdates.isEmpty() && hasTimeRemaining(deadlineNanos)) {
            PriorityEntityUpdate request = queuedPriorityItemEntityUpdates.removeFirst();
            queuedPriorityItemEntityIds.remove(request.entityId());
            Entity entity = Bukkit.getEntity(request.entityId());
            if (entity instanceof Item item && item.isValid() && !item.isDead()) {
                updateItemEntityImmediately(item, request.targetIds());
            }
        }

        // Once every deque is empty, the clear call also cancels the task; the next enqueue starts
        // a new one.
        if (queuedPriorityItemFrameUpdates.isEmpty()
                && queuedPriorityItemFrameSearches.isEmpty()
                && queuedPriorityItemEntityUpdates.isEmpty()
                && queuedPriorityItemSearches.isEmpty()) {
            clearQueuedPriorityItemEntityUpdates();
        }
    }

    /**
     * Drops all pending priority work and cancels the task; used both on shutdown and at the start
     * of every reload.
     */
    private void clearQueuedPriorityItemEntityUpdates() {
        queuedPriorityItemEntityUpdates.clear();
        queuedPriorityItemEntityIds.clear();
        queuedPriorityItemSearches.clear();
        queuedPriorityItemSearchReferences.clear();
        queuedPriorityItemFrameUpdates.clear();
        queuedPriorityItemFrameIds.clear();
        queuedPriorityItemFrameSearches.clear();
        queuedPriorityItemFrameSearchReferences.clear();
        if (priorityItemEntityUpdateTask != null) {
            priorityItemEntityUpdateTask.cancel();
            priorityItemEntityUpdateTask = null;
        }
    }

    /**
     * The running job is cancelled first, so its completion consumer still receives a cancelled
     * report before the queues and drop visuals are cleared.
     */
    public void shutdown() {
        cancelRealtimeUpdate();
        clearQueuedPriorityItemEntityUpdates();
        clearAllDropVisuals();
    }

    /**
     * Returns the diff of the committed reload, or throws DefinitionReloadException before any
     * live field changes when the loader reports errors.
     */
    public ReloadDiff reloadDefinitions() {
        // Stopping the running job and the queued priority work first means no pending work
        // continues with the target sets chosen for the previous definitions.
        cancelRealtimeUpdate();
        clearQueuedPriorityItemEntityUpdates();
        // Copies are taken before the commit, because the commit clears and refills these maps in
        // place.
        Map<String, String> previousItemHashes = new HashMap<>(talismanDefinitionHashes);
        Map<String, String> previousBehaviorHashes = new HashMap<>(talismanBehaviorHashes);
        Set<String> previousIds = new HashSet<>(talismans.keySet());

        // Construct every replacement structure before changing any live field. A
        // corrupt definition must not leave the plugin with mixed old/new caches.
        TalismanLoader.LoadResult loaded = new TalismanLoader(plugin).loadResult();
        // Any loader error rejects the whole reload; unlike startup, no partial set is committed.
        if (!loaded.successful()) throw new DefinitionReloadException(loaded.errors());
        int previousVersion = currentReloadVersion.get();

        // Increment before committing the new definitions. If cache construction
        // fails, the old definitions and the old version remain internally coherent.
        currentReloadVersion.set(previousVersion + 1);
        final DefinitionSnapshot snapshot;
        try {
            // Building the snapshot runs the item builder for every definition, which is where an
            // unexpected failure can still occur.
            snapshot = buildDefinitionSnapshot(loaded.talismans());
        } catch (RuntimeException | Error failure) {
            // The version is restored before rethrowing, so the old definitions and the old
            // version stay together.
            currentReloadVersion.set(previousVersion);
            throw failure;
        }
        commitDefinitionSnapshot(snapshot);
        // The diff is computed after the commit because it reads the freshly committed hash maps.
        lastReloadDiff = calculateReloadDiff(previousItemHashes, previousBehaviorHashes, previousIds);

        // A manual reload lets SkullUtil warn again.
        SkullUtil.resetWarning();
        return lastReloadDiff;
    }

    /**
     * Starts the post-reload work chosen by {@link #reloadDefinitions()}. When no
     * item definition changed, only loose world items are refreshed.
     */
    public void queueReloadMaintenance(Consumer<BulkUpdateReport> completion) {
        // Reads whatever reloadDefinitions stored last, so it must be called after that reload.
        ReloadDiff diff = lastReloadDiff;
        if (!diff.hasItemChanges()) {
            // Nothing to rebuild in inventories. We still complete through the
            // normal report path so the command can inform the player without
            // creating a full-inventory work item.
            startRealtimeUpdate("reload", completion, Set.of());
            return;
        }

        // Only ids whose item hash changed need stack rewrites; behavior-only changes leave stacks
        // as they are.
        Set<String> targetIds = diff.itemChangedIds();
        // Dropped talismans near players are refreshed at once and their chunks queued for the
        // priority scan, both without a target filter.
        refreshNearbyDroppedTalismansImmediately(null);
        queueNearbyDroppedTalismansForPriorityUpdate(null);
        startRealtimeUpdate("reload", completion, targetIds);
    }

    /** Reloads the definitions and queues the follow-up maintenance. */
    public void reloadTalismans(Consumer<BulkUpdateReport> completion) {
        // A rejected reload throws here, so no maintenance is queued for it.
        reloadDefinitions();
        queueReloadMaintenance(completion);
    }

    /**
     * A null target set means a full pass over every talisman id.
     */
    public boolean startRealtimeUpdate(String reason, Consumer<BulkUpdateReport> completion) {
        return startRealtimeUpdate(reason, completion, null);
    }

    /**
     * Live updates are deliberately incremental. With an empty target set only
     * loose world items are refreshed, which skips the much more expensive
     * full-container scan.
     */
    private boolean startRealtimeUpdate(String reason,
                                        Consumer<BulkUpdateReport> completion,
                                        Set<String> targetItemIds) {
        // Only one job runs at a time; a job already running completes as cancelled.
        cancelRealtimeUpdate();
        UpdateSession session = startBulkUpdate();
        // The job takes a snapshot of the online players and loaded worlds now; players who join
        // later are not part of this run.
        BulkUpdateJob job = new BulkUpdateJob(session, reason, completion, targetItemIds);
        realtimeUpdateJob = job;
        // Runs every tick; when processTick reports no remaining work, the job completes as not
        // cancelled.
        realtimeUpdateTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!job.processTick()) {
                completeRealtimeUpdate(job, false);
            }
        }, 1L, 1L);
        // An empty target set means ground items only; null and non-empty sets also refresh
        // frames, open inventories and cursors.
        boolean groundItemsOnly = targetItemIds != null && targetItemIds.isEmpty();
        if (!groundItemsOnly) {
            // The maintenance run can take many ticks, so item frames near players
            // go through the faster priority queue instead of waiting for it.
            queueNearbyItemFramesForPriorityUpdate(targetItemIds);

            // Open inventories are refreshed through the plugin's bounded queue.
            plugin.queueOpenTalismanInventoriesForRefresh(targetItemIds);

            // Items carried on the cursor are not covered by the inventory walk.
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Each online player's cursor gets its own refresh request.
                plugin.requestSafeTalismanCursorRefresh(player, targetItemIds);
            }
        }
        return true;
    }

    /**
     * Counts the players captured when the job started, not the current online count.
     */
    public int getRealtimeUpdatePlayerCount() {
        BulkUpdateJob job = realtimeUpdateJob;
        return job == null ? 0 : job.playerIds.size();
    }

    /**
     * completeRealtimeUpdate already stops the task and clears the job; the checks after it cover
     * the case where no job was set.
     */
    public void cancelRealtimeUpdate() {
        BulkUpdateJob job = realtimeUpdateJob;
        if (job != null) {
            job.cancelled = true;
            completeRealtimeUpdate(job, true);
        }
        if (realtimeUpdateTask != null) {
            realtimeUpdateTask.cancel();
            realtimeUpdateTask = null;
        }
        realtimeUpdateJob = null;
        finishBulkUpdate();
    }

    public boolean hasRealtimeUpdateInProgress() {
        return realtimeUpdateJob != null && !realtimeUpdateJob.cancelled;
    }

    private void completeRealtimeUpdate(BulkUpdateJob job, boolean cancelled) {
        // Ignores a job that has already been replaced or completed, so its report is never
        // delivered twice.
        if (job != realtimeUpdateJob) return;
        if (realtimeUpdateTask != null) {
            realtimeUpdateTask.cancel();
            realtimeUpdateTask = null;
        }
        realtimeUpdateJob = null;
        // The session is closed only if it still belongs to this job, so a session started by
        // someone else stays open.
        if (currentUpdateSession == job.session) finishBulkUpdate();

        // The report is marked cancelled if either the caller or the job itself says so.
        BulkUpdateReport report = job.toReport(cancelled || job.cancelled);
        ConsoleLog.liveUpdateCompleted(report);
        if (job.completion != null) {
            job.completion.accept(report);
        }
    }

    /**
     * Rebuilds everything from the current map; reached through getCachedTalismanItem only while
     * cacheNeedsRefresh is still true.
     */
    private void refreshTalismanCache() {
        commitDefinitionSnapshot(buildDefinitionSnapshot(talismans));
    }

    /**
     * Builds new maps only and touches no live field, so a failure leaves the current state
     * intact. Keys are lower-cased, so two loaded ids that differ only in case collapse into one
     * entry and one overwrites the other.
     */
    private DefinitionSnapshot buildDefinitionSnapshot(Map<String, Talisman> loadedTalismans) {
        Map<String, Talisman> normalized = new HashMap<>();
        for (Map.Entry<String, Talisman> entry : loadedTalismans.entrySet()) {
            normalized.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
        }
        Map<String, String> itemHashes = new HashMap<>();
        Map<String, String> behaviorHashes = new HashMap<>();

        Map<String, ItemStack> itemCache = new HashMap<>();
        for (Map.Entry<String, Talisman> entry : normalized.entrySet()) {
            String normalizedId = entry.getKey().toLowerCase(Locale.ROOT);
            // Both hashes are computed for every id before any template is built.
            itemHashes.put(normalizedId, calculateDefinitionHash(entry.getValue()));
            behaviorHashes.put(normalizedId, calculateBehaviorHash(entry.getValue()));
        }
        for (Map.Entry<String, Talisman> entry : normalized.entrySet()) {
            // Templates are built eagerly for every definition, so the first rebuild after a
            // reload does not pay for it.
            itemCache.put(entry.getKey().toLowerCase(Locale.ROOT),
                    TalismanItemBuilder.build(entry.getValue(), plugin));
        }
        // Sorted lexicographically, which gives autocomplete a stable order.
        List<String> ids = normalized.keySet().stream().sorted().toList();
        return new DefinitionSnapshot(normalized, ids, itemCache, itemHashes, behaviorHashes);
    }

    private void commitDefinitionSnapshot(DefinitionSnapshot snapshot) {
        // A new map object, so views taken before the commit keep showing the old definitions.
        talismans = new HashMap<>(snapshot.talismans());
        talismanIds = List.copyOf(snapshot.ids());
        // The cache and both hash maps are final fields, so they are cleared and refilled in place
        // rather than replaced.
        talismanItemCache.clear();
        talismanItemCache.putAll(snapshot.itemCache());
        talismanDefinitionHashes.clear();
        talismanDefinitionHashes.putAll(snapshot.itemHashes());
        talismanBehaviorHashes.clear();
        talismanBehaviorHashes.putAll(snapshot.behaviorHashes());
        cacheNeedsRefresh = false;
    }

    /**
     * Bundles everything one commit needs, so a commit never mixes parts of two different loads.
     */
    private record DefinitionSnapshot(
            Map<String, Talisman> talismans,
            List<String> ids,
            Map<String, ItemStack> itemCache,
            Map<String, String> itemHashes,
            Map<String, String> behaviorHashes) {
    }

    /** Stable hash of the configured item definition. */
    public String getDefinitionHash(String id) {
        // Lookups are case-insensitive; a null or unknown id yields the empty string.
        if (id == null) return "";
        return talismanDefinitionHashes.getOrDefault(id.toLowerCase(Locale.ROOT), "");
    }

    public NamespacedKey getDefinitionHashKey() {
        return definitionHashKey;
    }

    /**
     * Joins every field that shapes the generated stack through appendValue, then digests it.
     * Adding, removing or reordering a field changes every hash and triggers a rebuild of every
     * talisman stack.
     */
    private String calculateDefinitionHash(Talisman talisman) {
        StringBuilder source = new StringBuilder(512);
        appendValue(source, ITEM_STACK_FORMAT_VERSION);
        appendValue(source, talisman.getId());
        appendValue(source, talisman.getName());
        appendValue(source, talisman.getMaterial());
        appendValue(source, talisman.isGlow());
        appendValue(source, talisman.isUnbreakable());
        appendValue(source, talisman.getLore());
        appendValue(source, talisman.getCustomModelData());
        appendValue(source, talisman.getColor());
        appendValue(source, talisman.getDamage());
        appendValue(source, talisman.getFlags());
        appendValue(source, talisman.getRarityId());
        // The rarity's fields are folded in, so editing a rarity changes the hash of every
        // talisman that uses it; a missing rarity adds nothing.
        TalismanRarity rarity = plugin.getRarityManager().getRarity(talisman.getRarityId());
        if (rarity != null) {
            appendValue(source, rarity.getId());
            appendValue(source, rarity.getName());
            appendValue(source, rarity.getColor());
            appendValue(source, rarity.getDropGlowColor());
        }
        appendValue(source, talisman.isDisableEnchantGlow());
        appendValue(source, talisman.getMaxDurability());
        appendValue(source, talisman.getDurability());
        appendValue(source, talisman.isGlider());
        appendValue(source, talisman.isKeepDefaultAttributes());
        appendValue(source, talisman.isIgnoreKeepDefaultAttributesFeature());
        appendValue(source, talisman.isSumDefaultAttributes());
        appendValue(source, talisman.getMaxStack());
        appendValue(source, talisman.isUseMaxStack());

        // TreeMap gives the NBT entries a stable order.
        for (TalismanAttribute attribute : talisman.getAttributes()) {
            // A null attribute type is appended as the text "null" through String.valueOf.
            appendValue(source, attribute.getType() == null ? null : attribute.getType().getKey());
            appendValue(source, attribute.getAmount());
            appendValue(source, attribute.getOperation());
            appendValue(source, attribute.getSlotGroup());
        }
        for (TalismanEnchantment enchantment : talisman.getEnchantments()) {
            appendValue(source, enchantment.getEnchantment() == null ? null : enchantment.getEnchantment().getKey());
            appendValue(source, enchantment.getLevel());
        }
        // Sorting the NBT entries by key keeps the hash independent of the map's iteration order.
        new TreeMap<>(talisman.getNbt()).forEach((key, value) -> {
            appendValue(source, key);
            appendValue(source, value);
        });
        // Each config section is rendered as concise JSON; a missing section appends "null".
        appendConfig(source, talisman.getArmorTrim());
        appendConfig(source, talisman.getDropSettings());
        appendConfig(source, talisman.getFireworkData());
        appendConfig(source, talisman.getInstrumentData());
        appendConfig(source, talisman.getBookData());

        // This setting changes only the Totem of Undying item. Keeping behavior-only
        // toggles out of the common item hash avoids pointless global item refreshes,
        // but this item-specific feature mode must re-stamp the generated stack PDC.
        TalismanTotemPop totemPop = talisman.getTotemPop();
        // The marker is added only when totem pop is enabled without vanilla effects and the
        // material resolves to a Totem of Undying.
        if (totemPop != null && totemPop.enabled() && !totemPop.vanillaEffects()) {
            String materialName = talisman.getMaterial();
            // The material name is upper-cased before matching, so lower-case names in the config
            // still resolve.
            Material material = materialName == null
                    ? null
                    : Material.matchMaterial(materialName.toUpperCase(Locale.ROOT));
            if (material == Material.TOTEM_OF_UNDYING) {
                appendValue(source, "death_protection:no_vanilla_effects:v1");
            }
        }

        return digest(source);
    }

    /** Hash of rules that matter without changing the existing ItemStack model. */
    private String calculateBehaviorHash(Talisman talisman) {
        // Covers keep-on-death, durability usage, the rules fingerprint, potion effects and
        // totem-pop settings; a change here marks the id as behavior-changed without rebuilding
        // stacks.
        StringBuilder source = new StringBuilder(256);
        appendValue(source, talisman.getId());
        appendValue(source, talisman.isKeepItemOnDeath());
        appendValue(source, talisman.isDurabilityUsage());
        appendValue(source, talisman.getRulesFingerprint());
        for (TalismanEffect effect : talisman.getEffects()) {
            appendValue(source, effect.getType() == null ? null : effect.getType().getKey());
            appendValue(source, effect.getAmplifier());
            appendValue(source, effect.isAmbient());
            appendValue(source, effect.hasParticles());
            appendValue(source, effect.hasIcon());
            appendValue(source, effect.getSlots());
            appendValue(source, effect.isInventorySlot());
        }
        // Totem-pop settings are hashed even when the feature is disabled, so changing any of its
        // values counts as a behavior change.
        appendValue(source, talisman.getTotemPop().enabled());
        appendValue(source, talisman.getTotemPop().delayTicks());
        appendValue(source, talisman.getTotemPop().vanillaEffects());
        for (TalismanTotemEffect effect : talisman.getTotemPop().effects()) {
            appendValue(source, effect.type() == null ? null : effect.type().getKey());
            appendValue(source, effect.durationTicks());
            appendValue(source, effect.amplifier());
            appendValue(source, effect.ambient());
            appendValue(source, effect.particles());
            appendValue(source, effect.icon());
            appendValue(source, effect.durationMode());
        }
        return digest(source);
    }

    /**
     * Example: before {a, b}, now {b, c}, and b's item hash changed. Then added is {c}, removed is
     * {a}, itemChanged is {c, b}, behaviorChanged is {c, a} plus b only if its behavior hash also
     * changed, and unchanged is 0.
     */
    private ReloadDiff calculateReloadDiff(Map<String, String> previousItemHashes,
                                           Map<String, String> previousBehaviorHashes,
                                           Set<String> previousIds) {
        Set<String> currentIds = new HashSet<>(talismans.keySet());
        Set<String> added = new HashSet<>(currentIds);
        added.removeAll(previousIds);
        Set<String> removed = new HashSet<>(previousIds);
        removed.removeAll(currentIds);

        Set<String> itemChanged = new HashSet<>(added);
        Set<String> behaviorChanged = new HashSet<>(added);
        int unchanged = 0;
        for (String id : currentIds) {
            if (added.contains(id)) continue;
            // Objects.equals also treats a hash missing on one side as a difference.
            boolean itemSame = Objects.equals(previousItemHashes.get(id), talismanDefinitionHashes.get(id));
            boolean behaviorSame = Objects.equals(previousBehaviorHashes.get(id), talismanBehaviorHashes.get(id));
            if (!itemSame) itemChanged.add(id);
            if (!behaviorSame) behaviorChanged.add(id);
            // Counts only ids that existed before and now have both hashes equal.
            if (itemSame && behaviorSame) unchanged++;
        }
        // Removed ids affect only behavior; they are not in itemChanged, so no stacks are rebuilt
        // for them.
        behaviorChanged.addAll(removed);
        return new ReloadDiff(itemChanged, behaviorChanged, added, removed, unchanged);
    }

    /**
     * SHA-256 yields 32 bytes, which become a 64-character lower-case hex string.
     */
    private String digest(StringBuilder source) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ignored) {
            // SHA-256 is mandatory in every supported JVM; keep a safe non-security fallback.
            return Integer.toHexString(source.toString().hashCode());
        }
    }

    public ReloadDiff getLastReloadDiff() {
        return lastReloadDiff;
    }

    private void appendConfig(StringBuilder source, Config config) {
        // Concise JSON rendering keeps the text compact and consistent for identical config
        // content.
        appendValue(source, config == null ? null : config.root().render(ConfigRenderOptions.concise().setJson(true)));
    }

    // Length-prefixing prevents two adjacent values from producing the same
    // concatenated representation.
    private void appendValue(StringBuilder source, Object value) {
        // Example: values "ab" and "c" give "2:ab|1:c|", while "a" and "bc" give "1:a|2:bc|", so
        // the two inputs hash differently.
        String text = String.valueOf(value);
        source.append(text.length()).append(':').append(text).append('|');
    }

    /**
     * Тихое обновление инвентаря без вызова releaseLootTable().
     * Обходит все слоты контейнера и обновляет только предметы-талисманы.
     */
    public boolean updateInventoryTalismansQuietly(Inventory inv) {
        // Unfiltered and without a player: every talisman in the inventory is checked.
        return updateInventoryTalismansQuietly(inv, null);
    }

    public boolean updateInventoryTalismansQuietly(Inventory inv, Player player) {
        return updateInventoryTalismansQuietly(inv, player, null);
    }

    /**
     * Returns true if any slot was replaced. A holder whose loot table has not been filled yet is
     * skipped entirely, without reading its slots.
     */
    private boolean updateInventoryTalismansQuietly(Inventory inv, Player player, Set<String> targetIds) {
        if (inv == null) return false;

        // Если контейнер с loot-table ещё не заполнен — не трогаем его.
        if (hasPendingLootTable(inv.getHolder())) return false;

        boolean modified = false;

        // Slots are visited one by one, and only changed ones are written back.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType().isAir()) continue;

            // БЕРЕМ КОПИЮ, проверяем/обрабатываем, кладём обратно
            ItemStack updated = updateItemDeepSafely(item, player, 0, targetIds);
            if (!areItemsEqual(item, updated)) {
                // Only differing slots are reassigned, so untouched slots get no setItem call.
                inv.setItem(i, updated);
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Bounded refresh of a single inventory slot, so callers do not have to
     * rescan a whole container.
     */
    public boolean updateInventorySlotTalismansQuietly(Inventory inventory, int slot, Player player) {
        return updateInventorySlotTalismansQuietly(inventory, slot, player, null);
    }

    public boolean updateInventorySlotTalismansQuietly(Inventory inventory,
                                                       int slot,
                                                       Player player,
                                                       Set<String> targetIds) {
        // An out-of-range slot returns false instead of letting getItem throw.
        if (inventory == null || slot < 0 || slot >= inventory.getSize()) return false;
        ItemStack item = inventory.getItem(slot);
        if (item == null || item.getType().isAir()) return false;

        ItemStack updated = updateItemDeepSafely(item, player, 0, targetIds);
        if (areItemsEqual(item, updated)) return false;
        inventory.setItem(slot, updated);
        return true;
    }

    /**
     * Keeps the currently carried talisman aligned without scanning every
     * container in the player's inventory.
     */
    public boolean updateCursorTalismanQuietly(Player player) {
        return updateCursorTalismanQuietly(player, null);
    }

    public boolean updateCursorTalismanQuietly(Player player, Set<String> targetIds) {
        // Offline players are skipped, so a stale reference does nothing.
        if (player == null || !player.isOnline()) return false;

        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null || cursor.getType().isAir()) return false;

        ItemStack updated = updateItemDeepSafely(cursor, player, 0, targetIds);
        if (areItemsEqual(cursor, updated)) return false;

        // The cursor is written back only when the stack actually changed.
        player.setItemOnCursor(updated);
        return true;
    }

    /**
     * 1) Обновляет сам предмет, если он талисман
     * 2) Если это bundle — рекурсивно чинит содержимое
     * 3) Если это shulker box (BlockStateMeta) — рекурсивно чинит предметы внутри его Inventory
     */
    public ItemStack updateItemDeepSafely(ItemStack original, Player player) {
        return updateItemDeepSafely(original, player, 0, null);
    }

    /**
     * depth counts how far inside bundles and containers this stack sits; targetIds null means
     * every talisman id.
     */
    private ItemStack updateItemDeepSafely(ItemStack original,
                                           Player player,
                                           int depth,
                                           Set<String> targetIds) {
        if (original == null || original.getType().isAir()) return original;

        // The stack itself is rebuilt first, and then its contents are examined on the rebuilt
        // result.
        ItemStack out = updateDirectTalismanIfNeeded(original, targetIds);
        // If the rebuild produced nothing usable, the original is kept and its contents are still
        // processed.
        if (out == null || out.getType().isAir()) out = original;

        // Защита от рекурсии (bundle в bundle в …)
        if (depth >= MAX_DEEP_ITEM_UPDATE_DEPTH) return out;

        // BUNDLE
        if (isBundle(out)) {
            // Example: a bundle at depth 7 has its contents processed at depth 8, where their own
            // contents are no longer entered.
            out = updateBundleDeep(out, player, depth + 1, targetIds);
        }

        // BLOCKSTATE-контейнеры в виде предметов (shulker boxes и подобные)
        if (isInventoryBlockStateItem(out)) {
            // One stack can pass both checks; each step works on the output of the one before it.
            out = updateInventoryBlockStateItemDeep(out, player, depth + 1, targetIds);
        }

        return out;
    }

    /**
     * Returns the same instance when no rebuild is needed, so areItemsEqual in the callers
     * succeeds on identity alone.
     */
    private ItemStack updateDirectTalismanIfNeeded(ItemStack stack, Set<String> targetIds) {
        TalismanItemLookup lookup = findTalismanItem(stack);
        if (lookup == null) return stack;
        // Target sets hold lower-cased ids, so the talisman id is lower-cased before the check.
        if (targetIds != null && !targetIds.contains(lookup.talisman().getId().toLowerCase(Locale.ROOT))) {
            return stack;
        }

        // Перестраиваем ТОЛЬКО если предмет реально нужно привести в соответствие
        // с текущим определением талисмана. Иначе возвращаем оригинал как есть.
        if (!needsUpdate(lookup)) return stack;

        // Reached only for a matching talisman whose stored hash is stale or missing.
        return rebuildTalismanItem(stack, lookup);
    }

    private boolean isBundle(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return false;
        return stack.getItemMeta() instanceof BundleMeta;
    }

    /**
     * Contents are processed at the depth passed in, which the caller has already raised by one.
     */
    private ItemStack updateBundleDeep(ItemStack bundle, Player player, int depth, Set<String> targetIds) {
        if (!isBundle(bundle)) return bundle;

        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        if (meta == null) return bundle;

        List<ItemStack> items = meta.getItems(); // копия списка
        // Empty bundles are returned unchanged.
        if (items == null || items.isEmpty()) return bundle;

        boolean changed = false;
        List<ItemStack> updatedList = new ArrayList<>(items.size());

        for (ItemStack inside : items) {
            ItemStack updatedInside = inside;

            if (inside != null && !inside.getType().isAir()) {
                // глубже: могут быть shulker/bundle внутри
                updatedInside = updateItemDeepSafely(inside, player, depth, targetIds);
            }

            // Every entry is compared, including null or air entries, which stay the same instance
            // and so never count as a change.
            if (!areItemsEqual(inside, updatedInside)) {
                changed = true;
            }

            updatedList.add(updatedInside);
        }

        // Returns the original instance when nothing inside changed.
        if (!changed) return bundle;

        // меняем предмет ТОЛЬКО если реально были изменения внутри
        ItemStack out = bundle.clone();
        // The meta comes from the clone, so the original bundle is never modified.
        BundleMeta outMeta = (BundleMeta) out.getItemMeta();

        // The whole content list is replaced at once.
        outMeta.setItems(updatedList);

        // setItemMeta stores the new content list on the clone.
        out.setItemMeta(outMeta);
        return out;
    }

    private boolean isInventoryBlockStateItem(ItemStack stack) {
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) return false;
        if (!(stack.getItemMeta() instanceof BlockStateMeta blockStateMeta)) return false;
        return blockStateMeta.getBlockState() instanceof InventoryHolder;
    }

    /**
     * Для shulker-box предмета:
     * - достаём BlockState из BlockStateMeta
     * - чиним предметы внутри BlockState.getInventory()
     * - возвращаем новый предмет, если он реально изменился
     */
    private ItemStack updateInventoryBlockStateItemDeep(ItemStack containerItem, Player player, int depth, Set<String> targetIds) {
        // Returns the input stack unchanged whenever it is not a container item, still holds an
        // unfilled loot table, or nothing inside changed.
        if (containerItem == null || containerItem.getType().isAir() || !containerItem.hasItemMeta()) return containerItem;

        if (!(containerItem.getItemMeta() instanceof BlockStateMeta meta)) return containerItem;

        BlockState state = meta.getBlockState();
        if (!(state instanceof InventoryHolder holder)) return containerItem;

        // Если loot-table ещё не заполнена — не трогаем содержимое вообще.
        if (hasPendingLootTable(state)) return containerItem;

        // The block state here belongs to the item's meta; its slots are edited in place and then
        // written back through setBlockState.
        Inventory inv = holder.getInventory();
        if (inv == null || inv.getSize() <= 0) return containerItem;

        boolean changed = false;

        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack inside = inv.getItem(i);
            if (inside == null || inside.getType().isAir()) continue;

            ItemStack updatedInside = updateItemDeepSafely(inside, player, depth, targetIds);
            if (!areItemsEqual(inside, updatedInside)) {
                // Writes into the meta's block-state inventory, which is stored on the clone
                // below.
                inv.setItem(i, updatedInside);
                changed = true;
            }
        }

        // With no change, the original instance is returned and the edits above are not used.
        if (!changed) return containerItem;

        // Клонируем предмет и кладём БЛОК с изменённым инвентарём обратно в meta
        ItemStack out = containerItem.clone();
        // The clone's meta is checked again before the modified state is stored into it.
        if (out.getItemMeta() instanceof BlockStateMeta outMeta) {

            // BlockStateMeta.setBlockState() работает и для "виртуального" блока в meta.
            outMeta.setBlockState(state);
            // The modified state only reaches the item once the meta is set back on the clone.
            out.setItemMeta(outMeta);
            return out;
        }

        // Reached only if the clone's meta is not a BlockStateMeta, in which case the original
        // stack is returned.
        return containerItem;
    }

    /** Incremental maintenance run; processing is bounded by player, chunk, entity and time budgets. */
    private final class BulkUpdateJob {
        /**
         * Fast-lane stages per player: 0 held slot, 1 off hand, 2 to 5 the four armor pieces, 6 to
         * 14 hotbar slots 0 to 8, giving 15 stages.
         */
        private static final int FAST_LANE_STAGE_COUNT = 15;

        private final UpdateSession session;
        private final String reason;
        private final Consumer<BulkUpdateReport> completion;

        // Snapshot держим ТОЛЬКО ids, чтобы не держать ссылки на объекты
        private final List<UUID> playerIds;
        /**
         * World UUIDs captured at start; worlds unloaded later are skipped when reached.
         */
        private final List<UUID> worldIds;

        // null means the full maintenance pass. An empty set means only loose
        // item entities; a non-empty set limits every slower maintenance target
        // to IDs with changed definitions.
        private final Set<String> targetItemIds;
        /**
         * Derived from the normalized set, so a target set of only blank ids also makes the job
         * ground-items only.
         */
        private final boolean groundItemsOnly;

        /**
         * Wall-clock start time, used for durationMillis in the report.
         */
        private final long startedAt = System.currentTimeMillis();

        /**
         * All budgets are read once here, so config changes made during a run do not apply to it.
         */
        private final int playersPerTick;
        private final int chunksPerTick;
        private final int entitiesPerTick;
        private final int containersPerTick;
        private final int priorityPlayerSlotsPerTick;
        private final long maxTickNanos;
        private final boolean progressLogEnabled;
        private final int progressIntervalTicks;

        /**
         * A set, so a player changed in both the fast lane and the full pass is counted once.
         */
        private final Set<UUID> changedPlayerIds = new HashSet<>();
        /**
         * priorityStage and priorityPlayerCursor move together: every player goes through stage 0,
         * then every player through stage 1, and so on.
         */
        private int priorityStage;
        private int priorityPlayerCursor;
        private int playerCursor;
        private int worldCursor;
        /**
         * The loaded chunks of the current world, captured when that world is reached.
         */
        private Chunk[] currentWorldChunks;
        private int worldChunkCursor;
        /**
         * A chunk interrupted by a budget is carried over and resumed on the next tick.
         */
        private ChunkWork currentChunkWork;
        private long ticks;
        private int worldsScanned;
        private int chunksScanned;
        private int playersScanned;
        private int entitiesScanned;
        private int containersScanned;
        /**
         * Set by cancelRealtimeUpdate and checked at the start of every tick.
         */
        private boolean cancelled;

        private BulkUpdateJob(UpdateSession session,
                              String reason,
                              Consumer<BulkUpdateReport> completion,
                              Set<String> targetItemIds) {
            this.session = session;
            // A null or blank reason appears as "manual" in the report.
            this.reason = reason == null || reason.isBlank() ? "manual" : reason;
            this.completion = completion;
            // Only UUIDs are kept; players are looked up again each time they are processed.
            this.playerIds = Bukkit.getOnlinePlayers().stream()
                    .map(OfflinePlayer::getUniqueId)
                    .toList();
            this.worldIds = Bukkit.getWorlds().stream()
                    .map(WorldInfo::getUID)
                    .toList();
            // null keeps the full-pass meaning; otherwise ids are lower-cased and null or blank
            // entries dropped, so a set holding only blank ids becomes empty.
            if (targetItemIds == null) {
                this.targetItemIds = null;
            } else {
                Set<String> normalized = new HashSet<>();
                for (String id : targetItemIds) {
                    if (id != null && !id.isBlank()) normalized.add(id.toLowerCase(Locale.ROOT));
                }
                this.targetItemIds = Set.copyOf(normalized);
            }
            this.groundItemsOnly = this.targetItemIds != null && this.targetItemIds.isEmpty();

            this.playersPerTick = plugin.getConfigManager().getBulkUpdatePlayersPerTick();
            this.chunksPerTick = plugin.getConfigManager().getBulkUpdateChunksPerTick();
            this.entitiesPerTick = plugin.getConfigManager().getBulkUpdateEntitiesPerTick();
            this.containersPerTick = plugin.getConfigManager().getBulkUpdateContainersPerTick();
            this.priorityPlayerSlotsPerTick = plugin.getConfigManager().getPriorityPlayerSlotsPerTick();
            // Per-tick time budget from config milliseconds, floored at 0.1 ms.
            this.maxTickNanos = Math.max(100_000L, (long) (plugin.getConfigManager().getBulkUpdateMaxTimePerTickMillis() * 1_000_000.0D));
            this.progressLogEnabled = plugin.getConfigManager().isBulkUpdateProgressLogEnabled();
            this.progressIntervalTicks = plugin.getConfigManager().getBulkUpdateProgressIntervalTicks();
        }

        /**
         * One tick runs the fast lane, then the full player pass, then the chunk pass, each only
         * while the deadline allows. It returns whether work remains, and false completes the job.
         */
        private boolean processTick() {
            if (cancelled || !session.isActive()) return false;
            ticks++;
            long deadlineNanos = System.nanoTime() + maxTickNanos;

            if (!groundItemsOnly) {
                if (hasTimeRemaining(deadlineNanos)) {
                    processPriorityPlayerSlots(priorityPlayerSlotsPerTick, deadlineNanos);
                }
                if (hasTimeRemaining(deadlineNanos)) processPlayers(playersPerTick, deadlineNanos);
            }
            if (hasTimeRemaining(deadlineNanos)) {
                // Ground-only runs pass a container budget of zero; their chunk work returns
                // before reaching tile entities anyway.
                processChunks(chunksPerTick, entitiesPerTick, groundItemsOnly ? 0 : containersPerTick, deadlineNanos);
            }
            // Progress is logged every progressIntervalTicks ticks when enabled.
            if (progressLogEnabled && ticks % progressIntervalTicks == 0L) {
                ConsoleLog.liveUpdateProgress(reason, playersScanned, chunksScanned, entitiesScanned, containersScanned);
            }

            return hasRemainingWork();
        }

        /**
         * Round-robin across players by stage, so every player's held item is refreshed before
         * anyone's off hand, armor or hotbar.
         */
        private void processPriorityPlayerSlots(int slotBudget, long deadlineNanos) {
            if (playerIds.isEmpty()) {
                // With no players the fast lane counts as finished at once.
                priorityStage = FAST_LANE_STAGE_COUNT;
                return;
            }

            while (slotBudget-- > 0 && priorityStage < FAST_LANE_STAGE_COUNT && hasTimeRemaining(deadlineNanos)) {
                // The cursor advances even for offline players, so they still use up a slot of the
                // budget.
                UUID uuid = playerIds.get(priorityPlayerCursor++);
                Player player = Bukkit.getPlayer(uuid);
                if (player != null && player.isOnline()
                        && TalismanManager.this.updatePriorityPlayerStage(player, priorityStage, targetItemIds)) {
                    changedPlayerIds.add(uuid);
                }

                // Example: with 3 players and a budget of 4, one tick handles players 0, 1 and 2
                // at stage 0, then player 0 at stage 1.
                if (priorityPlayerCursor >= playerIds.size()) {
                    priorityPlayerCursor = 0;
                    priorityStage++;
                }
            }
        }

        /**
         * Each captured player gets exactly one full pass over their inventories.
         */
        private void processPlayers(int budget, long deadlineNanos) {
            while (budget-- > 0 && playerCursor < playerIds.size() && hasTimeRemaining(deadlineNanos)) {
                UUID uuid = playerIds.get(playerCursor++);
                Player p = Bukkit.getPlayer(uuid);
                // Offline players are skipped without counting in playersScanned, but they have
                // already used up one unit of budget.
                if (p == null || !p.isOnline()) continue;

                playersScanned++;
                // A player is counted as changed when either inventory had a slot rewritten.
                if (updatePlayerForBulkUpdate(p)) changedPlayerIds.add(uuid);
            }
        }

        private boolean updatePlayerForBulkUpdate(Player player) {
            boolean changed = false;
            // Both inventories are always visited; the compound assignment only combines the
            // results.
            changed |= TalismanManager.this.updateInventoryTalismansQuietly(player.getInventory(), player, targetItemIds);
            changed |= TalismanManager.this.updateInventoryTalismansQuietly(player.getEnderChest(), player, targetItemIds);
            // The cursor refresh is only requested here and does not count toward the changed
            // result.
            plugin.requestSafeTalismanCursorRefresh(player, targetItemIds);

            InventoryView view = player.getOpenInventory();
            // Merchant top inventories are left out of the open-inventory refresh.
            if (view != null && view.getTopInventory() != null
                    && view.getTopInventory().getType() != InventoryType.MERCHANT) {
                // The open top inventory goes through the bounded viewer refresh queue.
                plugin.queueOpenTalismanInventoryForRefresh(player, view.getTopInventory(), targetItemIds);
            }
            return changed;
        }

        /**
         * Entity and container budgets are shared by every chunk in the tick through the array.
         * The chunk budget counts chunks started, so a chunk resumed from the previous tick does
         * not use it.
         */
        private void processChunks(int chunkBudget, int entityBudget, int containerBudget, long deadlineNanos) {
            // Negative configured budgets are clamped to zero.
            int[] budgets = {Math.max(0, entityBudget), Math.max(0, containerBudget)};

            while (chunkBudget > 0 && hasTimeRemaining(deadlineNanos)) {
                if (currentChunkWork == null) {
                    ChunkRef next = nextChunkRef();
                    // No chunks are left in any world, so the chunk pass is finished.
                    if (next == null) return;
                    currentChunkWork = new ChunkWork(next);
                    chunksScanned++;
                    chunkBudget--;
                }

                // A finished chunk is dropped and the loop moves on to the next one.
                if (currentChunkWork.process(budgets, deadlineNanos)) {
                    currentChunkWork = null;
                    continue;
                }

                // Chunk не завершён (исчерпан бюджет) — выходим до следующего тика
                if (budgets[0] <= 0 || budgets[1] <= 0 || !hasTimeRemaining(deadlineNanos)) return;
            }
        }

        /**
         * Walks worlds in snapshot order and, within each world, the chunks captured when that
         * world is reached; null chunks and unloaded worlds are skipped, and null is returned once
         * all worlds are done.
         */
        private ChunkRef nextChunkRef() {
            while (true) {
                if (currentWorldChunks != null && worldChunkCursor < currentWorldChunks.length) {
                    Chunk chunk = currentWorldChunks[worldChunkCursor++];
                    if (chunk == null) continue;
                    return new ChunkRef(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
                }

                currentWorldChunks = null;
                worldChunkCursor = 0;
                if (worldCursor >= worldIds.size()) return null;

                World world = Bukkit.getWorld(worldIds.get(worldCursor++));
                if (world == null) continue;

                worldsScanned++;
                // A world counts as scanned as soon as its chunk list is taken.
                currentWorldChunks = world.getLoadedChunks();
            }
        }

        /**
         * Ground-only runs ignore both player parts and finish once the chunk walk is done.
         */
        private boolean hasRemainingWork() {
            boolean fastLaneRemaining = !playerIds.isEmpty() && priorityStage < FAST_LANE_STAGE_COUNT;
            return (!groundItemsOnly && fastLaneRemaining)
                    || (!groundItemsOnly && playerCursor < playerIds.size())
                    || currentChunkWork != null
                    || currentWorldChunks != null
                    || worldCursor < worldIds.size();
        }

        /**
         * durationMillis is measured from job creation to the moment of the report.
         */
        private BulkUpdateReport toReport(boolean wasCancelled) {
            return new BulkUpdateReport(
                    reason,
                    worldsScanned,
                    chunksScanned,
                    playersScanned,
                    changedPlayerIds.size(),
                    entitiesScanned,
                    containersScanned,
                    System.currentTimeMillis() - startedAt,
                    wasCancelled
            );
        }

        /**
         * Resumable scan of one chunk: its entities and tile entities are captured once on the
         * first visit and then worked through with cursors across ticks.
         */
        private final class ChunkWork {
            private final ChunkRef ref;
            private List<Entity> otherRelevantEntities;
            private BlockState[] tileStates;
            private int otherEntityCursor;
            private int tileCursor;
            private boolean entitiesInitialized;
            private boolean tilesInitialized;

            private ChunkWork(ChunkRef ref) {
                this.ref = ref;
            }

            private boolean process(int[] budgets, long deadlineNanos) {
                World world = Bukkit.getWorld(ref.worldId());
                // A chunk that is no longer loaded counts as finished, so it is never loaded again
                // just for this pass.
                if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) return true;

                Chunk chunk = world.getChunkAt(ref.x(), ref.z());

                // Entities are captured only on the first visit; later visits reuse the same list.
                initializeEntities(chunk);
                while (otherEntityCursor < otherRelevantEntities.size()
                        && budgets[0] > 0
                        && hasTimeRemaining(deadlineNanos)) {
                    Entity entity = otherRelevantEntities.get(otherEntityCursor++);
                    // The entity budget is used even for entities that turn out to be invalid or
                    // dead.
                    --budgets[0];
                    if (entity == null || !entity.isValid() || entity.isDead()) continue;
                    // Ground-only runs pass null here; dropped items are refreshed without a
                    // target filter either way.
                    processEntityForBulkUpdate(entity, groundItemsOnly ? null : targetItemIds);
                    entitiesScanned++;
                }
                // All entities must be finished before tile entities start.
                if (otherEntityCursor < otherRelevantEntities.size()) return false;
                // Ground-only runs never touch containers.
                if (groundItemsOnly) return true;

                // loadChunk() is intentionally avoided. If the chunk is not already
                // present at this moment, there is no ticket this pass should hold.
                initializeTiles(chunk);
                while (tileCursor < tileStates.length && hasTimeRemaining(deadlineNanos)) {
                    BlockState state = tileStates[tileCursor];
                    // Tile entities without an inventory are skipped without using the container
                    // budget.
                    if (!(state instanceof InventoryHolder holder)) {
                        tileCursor++;
                        continue;
                    }
                    // The budget is checked before the cursor moves, so this container is retried
                    // first on the next tick.
                    if (budgets[1] <= 0) return false;
                    tileCursor++;
                    --budgets[1];
                    // A container with an unfilled loot table uses budget but is neither read nor
                    // counted in containersScanned.
                    if (hasPendingLootTable(state)) continue;

                    TalismanManager.this.updateInventoryTalismansQuietly(
                            holder.getInventory(), null, targetItemIds);
                    containersScanned++;
                }
                // Finished only once every tile entity has been visited.
                return tileCursor >= tileStates.length;
            }

            private void initializeEntities(Chunk chunk) {
                if (entitiesInitialized) return;
                entitiesInitialized = true;
                otherRelevantEntities = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    // Players are left out here because the player passes cover them.
                    if (entity == null || entity instanceof Player) continue;
                    if (entity instanceof Item) {
                        otherRelevantEntities.add(entity);
                    } else if (!groundItemsOnly && isRelevantMaintenanceEntity(entity)) {
                        otherRelevantEntities.add(entity);
                    }
                }
            }

            private void initializeTiles(Chunk chunk) {
                if (tilesInitialized) return;
                tilesInitialized = true;
                // The tile entities are captured once, on the first visit, and then walked with
                // tileCursor.
                tileStates = chunk.getTileEntities(false);
            }
        }
    }

    /**
     * On its first visit it records frames in the chunk that show a matching talisman; later calls
     * hand those frames to the frame update queue within the candidate budget.
     */
    private final class PriorityItemFrameSearchWork {
        private final ChunkRef ref;
        private final Set<String> targetIds;
        private List<UUID> frameIds;
        private int cursor;
        private boolean initialized;

        private PriorityItemFrameSearchWork(ChunkRef ref, Set<String> targetIds) {
            this.ref = ref;
            this.targetIds = targetIds;
        }

        private boolean process(int[] candidateBudget, long deadlineNanos) {
            World world = Bukkit.getWorld(ref.worldId());
            // An unloaded or missing chunk counts as finished and is never loaded.
            if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) return true;
            Chunk chunk = world.getChunkAt(ref.x(), ref.z());
            if (!initialized) {
                initialized = true;
                frameIds = new ArrayList<>();
                // The talisman and target check happens when the frames are captured; validity is
                // checked again when each frame is queued.
                for (Entity entity : chunk.getEntities()) {
                    if (!(entity instanceof ItemFrame frame) || !frame.isValid() || frame.isDead()) continue;
                    ItemStack item = frame.getItem();
                    Talisman talisman = getFromItem(item);
                    if (talisman != null && matchesTarget(talisman, targetIds)) {
                        frameIds.add(frame.getUniqueId());
                    }
                }
            }

            while (cursor < frameIds.size() && candidateBudget[0] > 0 && hasTimeRemaining(deadlineNanos)) {
                UUID entityId = frameIds.get(cursor++);
                // Each recorded frame uses one candidate, whether or not it still exists.
                --candidateBudget[0];
                Entity entity = Bukkit.getEntity(entityId);
                if (entity instanceof ItemFrame frame && frame.isValid() && !frame.isDead()) {
                    // queuePriorityItemFrameId drops frames that are already queued.
                    queuePriorityItemFrameId(frame.getUniqueId(), targetIds);
                }
            }
            return cursor >= frameIds.size();
        }
    }

    /**
     * Unlike the frame search, this captures every item entity in the chunk and leaves the
     * talisman check to the moment each item is queued.
     */
    private final class PriorityItemSearchWork {
        private final ChunkRef ref;
        private final Set<String> targetIds;
        private List<UUID> itemIds;
        private int cursor;
        private boolean initialized;

        private PriorityItemSearchWork(ChunkRef ref, Set<String> targetIds) {
            this.ref = ref;
            this.targetIds = targetIds;
        }

        private boolean process(int[] candidateBudget, long deadlineNanos) {
            World world = Bukkit.getWorld(ref.worldId());
            if (world == null || !world.isChunkLoaded(ref.x(), ref.z())) return true;
            Chunk chunk = world.getChunkAt(ref.x(), ref.z());
            if (!initialized) {
                initialized = true;
                itemIds = new ArrayList<>();
                for (Entity entity : chunk.getEntities()) {
                    // All live item entities are recorded, talisman or not.
                    if (entity instanceof Item item && item.isValid() && !item.isDead()) {
                        itemIds.add(item.getUniqueId());
                    }
                }
            }

            while (cursor < itemIds.size() && candidateBudget[0] > 0 && hasTimeRemaining(deadlineNanos)) {
                UUID entityId = itemIds.get(cursor++);
                --candidateBudget[0];
                Entity entity = Bukkit.getEntity(entityId);
                if (entity instanceof Item item && item.isValid() && !item.isDead()) {
                    // The talisman and target filtering happens inside this call.
                    queuePriorityItemEntityUpdate(item, targetIds);
                }
            }
            return cursor >= itemIds.size();
        }
    }

    /**
     * null stays null, meaning every id; an empty set stays empty; otherwise blank entries are
     * dropped and the rest lower-cased into an immutable set.
     */
    private Set<String> normalizedTargetIds(Set<String> targetIds) {
        if (targetIds == null) return null;
        if (targetIds.isEmpty()) return Set.of();
        Set<String> normalized = new HashSet<>();
        for (String id : targetIds) {
            if (id != null && !id.isBlank()) normalized.add(id.toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(normalized);
    }

    /**
     * A null target set matches every talisman, while an empty set matches none.
     */
    private boolean matchesTarget(Talisman talisman, Set<String> targetIds) {
        return talisman != null && (targetIds == null
                || targetIds.contains(talisman.getId().toLowerCase(Locale.ROOT)));
    }

    /**
     * The world reference and chunk coordinates of one player's position, taken before the ring
     * walk.
     */
    private record NearbyChunkOrigin(World world, int chunkX, int chunkZ) {
    }

    private record PriorityEntityUpdate(UUID entityId, Set<String> targetIds) {
    }

    private record PriorityFrameUpdate(UUID entityId, Set<String> targetIds) {
    }

    /**
     * Identifies a chunk by world UUID and coordinates; record equality is what the deduplication
     * sets rely on.
     */
    private record ChunkRef(UUID worldId, int x, int z) {
    }

    /**
     * Dropped items always qualify; other entities qualify when they can carry items.
     */
    private boolean isRelevantMaintenanceEntity(Entity entity) {
        if (entity == null || entity instanceof Player) return false;

        if (entity instanceof Item) return true;

        // Entities that can hold talisman items: frames, armor stands and inventory holders.
        return entity instanceof ItemFrame || entity instanceof ArmorStand || entity instanceof InventoryHolder;
    }

    /**
     * Loot-table containers are intentionally opaque when still unopened. The
     * game fills them only after their authoritative open path, so background
     * maintenance is deferred and must never call {@code getInventory()}.
     */
    private boolean hasPendingLootTable(Object holder) {
        // A holder with no loot table, or one already filled, is treated as ready; anything that
        // is not a LootableInventory returns false.
        return holder instanceof LootableInventory lootable
                && lootable.hasLootTable()
                && !lootable.hasBeenFilled();
    }

    /**
     * Compared against System.nanoTime; every budgeted loop checks this before each unit of work.
     */
    private boolean hasTimeRemaining(long deadlineNanos) {
        return System.nanoTime() < deadlineNanos;
    }

    /**
     * Runs one fast-lane stage for one player and returns true only when a stack was rewritten.
     */
    private boolean updatePriorityPlayerStage(Player player, int stage, Set<String> targetIds) {
        if (player == null || !player.isOnline()) return false;
        PlayerInventory inventory = player.getInventory();
        if (stage == 0) {
            // Stage 0 refreshes whichever hotbar slot the player currently holds.
            return updateInventorySlotTalismansQuietly(inventory, inventory.getHeldItemSlot(), player, targetIds);
        }
        if (stage == 1) {
            ItemStack current = inventory.getItemInOffHand();
            ItemStack updated = updateItemDeepSafely(current, player, 0, targetIds);
            // An unchanged off-hand item is left untouched.
            if (areItemsEqual(current, updated)) return false;
            inventory.setItemInOffHand(updated);
            return true;
        }
        if (stage >= 2 && stage <= 5) {
            // Stages 2 to 5 map to helmet, chestplate, leggings and boots in that order.
            ItemStack current = switch (stage) {
                case 2 -> inventory.getHelmet();
                case 3 -> inventory.getChestplate();
                case 4 -> inventory.getLeggings();
                default -> inventory.getBoots();
            };
            ItemStack updated = updateItemDeepSafely(current, player, 0, targetIds);
            if (areItemsEqual(current, updated)) return false;
            switch (stage) {
                case 2 -> inventory.setHelmet(updated);
                case 3 -> inventory.setChestplate(updated);
                case 4 -> inventory.setLeggings(updated);
                default -> inventory.setBoots(updated);
            }
            return true;
        }

        // Stages 6..14 cover the hot-bar; the held slot was already handled in stage 0.
        int hotbarSlot = stage - 6;
        // Example: stage 6 maps to hotbar slot 0, and it is skipped when slot 0 is the held slot;
        // stages past 14 map beyond slot 8 and do nothing.
        if (hotbarSlot < 0 || hotbarSlot > 8 || hotbarSlot == inventory.getHeldItemSlot()) return false;
        return updateInventorySlotTalismansQuietly(inventory, hotbarSlot, player, targetIds);
    }

    /**
     * Dispatch order matters: item frames and armor stands are matched before the generic
     * inventory holder check.
     */
    private void processEntityForBulkUpdate(Entity entity, Set<String> targetIds) {
        if (entity instanceof Player) return;

        // Dropped items are rebuilt without a target filter.
        if (entity instanceof Item item) {
            // Это дешёвое обновление: просто исправляем stack, без TP/teleport.
            updateItemEntityImmediately(item, null);
            return;
        }

        // Item frames use the target set passed in.
        if (entity instanceof ItemFrame frame) {
            processItemFrame(frame, targetIds);
            return;
        }

        if (entity instanceof ArmorStand stand) {
            processArmorStand(stand, targetIds);
            return;
        }

        if (entity instanceof InventoryHolder holder) {
            // Entity containers with an unfilled loot table are left unopened.
            if (hasPendingLootTable(entity)) return;
            updateInventoryTalismansQuietly(holder.getInventory(), null, targetIds);
        }
    }

    /**
     * The frame's item is written back only when it changed.
     */
    private void processItemFrame(ItemFrame frame, Set<String> targetIds) {
        ItemStack stack = frame.getItem();
        ItemStack updated = updateItemDeepSafely(stack, null, 0, targetIds);
        if (!areItemsEqual(stack, updated)) {
            frame.setItem(updated);
        }
    }

    private void processArmorStand(ArmorStand stand, Set<String> targetIds) {
        // Stands without equipment are skipped.
        if (stand.getEquipment() == null) return;

        // Changed items must be written back through the EntityEquipment setters.
        updateEquipment(stand.getEquipment(), targetIds);
    }

    private void updateEquipment(EntityEquipment equipment, Set<String> targetIds) {
        // Armor is written back with one setArmorContents call when any piece changed.
        ItemStack[] armor = equipment.getArmorContents(); // индекс 0..3
        boolean changedArmor = false;

        for (int i = 0; i < armor.length; i++) {
            ItemStack armorItem = armor[i];
            ItemStack updated = updateItemDeepSafely(armorItem, null, 0, targetIds);
            if (!areItemsEqual(armorItem, updated)) {
                armor[i] = updated;
                changedArmor = true;
            }
        }

        if (changedArmor) {
            equipment.setArmorContents(armor); // обязательно персистим
        }

        // hands
        ItemStack main = equipment.getItemInMainHand();
        // Each hand is compared and written back separately.
        ItemStack updatedMain = updateItemDeepSafely(main, null, 0, targetIds);
        if (!areItemsEqual(main, updatedMain)) {
            equipment.setItemInMainHand(updatedMain);
        }

        ItemStack off = equipment.getItemInOffHand();
        ItemStack updatedOff = updateItemDeepSafely(off, null, 0, targetIds);
        if (!areItemsEqual(off, updatedOff)) {
            equipment.setItemInOffHand(updatedOff);
        }
    }

    // ПРОВЕРКА И ОБНОВЛЕНИЕ

    /**
     * Обрабатывает ТОЛЬКО прямые предметы-талисманы.
     * Содержимое bundle/shulker этим методом не проверяется.
     */
    public boolean needsUpdate(ItemStack item) {
        // Only the stack itself is checked; bundle or container contents are not.
        TalismanItemLookup lookup = findTalismanItem(item);
        return lookup != null && needsUpdate(lookup);
    }

    /**
     * A stack carrying the reload-version marker is always rebuilt; otherwise it is rebuilt unless
     * its stored definition hash equals the current one.
     */
    private boolean needsUpdate(TalismanItemLookup lookup) {
        PersistentDataContainer pdc = lookup.meta().getPersistentDataContainer();

        // Предметы со старой меткой версии, а также с отсутствующим или другим
        // definition-hash обязаны пройти полный rebuild.

        if (pdc.has(reloadVersionKey, PersistentDataType.INTEGER)) return true;
        // The current hash for the talisman's id, looked up case-insensitively.
        String currentDefinitionHash = getDefinitionHash(lookup.talisman().getId());
        String storedDefinitionHash = pdc.get(definitionHashKey, PersistentDataType.STRING);
        // Any other case, including a missing stored hash, leads to a rebuild.
        if (storedDefinitionHash != null && storedDefinitionHash.equals(currentDefinitionHash)) return false;

        return true;
    }

    /**
     * ОБНОВЛЕНИЕ КОНКРЕТНОГО ПРЕДМЕТА.
     * Никаких NBT-операций здесь нет: только "чистый" ItemStack rebuild.
     */
    public ItemStack updateItemStackSafely(ItemStack original, Player player) {
        // player при rebuild не используется
        TalismanItemLookup lookup = findTalismanItem(original);
        // Rebuilds unconditionally, without consulting needsUpdate or any target set.
        if (lookup == null) return original;
        return rebuildTalismanItem(original, lookup);
    }

    /**
     * Clones the current template, keeps the stack size, carries the damage over within the new
     * limit, copies PDC entries outside the plugin's namespace, and stamps the id and current
     * definition hash.
     */
    private ItemStack rebuildTalismanItem(ItemStack original, TalismanItemLookup lookup) {
        if (original == null || original.getType().isAir()) return original;

        Talisman t = lookup.talisman();
        // The stack size is kept, while everything else starts from the template.
        int amount = original.getAmount();

        // 1) Берём шаблон или строим
        ItemStack template = getCachedTalismanItem(t.getId());
        // Falls back to building a template directly when the cache has none.
        if (template == null || template.getType().isAir()) template = TalismanItemBuilder.build(t, plugin);
        if (template == null || template.getType().isAir()) {
            plugin.getLogger().warning("Skipping unsafe talisman rebuild for '" + t.getId()
                    + "': generated template is empty.");
            // With an empty template the original stack is kept, so the item is never replaced by
            // air.
            return original;
        }

        // 2) Клонируем шаблон
        ItemStack updated = template.clone();
        // The template is cloned, so the cached template itself is never modified.
        updated.setAmount(amount);

        ItemMeta originalMeta = lookup.meta();
        ItemMeta updatedMeta = updated.getItemMeta();
        // Without metas the plain template clone is returned, with no damage carried over and no
        // markers.
        if (originalMeta == null || updatedMeta == null) return updated;

        // 3) УМНАЯ ПЕРЕНОСКА ПРОЧНОСТИ (damage)
        // Для Damageable: переносим damage из старого предмета, но ограничиваем сверху
        // maxDurability/vanilla max damage, который теперь приходит из талисмана/шаблона.
        if (originalMeta instanceof Damageable originalDamage && updatedMeta instanceof Damageable updatedDamage) {

            // Считаем максимум
            int max = -1;

            // Если в конфиге явно задан maxDurability — используем его
            if (t.getMaxDurability() > 0) {
                // The maximum comes from the configured max durability first, then the template's
                // own max damage, then the material's vanilla durability.
                max = t.getMaxDurability();
                // гарантируем, что новый метадата тоже имеет max damage
                try {
                    // Exceptions from the meta setters are swallowed, so the rebuild continues
                    // with whatever the template already has.
                    updatedDamage.setMaxDamage(max);
                } catch (Exception ignored) {
                }
            }

            // Если max всё ещё не задан — попробуем взять из updatedDamage (если там уже был)
            try {
                if (max <= 0 && updatedDamage.hasMaxDamage()) {
                    max = updatedDamage.getMaxDamage();
                }
            } catch (Exception ignored) {
            }

            // Если всё ещё не понятно max — используем vanilla material max durability
            if (max <= 0) {
                // Used only when neither the config nor the template gives a maximum.
                int vanilla = updated.getType().getMaxDurability();
                if (vanilla > 0) {
                    max = vanilla;
                    try {
                        if (!updatedDamage.hasMaxDamage()) updatedDamage.setMaxDamage(max);
                    } catch (Exception ignored) {
                    }
                }
            }

            if (max > 0) {
                int dmg = originalDamage.getDamage();
                // Example: old damage 300 with a maximum of 250 becomes 250, and a negative damage
                // becomes 0.
                int clamped = Math.max(0, Math.min(dmg, max));

                // Если max damage ещё не задан — выставляем его, затем clamped damage.
                try {
                    if (!updatedDamage.hasMaxDamage()) {
                        updatedDamage.setMaxDamage(max);
                    }
                    updatedDamage.setDamage(clamped);
                } catch (Exception ignored) {
                }
            }
        }


        // 4) ПЕРЕНОСКА ТОЛЬКО НЕ-ПЛАГИННЫХ PDC КЛЮЧЕЙ
        // Логика:
        //  - берём external PDC (все ключи старого предмета)
        //  - удаляем любые ключи с namespace == нашего плагина
        //  - копируем результат в updated meta PDC
        //
        // Это гарантирует: внешние данные сохраняются, а наши (плагинные) обновляются
        // строго шаблоном/актуальной логикой.
        PersistentDataContainer sourcePdc = originalMeta.getPersistentDataContainer();
        PersistentDataContainer targetPdc = updatedMeta.getPersistentDataContainer();

        NamespacedKey talismanKey = plugin.getConfigManager().talismansKey();

        // A fresh, empty container from the target's adapter context, used as scratch space.
        PersistentDataContainer externalPdc = targetPdc.getAdapterContext().newPersistentDataContainer();
        // Copies every entry of the old stack, replacing any existing ones.
        sourcePdc.copyTo(externalPdc, true);

        for (NamespacedKey key : externalPdc.getKeys()) {
            // Namespaces are compared with the plugin name ignoring case, so the plugin's own keys
            // are dropped and the template's values stay.
            if (key.getNamespace().equalsIgnoreCase(plugin.getName())) {
                externalPdc.remove(key);
            }
        }

        // Foreign entries from the old stack overwrite same-named entries from the template.
        externalPdc.copyTo(targetPdc, true);

        // Обязательно проставим наши обязательные ключи
        targetPdc.set(talismanKey, PersistentDataType.STRING, t.getId());
        // The legacy marker is removed, so needsUpdate stops forcing a rebuild of this stack.
        targetPdc.remove(reloadVersionKey);
        // The current hash is stamped, so the next needsUpdate check on this stack returns false
        // until the definition changes.
        targetPdc.set(definitionHashKey, PersistentDataType.STRING, getDefinitionHash(t.getId()));

        updated.setItemMeta(updatedMeta);
        return updated;
    }


    /** Совместимость */
    public ItemStack updateItemStackSafely(ItemStack original) {
        // Rebuild without a player, which the rebuild does not use anyway.
        return updateItemStackSafely(original, null);
    }

    /** Полное сравнение двух ItemStack */
    public boolean areItemsEqual(ItemStack a, ItemStack b) {
        // Identity covers the common case where no rebuild happened and the same instance came
        // back.
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Compares type, amount, whether a meta exists, and the metas themselves.
        return a.getType() == b.getType() &&
                a.getAmount() == b.getAmount() &&
                a.hasItemMeta() == b.hasItemMeta() &&
                (!a.hasItemMeta() || a.getItemMeta().equals(b.getItemMeta()));
    }

    /**
     * The id is lower-cased; before the first commit this can trigger a full snapshot build.
     */
    private ItemStack getCachedTalismanItem(String id) {
        if (cacheNeedsRefresh) refreshTalismanCache();
        return talismanItemCache.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * Visual treatment of items while they are loose in the world: the optional
     * custom name and the optional coloured glow.
     */
    public void applyVisualsToItemEntity(Item itemEntity, Talisman t) {
        // Name and glow are read from the talisman's drop settings, each defaulting to off.
        ItemStack stack = itemEntity.getItemStack();

        // A missing path or a read error counts as false.
        boolean showName = getDropBoolean(t, "displayNameDrop", false);
        if (showName) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                // Uses the stack's display name if it has one, otherwise the translatable name of
                // its material.
                Component nameToShow = meta.hasDisplayName()
                        ? meta.displayName()
                        : Component.translatable(stack.getType().translationKey());

                if (nameToShow != null) {
                    itemEntity.customName(nameToShow);
                    itemEntity.setCustomNameVisible(true);
                }
            }
        } else {
            // Turning the name off also clears any previously set custom name.
            itemEntity.setCustomNameVisible(false);
            itemEntity.customName(null);
        }

        boolean showGlow = getDropBoolean(t, "glowDrop", false);
        if (showGlow) {
            itemEntity.setGlowing(true);
            // An explicit drop glow colour wins, then the rarity's glow colour; with neither,
            // applyScoreboardColor uses white.
            String finalColor = getDropString(t, "glowDropColor", null);
            if (finalColor == null || finalColor.isBlank()) {
                TalismanRarity rarity = plugin.getRarityManager().getRarity(t.getRarityId());
                if (rarity != null && rarity.getDropGlowColor() != null) {
                    finalColor = rarity.getDropGlowColor();
                }
            }
            applyScoreboardColor(itemEntity, finalColor);
        } else {
            itemEntity.setGlowing(false);
            removeScoreboardColor(itemEntity);
        }
    }

    /**
     * Scoreboard entity teams persist in the server scoreboard. This plugin uses
     * only this colour team for the optional drop glow and removes it as soon as
     * that visual is disabled or replaced.
     */
    private void applyScoreboardColor(Item entity, String colorName) {
        // All failures are swallowed, so a scoreboard problem only loses the colour and never
        // blocks the item update.
        try {
            ChatColor color;
            try {
                // Example: "red" becomes RED; any name that is not a ChatColor constant falls back
                // to WHITE.
                color = ChatColor.valueOf(colorName == null ? "WHITE" : colorName.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                color = ChatColor.WHITE;
            }

            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            String entry = entity.getUniqueId().toString();
            // The entity first leaves any earlier drop colour team, so it sits in only one colour
            // team at a time.
            removeScoreboardColor(entry, scoreboard);
            // One team per colour, named with the current prefix and the colour name, created on
            // first use and given that colour.
            String teamName = DROP_TEAM_PREFIX + color.name();
            Team team = scoreboard.getTeam(teamName);
            if (team == null) {
                team = scoreboard.registerNewTeam(teamName);
                team.setColor(color);
            }
            if (!team.hasEntry(entry)) {
                team.addEntry(entry);
            }
        } catch (Exception ignored) {
        }
    }

    /** Removes the only visual team state owned by FunTalismans from one entity. */
    private void removeScoreboardColor(Item entity) {
        // Null-safe; delegates to the UUID form.
        if (entity != null) removeScoreboardColor(entity.getUniqueId());
    }

    /**
     * Works by UUID alone, so it also clears entries of entities that no longer exist.
     */
    public void removeScoreboardColor(UUID entityId) {
        if (entityId == null) return;
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            removeScoreboardColor(entityId.toString(), scoreboard);
        } catch (Exception ignored) {
        }
    }

    private void removeScoreboardColor(String entry, Scoreboard scoreboard) {
        // An entry is removed only from a drop visual team; other teams are left alone.
        Team team = scoreboard.getEntryTeam(entry);
        if (team != null && isDropVisualTeam(team)) {
            team.removeEntry(entry);
        }
    }

    /** Removes every visual that may have been applied to a dropped talisman. */
    public void clearDropVisuals(Item itemEntity) {
        // Null-safe, so callers need not check the entity first.
        if (itemEntity == null) return;
        itemEntity.setGlowing(false);
        itemEntity.setCustomNameVisible(false);
        itemEntity.customName(null);
        removeScoreboardColor(itemEntity);
    }

    /**
     * Refreshes the visuals of a still-existing dropped item, or drops its
     * scoreboard team entry when the entity is gone.
     */
    public void reconcileDroppedItemVisuals(UUID entityId) {
        // Null ids are ignored.
        if (entityId == null) return;

        Entity entity = Bukkit.getEntity(entityId);
        if (entity instanceof Item item && item.isValid() && !item.isDead()) {
            // A live item is refreshed in full, which also re-applies or clears its visuals.
            updateItemEntityImmediately(item);
        } else {
            removeScoreboardColor(entityId);
        }
    }

    /**
     * A typed config read can throw on a wrong value type; any such error yields the fallback.
     */
    private boolean getDropBoolean(Talisman talisman, String path, boolean fallback) {
        try {
            return talisman != null
                    && talisman.getDropSettings() != null
                    && talisman.getDropSettings().hasPath(path)
                    ? talisman.getDropSettings().getBoolean(path)
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as getDropBoolean, for string settings.
     */
    private String getDropString(Talisman talisman, String path, String fallback) {
        try {
            return talisman != null
                    && talisman.getDropSettings() != null
                    && talisman.getDropSettings().hasPath(path)
                    ? talisman.getDropSettings().getString(path)
                    : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Prefix for the current colour teams; any team name with it counts as a drop visual team.
     */
    private static final String DROP_TEAM_PREFIX = "FunT_";

    // Older team prefix, still recognised so its entries can be cleaned up.
    private static final String LEGACY_DROP_TEAM_PREFIX = "FT_";

    /**
     * Teams with the current prefix always match; teams with the older prefix match only when the
     * rest is a ChatColor constant name, so "FT_RED" matches and "FT_other" does not.
     */
    private boolean isDropVisualTeam(Team team) {
        if (team == null) return false;
        String name = team.getName();
        if (name.startsWith(DROP_TEAM_PREFIX)) return true;
        if (!name.startsWith(LEGACY_DROP_TEAM_PREFIX)) return false;
        try {
            ChatColor.valueOf(name.substring(LEGACY_DROP_TEAM_PREFIX.length()));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Disable-time cleanup for loaded items. Unloaded items are handled by startup pruning. */
    private void clearAllDropVisuals() {
        // Teams and entries are copied before iterating, because entries are removed during the
        // loop.
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            for (Team team : new ArrayList<>(scoreboard.getTeams())) {
                if (!isDropVisualTeam(team)) continue;
                for (String entry : new HashSet<>(team.getEntries())) {
                    try {
                        // An entry that is not a UUID throws here, which skips only the visual
                        // reset for that entry.
                        Entity entity = Bukkit.getEntity(UUID.fromString(entry));
                        if (entity instanceof Item item) {
                            item.setGlowing(false);
                            item.setCustomNameVisible(false);
                            item.customName(null);
                        }
                    } catch (IllegalArgumentException ignored) {
                        // A corrupted entry should not block removal of the team.
                    }
                    // Every entry is removed from the team, whether or not its entity was found.
                    team.removeEntry(entry);
                }
            }
        } catch (RuntimeException ignored) {
            // Disable must continue even if visual cleanup fails.
        }
    }

    /** One-time startup reconciliation of stale drop visual team entries. */
    private void pruneDropVisualTeams() {
        // Entries that are not UUIDs are removed; valid talisman items that can be found are
        // refreshed, and every other entry is removed.
        try {
            Scoreboard scoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
            for (Team team : new ArrayList<>(scoreboard.getTeams())) {
                if (!isDropVisualTeam(team)) continue;
                for (String entry : new HashSet<>(team.getEntries())) {
                    UUID entityId;
                    try {
                        entityId = UUID.fromString(entry);
                    } catch (IllegalArgumentException ignored) {
                        team.removeEntry(entry);
                        continue;
                    }

                    // Bukkit.getEntity finds only loaded entities, so entries for entities in
                    // unloaded chunks are removed here.
                    Entity entity = Bukkit.getEntity(entityId);
                    if (entity instanceof Item item
                            && item.isValid()
                            && !item.isDead()
                            && getStoredTalismanId(item.getItemStack()) != null) {
                        // The refresh re-applies or clears the visuals according to the current
                        // definition.
                        updateItemEntityImmediately(item);
                    } else {
                        team.removeEntry(entry);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // Startup must not fail solely because of optional visual reconciliation.
        }
    }

    // ТАЛИСМАНЫ

    private record TalismanItemLookup(Talisman talisman, ItemMeta meta) {
    }

    /**
     * Lookup is case-insensitive, and legacy ids are mapped to their current ids before the
     * lookup.
     */
    public Talisman getTalisman(String id) {
        if (id == null || id.isBlank()) return null;
        String normalizedId = id.toLowerCase(Locale.ROOT);
        // Ids without an alias are looked up as they are.
        String resolvedId = LEGACY_TALISMAN_ID_ALIASES.getOrDefault(normalizedId, normalizedId);
        return talismans.get(resolvedId);
    }

    public Map<String, Talisman> getTalismans() {
        // A read-only view of the current map; after a reload it still refers to the map it was
        // created from.
        return Collections.unmodifiableMap(talismans);
    }

    /**
     * Consumers that request autocomplete on each keystroke must not copy the
     * complete catalog every time. The returned list is replaced only during a
     * successful definition load/reload.
     */
    public List<String> getTalismanIds() {
        // Returned without copying; the list itself is immutable.
        return talismanIds;
    }

    /**
     * Null when the stack carries no plugin id or the id matches no loaded definition.
     */
    public Talisman getFromItem(ItemStack item) {
        TalismanItemLookup lookup = findTalismanItem(item);
        return lookup == null ? null : lookup.talisman();
    }

    /**
     * Resolves the talisman definition from the plugin-owned PDC identifier and
     * keeps the item meta that was read for it.
     */
    private TalismanItemLookup findTalismanItem(ItemStack item) {
        // Air, null and meta-less stacks can never be talismans.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        // Only the plugin's PDC marker identifies a talisman; the stack's look plays no part.
        String id = getStoredTalismanId(meta);
        if (id == null) return null;

        // An id with no loaded definition gives null, so items of removed talismans are not
        // treated as talismans.
        Talisman talisman = getTalisman(id);
        return talisman == null ? null : new TalismanItemLookup(talisman, meta);
    }

    /**
     * Returns only the identifier stored by FunTalismans itself. A forged
     * appearance without this marker must never reactivate effects or mutations.
     */
    private String getStoredTalismanId(ItemStack item) {
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;

        ItemMeta meta = item.getItemMeta();
        return meta == null ? null : getStoredTalismanId(meta);
    }

    /** Same PDC authority rule, usable by handlers that already have the meta. */
    private String getStoredTalismanId(ItemMeta meta) {

        // Both the key and the data type come from the config manager.
        String id = meta.getPersistentDataContainer().get(
                plugin.getConfigManager().talismansKey(),
                plugin.getConfigManager().stringType()
        );

        // A blank stored id counts as no id.
        return id == null || id.isBlank() ? null : id;
    }

    public Talisman getTalismanFromItem(ItemStack item) {
        return getFromItem(item);
    }

    /**
     * getItem throws IllegalArgumentException for equipment slots the player inventory lacks;
     * those slots count as empty.
     */
    public boolean isTalismanInSlot(Player p, EquipmentSlot slot, Talisman t) {
        ItemStack item;
        try {
            item = p.getInventory().getItem(slot);
        } catch (IllegalArgumentException notAPlayerSlot) {
            return false;
        }
        if (item == null || item.getType().isAir()) return false;

        Talisman found = getFromItem(item);
        // Ids are compared ignoring case.
        return found != null && found.getId().equalsIgnoreCase(t.getId());
    }

    /**
     * Checks attribute slots first, then effect slots and the storage inventory when an effect
     * asks for it, then the cursor, and returns at the first match.
     */
    public boolean isAnySlotHolding(Player p, Talisman t) {
        // 1. Проверка слотов экипировки АТРИБУТОВ
        for (TalismanAttribute attr : t.getAttributes()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Only slots that belong to the attribute's slot group are checked.
                if (!attr.getSlotGroup().test(slot)) continue;
                if (isTalismanInSlot(p, slot, t)) return true;
            }
        }

        // 2. Проверка слотов экипировки ЭФФЕКТОВ
        for (TalismanEffect eff : t.getEffects()) {
            // Effects marked for any inventory slot also match a talisman in main storage.
            if (eff.isInventorySlot() && isTalismanInStorageInventory(p, t)) {
                return true;
            }
            for (EquipmentSlotGroup group : eff.getSlots()) {
                if (isTalismanInGroup(p, t, group)) {
                    return true;
                }
            }
        }

        // 3. Проверка курсора
        ItemStack cursorItem = p.getItemOnCursor();
        // The cursor counts as holding, so a talisman being moved in an inventory still matches.
        if (cursorItem != null && cursorItem.getType() != Material.AIR) {
            Talisman found = getFromItem(cursorItem);
            if (found != null && found.getId().equalsIgnoreCase(t.getId())) return true;
        }

        return false;
    }

    /**
     * Checks the main storage slots only; armor and off hand are covered by the slot checks.
     */
    public boolean isTalismanInStorageInventory(Player player, Talisman talisman) {
        if (player == null || talisman == null || player.getInventory() == null) return false;

        // getFromItem handles empty slots, so null entries need no separate check.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            Talisman found = getFromItem(item);
            if (found != null && found.getId().equalsIgnoreCase(talisman.getId())) return true;
        }
        return false;
    }

    /**
     * Tests every equipment slot against the group and returns at the first match.
     */
    public boolean isTalismanInGroup(Player p, Talisman t, EquipmentSlotGroup group) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (group.test(slot)) {
                if (isTalismanInSlot(p, slot, t)) return true;
            }
        }
        return false;
    }

    /**
     * Maps each talisman found to the slot it sits in; when the same talisman object appears in
     * several slots, the later slot in EquipmentSlot order replaces the earlier one.
     */
    public Map<Talisman, EquipmentSlot> getTalismanPossessions(Player player) {
        Map<Talisman, EquipmentSlot> map = new HashMap<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack item;
            try {
                item = player.getInventory().getItem(slot);
            } catch (IllegalArgumentException notAPlayerSlot) {
                // Slots the player inventory lacks are skipped.
                continue;
            }
            Talisman t = getFromItem(item);
            if (t != null) {
                // Only slots holding a resolvable talisman get an entry.
                map.put(t, slot);
            }
        }
        return map;
    }
}

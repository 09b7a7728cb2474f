/*
 * Keeps the potion effects granted by talismans in step with what a player wears, holds and
 * carries. Bukkit events and a heartbeat timer push player ids into a deduplicated refresh queue.
 * A per-tick task drains a configured number of them, and updatePlayerEffects works out the
 * strongest effect per type and reconciles it against the player's live effects. Each applied
 * effect has infinite duration and sits on top of any external effect of the same type, which is
 * kept as its hidden layer. What was applied is remembered per player in memory and mirrored into
 * a persistent marker, so leftovers can be peeled off later. Queueing is ignored until start has
 * set running.
 */
package ft.keraune.funtalismans.effects;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanEffect;
import ft.keraune.funtalismans.manager.TalismanManager;
import ft.keraune.funtalismans.rules.TalismanAction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class EffectHandler implements Listener {

    private final FunTalismans plugin;
    private final TalismanManager manager;

    private final NamespacedKey passiveEffectsKey;

    /**
     * For each player, the signature of every passive effect this handler last placed. It is used
     * to find and peel off the handler's own node in the live chain without disturbing external
     * layers.
     */
    private final Map<UUID, Map<PotionEffectType, PassiveEffectSignature>> appliedPassiveEffects = new ConcurrentHashMap<>();
    /**
     * Players re-queued on every heartbeat: those who had passive sources or effects at their last
     * update, plus players who just died. Effects therefore come back once sources or rules
     * change.
     */
    private final Set<UUID> trackedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Player/type pairs that replacePotionEffectChain is currently rewriting. onPotionEffectChange
     * checks this set so the handler's own edits do not schedule yet another refresh.
     */
    private final Set<EffectMutationKey> internalPotionMutations = new HashSet<>();

    /**
     * The set decides membership, so an id sits in the queue at most once while pending. A polled
     * id whose set entry was already cleared, for example by cleanup, is skipped.
     */
    private final Queue<UUID> refreshQueue = new ConcurrentLinkedQueue<>();
    private final Set<UUID> queuedRefreshes = ConcurrentHashMap.newKeySet();
    /**
     * Queue tick at which a deferred refresh becomes due. Merging with min always keeps the
     * earliest request.
     */
    private final Map<UUID, Long> delayedRefreshDueTicks = new ConcurrentHashMap<>();
    /**
     * Earliest queue tick at which another movement-triggered refresh may be scheduled for the
     * player.
     */
    private final Map<UUID, Long> movementRefreshNotBeforeTicks = new ConcurrentHashMap<>();
    /**
     * Queue tick until which new refreshes for the player are deferred after
     * reconcileBeforeActiveTotemPop.
     */
    private final Map<UUID, Long> activeTotemPopRefreshBlockedUntilTicks = new ConcurrentHashMap<>();
    /**
     * Last marker string written per player. It lets writePassiveMarker skip reading the
     * persistent container when nothing changed.
     */
    private final Map<UUID, String> passiveMarkerCache = new ConcurrentHashMap<>();

    private BukkitTask heartbeatTask;
    private BukkitTask refreshQueueTask;
    private volatile boolean running;
    /**
     * Advanced once per run of processRefreshQueue and reset to 0 on start and stop. Every due
     * tick and blocked-until value in this class is counted in this counter, not in server time.
     */
    private long refreshQueueTick;

    /**
     * -1 is the infinite duration used both when creating passive effects and when deciding
     * ownership. An effect with any other duration is never treated as this handler's own.
     */
    private static final int PASSIVE_EFFECT_DURATION_TICKS = -1;

    // Number of queue ticks during which refreshes are deferred after an active totem pop.
    private static final long ACTIVE_TOTEM_POP_REFRESH_GUARD_TICKS = 4L;

    /**
     * Registers as a listener straight away, but every event-driven refresh stays inert until
     * start sets running.
     */
    public EffectHandler(FunTalismans plugin) {
        this.plugin = plugin;
        this.manager = plugin.getTalismanManager();
        this.passiveEffectsKey = new NamespacedKey(plugin, "active_passive_effects");
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void start() {
        if (running) return;
        running = true;
        refreshQueueTick = 0L;
        // The queue task runs every server tick starting one tick from now. The heartbeat uses the
        // configured interval, which is read only here, so changing it takes effect only after
        // stop and start.
        refreshQueueTask = Bukkit.getScheduler().runTaskTimer(plugin, this::processRefreshQueue, 1L, 1L);
        long heartbeatInterval = plugin.getConfigManager().getPassiveHeartbeatIntervalTicks();
        heartbeatTask = Bukkit.getScheduler().runTaskTimer(plugin, this::queueTrackedPlayersForHeartbeat, heartbeatInterval, heartbeatInterval);
        // Covers players who are already online when the handler starts: leftovers from an earlier
        // run are purged before their first refresh is queued.
        for (Player player : Bukkit.getOnlinePlayers()) {
            purgeStaleInfinitePassiveEffects(player);
            enqueueRefresh(player.getUniqueId());
        }
    }

    public void stop() {
        // running is cleared first so that the timers, pending lambdas and events stop queueing
        // while owned effects are removed below.
        running = false;
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (refreshQueueTask != null) {
            refreshQueueTask.cancel();
            refreshQueueTask = null;
        }

        // Each online player loses only the nodes this handler owns; external layers under them
        // are written back.
        for (Player player : Bukkit.getOnlinePlayers()) {
            cleanupPlayerEffects(player);
        }

        trackedPlayers.clear();
        appliedPassiveEffects.clear();
        internalPotionMutations.clear();
        refreshQueue.clear();
        queuedRefreshes.clear();
        delayedRefreshDueTicks.clear();
        movementRefreshNotBeforeTicks.clear();
        activeTotemPopRefreshBlockedUntilTicks.clear();
        passiveMarkerCache.clear();
        refreshQueueTick = 0L;
    }

    public void updatePlayerEffects(Player player) {
        if (player == null || !player.isOnline() || player.isDead()) return;

        final UUID uuid = player.getUniqueId();
        // Sources are collected before the rule check so that a blocked player who still carries
        // talismans stays tracked, and the heartbeat keeps re-checking them.
        final List<PassiveSource> passiveSources = collectPassiveSources(player);

        if (!this.plugin.getRulesService().isActionAllowed(player, TalismanAction.PASSIVE)) {
            cleanupPlayerEffects(player);
            if (!passiveSources.isEmpty()) trackedPlayers.add(uuid);
            return;
        }

        // expectedEffects holds every type that any allowed source grants. bestSettings keeps one
        // effect per type, and the highest amplifier wins. For example, speed at amplifier 0 from
        // a helmet and at 2 from an inventory talisman yields amplifier 2. On a tie the first
        // effect seen is kept.
        final Set<PotionEffectType> expectedEffects = new HashSet<>();
        final Map<PotionEffectType, TalismanEffect> bestSettings = new HashMap<>();

        for (PassiveSource source : passiveSources) {
            final Talisman talisman = source.talisman();
            if (!hasMatchingPassiveEffect(talisman, source)) continue;
            if (!this.plugin.getRulesService().isTalismanAllowed(player, talisman)) continue;

            for (TalismanEffect effect : talisman.getEffects()) {
                if (!matchesSource(effect, source)) continue;

                PotionEffectType type = effect.getType();
                expectedEffects.add(type);

                TalismanEffect previous = bestSettings.get(type);
                if (previous == null || effect.getAmplifier() > previous.getAmplifier()) {
                    bestSettings.put(type, effect);
                }
            }
        }

        // Types no longer granted lose their owned node before anything is applied, while their
        // external layers stay in place.
        removeNoLongerExpectedEffects(player, uuid, expectedEffects);

        for (TalismanEffect effect : bestSettings.values()) {
            applySpecificEffect(player, effect);
        }

        // Written after applying so the persistent marker mirrors appliedPassiveEffects exactly.
        writePassiveMarker(player);

        // A player stays tracked while any source exists, even if none of its effects currently
        // match or are allowed.
        if (expectedEffects.isEmpty() && passiveSources.isEmpty()) trackedPlayers.remove(uuid);
        else trackedPlayers.add(uuid);
    }

    private boolean hasMatchingPassiveEffect(Talisman talisman, PassiveSource source) {
        // True only when at least one of the talisman's effects applies to the kind of slot this
        // source came from.
        if (talisman == null || source == null || talisman.getEffects().isEmpty()) return false;
        for (TalismanEffect effect : talisman.getEffects()) {
            if (matchesSource(effect, source)) return true;
        }
        return false;
    }

    private boolean matchesSource(TalismanEffect effect, PassiveSource source) {
        // Inventory sources match only effects flagged for inventory. Equipment sources ask the
        // effect whether it applies to that particular slot.
        if (source.inventory()) return effect.isInventorySlot();
        return effect.appliesToEquipmentSlot(source.equipmentSlot());
    }

    private List<PassiveSource> collectPassiveSources(Player player) {
        // Equipment slots are checked first, and each can add its own source. Storage contents add
        // at most one inventory source per talisman id, compared case-insensitively, so several
        // stacks of one talisman count once. Equipment sources are not deduplicated.
        java.util.List<PassiveSource> sources = new java.util.ArrayList<>();
        if (player == null || player.getInventory() == null) return sources;

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            try {
                // Slots that make getItem throw IllegalArgumentException are skipped, and the loop
                // moves on to the next slot.
                ItemStack item = player.getInventory().getItem(slot);
                Talisman talisman = manager.getFromItem(item);
                if (talisman != null) sources.add(new PassiveSource(talisman, slot, false));
            } catch (IllegalArgumentException ignored) {
                // Slot not supported by the player's inventory.
            }
        }

        Set<String> inventoryTalismanIds = new HashSet<>();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            Talisman talisman = manager.getFromItem(item);
            // Only talismans with at least one inventory-flagged effect count as carried sources.
            if (talisman == null || !hasInventoryPassiveEffect(talisman)) continue;
            if (inventoryTalismanIds.add(talisman.getId().toLowerCase(Locale.ROOT))) {
                sources.add(new PassiveSource(talisman, null, true));
            }
        }

        return sources;
    }

    private boolean hasInventoryPassiveEffect(Talisman talisman) {
        if (talisman == null || talisman.getEffects().isEmpty()) return false;
        for (TalismanEffect effect : talisman.getEffects()) {
            if (effect.isInventorySlot()) return true;
        }
        return false;
    }

    private void removeNoLongerExpectedEffects(Player player, UUID uuid, Set<PotionEffectType> expectedEffects) {
        Map<PotionEffectType, PassiveEffectSignature> previousApplied = appliedPassiveEffects.get(uuid);
        if (previousApplied == null) return;

        // An explicit iterator allows entries to be removed while looping. Removal keeps external
        // layers, because preserveExternal is true.
        var iterator = previousApplied.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PotionEffectType, PassiveEffectSignature> entry = iterator.next();
            if (expectedEffects.contains(entry.getKey())) continue;

            removePassiveEffectIfOwned(player, entry.getKey(), entry.getValue(), true);
            iterator.remove();
        }

        // Drops the empty per-player map so that later lookups see null rather than an empty map.
        if (previousApplied.isEmpty()) appliedPassiveEffects.remove(uuid);
    }

    private void applySpecificEffect(Player player, TalismanEffect effect) {
        PotionEffectType type = effect.getType();
        PotionEffect current = player.getPotionEffect(type);
        PassiveEffectSignature expected = PassiveEffectSignature.from(effect);

        UUID uuid = player.getUniqueId();
        Map<PotionEffectType, PassiveEffectSignature> applied = appliedPassiveEffects.computeIfAbsent(uuid, ignored -> new ConcurrentHashMap<>());
        PassiveEffectSignature lastApplied = applied.get(type);

        boolean removedOwnedNode = false;
        if (lastApplied != null) {
            // The common no-op path: the signature is unchanged and the visible effect is still
            // exactly the handler's own. Otherwise the old owned node is cut out of the chain, and
            // the remainder becomes the starting point below.
            if (expected.equals(lastApplied) && expected.matches(current)) return;
            PotionEffectChain.Removal removal = PotionEffectChain.removeFirstOwned(current, lastApplied);
            current = removal.effect();
            removedOwnedNode = removal.removed();
            applied.remove(type);
        }

        if (current != null) {
            // The handler stands aside when the external effect is stronger, or is equally strong
            // and already infinite. For example, external amplifier 1 against expected 0 means
            // nothing is added.
            boolean externalIsBetter = current.getAmplifier() > expected.amplifier();
            boolean externalIsSameInfinite = current.getAmplifier() == expected.amplifier() && current.getDuration() == PASSIVE_EFFECT_DURATION_TICKS;
            if (externalIsBetter || externalIsSameInfinite) {
                // Write back the remaining chain without the previously owned node.
                if (removedOwnedNode) replacePotionEffectChain(player, type, current);
                removeAppliedMapIfEmpty(uuid, applied);
                return;
            }
        }

        // The new infinite effect wraps whatever remains as its hidden effect, so the external
        // state is kept underneath it.
        PotionEffect next = new PotionEffect(
                type,
                PASSIVE_EFFECT_DURATION_TICKS,
                expected.amplifier(),
                expected.ambient(),
                expected.particles(),
                expected.icon(),
                current
        );

        // Ownership is recorded only when the chain write succeeds, so a failed write never leaves
        // a signature that claims a node which is not there.
        boolean appliedNow = replacePotionEffectChain(player, type, next);
        if (appliedNow) applied.put(type, expected);
        else removeAppliedMapIfEmpty(uuid, applied);
    }

    private void removeAppliedMapIfEmpty(UUID uuid, Map<PotionEffectType, PassiveEffectSignature> applied) {
        // The two-argument remove drops the entry only while it still maps to this same map
        // instance.
        if (applied.isEmpty()) appliedPassiveEffects.remove(uuid, applied);
    }

    private void removePassiveEffectIfOwned(Player player, PotionEffectType type, PassiveEffectSignature lastApplied, boolean preserveExternal) {
        PotionEffect current = player.getPotionEffect(type);
        PotionEffectChain.Removal removal = PotionEffectChain.removeFirstOwned(current, lastApplied);
        // If no owned node is found in the chain, the player's effect is left untouched.
        if (!removal.removed()) return;

        // With preserveExternal false the whole type is removed, external layers included. The
        // death path uses this.
        PotionEffect replacement = preserveExternal ? removal.effect() : null;
        replacePotionEffectChain(player, type, replacement);
    }

    private boolean replacePotionEffectChain(Player player, PotionEffectType type, PotionEffect replacement) {
        if (player == null || type == null) return false;

        PotionEffect original = player.getPotionEffect(type);
        EffectMutationKey mutation = new EffectMutationKey(player.getUniqueId(), type);
        // Registered before any change, and always released in finally, so every potion event
        // fired during the rewrite is recognised as internal.
        internalPotionMutations.add(mutation);
        try {
            if (original != null) {
                player.removePotionEffect(type);
                // If the effect is still present after removal, nothing is added and the call
                // reports failure.
                if (player.getPotionEffect(type) != null) return false;
            }

            // A null replacement means plain removal, which has already succeeded at this point.
            if (replacement == null) return true;
            if (addPotionEffectChain(player, replacement)) return true;

            // Partial adds are cleared and the original chain is put back, so a failed write
            // leaves the player as they were, and false is returned.
            if (player.getPotionEffect(type) != null) {
                player.removePotionEffect(type);
            }
            if (original != null && player.getPotionEffect(type) == null) {
                addPotionEffectChain(player, original);
            }
            return false;
        } finally {
            internalPotionMutations.remove(mutation);
        }
    }

    private boolean addPotionEffectChain(Player player, PotionEffect head) {
        if (player == null || head == null) return false;

        List<PotionEffect> visibleToHidden = new ArrayList<>();
        int guard = 0;
        // The walk goes from the visible head down through its hidden effects. It is capped at 64
        // nodes so a very deep or looping chain cannot stall the server thread.
        for (PotionEffect cursor = head; cursor != null && guard++ < 64; cursor = cursor.getHiddenPotionEffect()) {
            visibleToHidden.add(cursor);
        }

        // Add the most hidden node first so the visible head ends up on top.
        for (int i = visibleToHidden.size() - 1; i >= 0; i--) {
            PotionEffect node = visibleToHidden.get(i);
            // Each node is added on its own with its hidden link cleared, so the chain is rebuilt
            // by successive adds rather than by passing in linked nodes. The first rejected add
            // aborts with false, and the caller rolls back.
            PotionEffect standalone = PotionEffectChain.copyWithHidden(node, null);
            if (!player.addPotionEffect(standalone)) return false;
        }
        return true;
    }

    public java.util.List<PotionEffect> snapshotExternalPotionState(Player player) {
        if (player == null) return List.of();

        // The in-memory signature is preferred. Without one, the persistent marker is consulted,
        // which covers effects placed before memory was cleared.
        Map<PotionEffectType, PassiveEffectSignature> owned = appliedPassiveEffects.get(player.getUniqueId());
        java.util.List<PotionEffect> external = new java.util.ArrayList<>();
        for (PotionEffect current : player.getActivePotionEffects()) {
            if (current == null || current.getType() == null) continue;

            PotionEffect filtered = current;
            PassiveEffectSignature signature = owned == null ? null : owned.get(current.getType());
            if (signature == null) signature = findMarkedPassiveSignature(player, current.getType());
            if (signature != null) {
                PotionEffectChain.Removal removal = PotionEffectChain.removeFirstOwned(filtered, signature);
                // When the owned node was the only layer, the remainder is null and that effect is
                // left out of the snapshot.
                if (removal.removed()) filtered = removal.effect();
            }

            // Each kept chain is rebuilt node by node, and the list returned is unmodifiable.
            if (filtered != null) external.add(copyPotionEffectChain(filtered));
        }
        return List.copyOf(external);
    }

    private PassiveEffectSignature findMarkedPassiveSignature(Player player, PotionEffectType type) {
        if (player == null || type == null) return null;
        // The marker holds tokens separated by ';', each of the form
        // key|amplifier,ambient,particles,icon. For example,
        // "minecraft:speed|1,false,true,true;minecraft:haste|0,true,false,true" searched for haste
        // decodes the signature with amplifier 0.
        String encoded = player.getPersistentDataContainer().get(passiveEffectsKey, PersistentDataType.STRING);
        if (encoded == null || encoded.isBlank()) return null;

        String wanted = effectKey(type);
        for (String token : encoded.split(";")) {
            // The limit of 2 splits only on the first '|'. A token without one is ignored.
            String[] parts = token.split("\\|", 2);
            if (parts.length == 2 && wanted.equals(parts[0])) return PassiveEffectSignature.decode(parts[1]);
        }
        return null;
    }

    private static PotionEffect copyPotionEffectChain(PotionEffect head) {
        if (head == null) return null;
        java.util.List<PotionEffect> visibleToHidden = new java.util.ArrayList<>();
        int guard = 0;
        // Builds from the deepest node upward so that each new node links to the already-rebuilt
        // one below it. The same 64-node cap applies.
        for (PotionEffect cursor = head; cursor != null && guard++ < 64; cursor = cursor.getHiddenPotionEffect()) {
            visibleToHidden.add(cursor);
        }
        PotionEffect copy = null;
        for (int i = visibleToHidden.size() - 1; i >= 0; i--) {
            copy = PotionEffectChain.copyWithHidden(visibleToHidden.get(i), copy);
        }
        return copy;
    }

    public boolean restoreExternalPotionChain(Player player, PotionEffect snapshot) {
        if (player == null || snapshot == null || snapshot.getType() == null) return false;
        // Replaces the whole chain for that type. appliedPassiveEffects is not updated, so the
        // next refresh reconciles ownership again.
        return replacePotionEffectChain(player, snapshot.getType(), copyPotionEffectChain(snapshot));
    }

    public void queueRefresh(Player player) {
        if (player == null) return;
        enqueueRefresh(player.getUniqueId());
    }

    /**
     * Drops pending refreshes for the player, reconciles passive effects immediately and
     * defers further refreshes for a few ticks before an active totem pop.
     */
    public void reconcileBeforeActiveTotemPop(Player player) {
        if (!running || player == null || !player.isOnline() || player.isDead()) return;

        UUID uuid = player.getUniqueId();
        delayedRefreshDueTicks.remove(uuid);
        queuedRefreshes.remove(uuid);
        // Queue remove takes out one occurrence per call, so the loop repeats until none is left.
        while (refreshQueue.remove(uuid)) {
            // Remove every queued entry for this player.
        }

        updatePlayerEffects(player);
        // For example, called at queue tick 10, this defers further refreshes until tick 14.
        // Requests made in between are parked in delayedRefreshDueTicks.
        activeTotemPopRefreshBlockedUntilTicks.put(uuid, refreshQueueTick + ACTIVE_TOTEM_POP_REFRESH_GUARD_TICKS);
    }

    public void queueRefreshAllOnlinePlayers() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            enqueueRefresh(player.getUniqueId());
        }
    }

    private void enqueueRefresh(UUID uuid) {
        if (!running || uuid == null) return;
        Long blockedUntil = activeTotemPopRefreshBlockedUntilTicks.get(uuid);
        if (blockedUntil != null) {
            // While blocked, the request is parked at the block's end instead of being queued. An
            // expired block is dropped with a value-checked remove.
            if (blockedUntil > refreshQueueTick) {
                delayedRefreshDueTicks.merge(uuid, blockedUntil, Math::min);
                return;
            }
            activeTotemPopRefreshBlockedUntilTicks.remove(uuid, blockedUntil);
        }
        // add returns false when the id is already pending, which keeps the queue free of
        // duplicates.
        if (queuedRefreshes.add(uuid)) {
            refreshQueue.add(uuid);
        }
    }

    private void queueTrackedPlayersForHeartbeat() {
        if (!running) return;
        // Iterates over a copy because clearTracking removes entries from trackedPlayers during
        // the loop.
        for (UUID uuid : new HashSet<>(trackedPlayers)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                clearTracking(uuid);
                continue;
            }
            enqueueRefresh(uuid);
        }
    }

    private void processRefreshQueue() {
        if (!running) return;
        // The tick advances before delayed requests are flushed, so entries due on this tick join
        // the same budget.
        refreshQueueTick++;
        flushDelayedRefreshes();

        // Read on every tick. For example, a budget of 3 with 5 ids queued handles 3 now and 2 on
        // the next tick. A zero or negative budget processes none.
        int budget = plugin.getConfigManager().getPassiveRefreshesPerTick();
        while (budget-- > 0) {
            UUID uuid = refreshQueue.poll();
            if (uuid == null) return;
            // Stale ids whose pending flag was cleared are skipped but still count against the
            // budget.
            if (!queuedRefreshes.remove(uuid)) continue;

            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) {
                clearTracking(uuid);
                continue;
            }
            updatePlayerEffects(player);
        }
    }

    private void flushDelayedRefreshes() {
        if (delayedRefreshDueTicks.isEmpty()) return;
        // ConcurrentHashMap iterators tolerate changes made while iterating, so entries can be
        // replaced or removed inside this loop.
        for (Map.Entry<UUID, Long> entry : delayedRefreshDueTicks.entrySet()) {
            UUID uuid = entry.getKey();
            Long dueTick = entry.getValue();
            if (dueTick == null || dueTick > refreshQueueTick) continue;

            Long blockedUntil = activeTotemPopRefreshBlockedUntilTicks.get(uuid);
            if (blockedUntil != null && blockedUntil > refreshQueueTick) {
                // A block that outlasts the due tick pushes the due tick to the block's end. The
                // value-checked replace leaves the entry alone if it has changed meanwhile.
                delayedRefreshDueTicks.replace(uuid, dueTick, Math.max(dueTick, blockedUntil));
                continue;
            }
            if (blockedUntil != null) activeTotemPopRefreshBlockedUntilTicks.remove(uuid, blockedUntil);

            // Queued only when this exact entry was removed, so a request is not enqueued twice.
            if (delayedRefreshDueTicks.remove(uuid, dueTick)) enqueueRefresh(uuid);
        }
    }

    private void scheduleUpdate(Player player) {
        queueRefresh(player);
    }

    private void scheduleUpdateLater(Player player, long ticks) {
        if (!running || player == null) return;
        if (ticks <= 0L) {
            queueRefresh(player);
            return;
        }
        UUID uuid = player.getUniqueId();
        // The due tick is always at least one queue tick ahead and is pushed to the end of an
        // active block. For example, at tick 20 with ticks 1 it is due at 21, or at 23 if blocked
        // until 23. An earlier pending entry wins the merge, and flushDelayedRefreshes later
        // pushes it past any block.
        long dueTick = refreshQueueTick + Math.max(1L, ticks);
        Long blockedUntil = activeTotemPopRefreshBlockedUntilTicks.get(uuid);
        if (blockedUntil != null) {
            if (blockedUntil > refreshQueueTick) dueTick = Math.max(dueTick, blockedUntil);
            else activeTotemPopRefreshBlockedUntilTicks.remove(uuid, blockedUntil);
        }
        delayedRefreshDueTicks.merge(uuid, dueTick, Math::min);
    }

    private boolean scheduleMovementRefresh(Player player) {
        if (!running || player == null) return false;
        UUID uuid = player.getUniqueId();
        long now = refreshQueueTick;
        long minimumInterval = plugin.getConfigManager().getPassiveMovementRefreshIntervalTicks();
        Long notBefore = movementRefreshNotBeforeTicks.get(uuid);
        // Throttles movement: with an interval of 20, a move at tick 5 schedules a refresh for
        // tick 6 and ignores further moves until tick 25. The return value reports whether a
        // refresh was scheduled.
        if (notBefore != null && now < notBefore) return false;

        movementRefreshNotBeforeTicks.put(uuid, now + minimumInterval);
        scheduleUpdateLater(player, 1L);
        return true;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Leftovers the marker lists are peeled off at once, so a refresh within the first ten
        // ticks cannot take them for external effects and erase the marker.
        removeMarkedPassiveEffects(player);
        clearPassiveMarker(player);
        // Waits 10 server ticks after joining, then purges leftover infinite effects before the
        // first refresh is queued.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!running || !player.isOnline()) return;
            purgeStaleInfinitePassiveEffects(player);
            queueRefresh(player);
        }, 10L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Owned nodes are removed with external layers kept, and the persistent marker is cleared.
        cleanupPlayerEffects(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemHeldChange(PlayerItemHeldEvent event) {
        // MONITOR with ignoreCancelled reacts only to changes that went through. The one-tick
        // delay lets the new held slot take effect first.
        scheduleUpdateLater(event.getPlayer(), 1L);
    }

    @EventHandler
    public void onHandSwap(PlayerSwapHandItemsEvent event) {
        scheduleUpdate(event.getPlayer());
    }

    // Throttled refresh whenever the player moves to another block.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        // Worlds are compared by reference. Movement inside the same block is ignored, which keeps
        // refreshes to block changes only.
        if (from.getWorld() == to.getWorld()
                && from.getBlockX() == to.getBlockX()
                && from.getBlockY() == to.getBlockY()
                && from.getBlockZ() == to.getBlockZ()) {
            return;
        }
        scheduleMovementRefresh(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        // Clearing the throttle means a world change is never suppressed by a recent movement
        // refresh.
        movementRefreshNotBeforeTicks.remove(event.getPlayer().getUniqueId());
        scheduleUpdateLater(event.getPlayer(), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onGameModeChange(PlayerGameModeChangeEvent event) {
        scheduleUpdateLater(event.getPlayer(), 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only clicks that can move items into or out of the player's own slots trigger a refresh.
        if (canChangePlayerPassiveInventory(event)) scheduleUpdate(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (dragTouchesPlayerInventory(event)) scheduleUpdate(player);
    }

    private boolean canChangePlayerPassiveInventory(InventoryClickEvent event) {
        int rawSlot = event.getRawSlot();
        int topSize = event.getView().getTopInventory().getSize();

        // Raw slots at or beyond the top inventory's size belong to the player's inventory. With a
        // 27-slot chest, for example, raw slot 30 is the player's.
        if (rawSlot >= topSize) return true;

        InventoryAction action = event.getAction();
        // These actions can move items between the two inventories even when the click lands in
        // the top inventory.
        if (event.isShiftClick()
                || action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                || action == InventoryAction.HOTBAR_SWAP
                || action == InventoryAction.COLLECT_TO_CURSOR) {
            return true;
        }

        // With a CRAFTING top inventory the player is looking at their own inventory view, so any
        // non-negative raw slot counts. Negative raw slots, for clicks outside the window, do not.
        return event.getView().getTopInventory().getType() == InventoryType.CRAFTING && rawSlot >= 0;
    }

    private boolean dragTouchesPlayerInventory(InventoryDragEvent event) {
        int topSize = event.getView().getTopInventory().getSize();
        // A drag counts as soon as any one of its slots falls in the player's half of the view.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot >= topSize) return true;
        }
        return false;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) scheduleUpdate(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDrop(PlayerDropItemEvent event) {
        scheduleUpdate(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player) scheduleUpdate(player);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // LOWEST priority lets this run before listeners at higher priorities. External layers are
        // dropped here too. The player stays tracked so the heartbeat queues them again.
        cleanupPlayerEffects(player, false);
        trackedPlayers.add(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Waits one tick after respawn before resetting state and queueing a refresh.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!running || !player.isOnline()) return;
            refreshAfterRespawn(player);
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        // Drinking milk can strip effects, so a refresh one tick later puts owned effects back.
        if (event.getItem() != null && event.getItem().getType() == Material.MILK_BUCKET) {
            scheduleUpdateLater(event.getPlayer(), 1L);
        }
    }

    // Changes made by this handler itself are ignored.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffectChange(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Keyed on the player and modified type, matching what replacePotionEffectChain registers.
        EffectMutationKey mutation = new EffectMutationKey(player.getUniqueId(), event.getModifiedType());
        if (internalPotionMutations.contains(mutation)) return;
        // The delay lets the change settle before reconciling.
        scheduleUpdateLater(player, 1L);
    }

    public void cleanupPlayerEffects(Player player) {
        cleanupPlayerEffects(player, true);
    }

    private void cleanupPlayerEffects(Player player, boolean restoreExternal) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        // Pending state is dropped, but the id may remain in refreshQueue. It is then skipped
        // because queuedRefreshes no longer holds it.
        queuedRefreshes.remove(uuid);
        delayedRefreshDueTicks.remove(uuid);
        movementRefreshNotBeforeTicks.remove(uuid);
        activeTotemPopRefreshBlockedUntilTicks.remove(uuid);

        // Memory-tracked nodes go first. Then anything the persistent marker still lists is peeled
        // off, and finally the marker is cleared.
        Map<PotionEffectType, PassiveEffectSignature> applied = appliedPassiveEffects.remove(uuid);
        if (applied != null) {
            for (Map.Entry<PotionEffectType, PassiveEffectSignature> entry : applied.entrySet()) {
                removePassiveEffectIfOwned(player, entry.getKey(), entry.getValue(), restoreExternal);
            }
        }

        removeMarkedPassiveEffects(player);
        clearPassiveMarker(player);
        trackedPlayers.remove(uuid);
    }

    private void refreshAfterRespawn(Player player) {
        // Resets all in-memory state and the marker without touching live effects, so the refresh
        // re-applies from scratch.
        clearTracking(player.getUniqueId());
        clearPassiveMarker(player);
        queueRefresh(player);
    }

    private void clearTracking(UUID uuid) {
        // Only bookkeeping is cleared; potion effects and the persistent marker are left as they
        // are. This is used for players found offline.
        appliedPassiveEffects.remove(uuid);
        trackedPlayers.remove(uuid);
        queuedRefreshes.remove(uuid);
        delayedRefreshDueTicks.remove(uuid);
        movementRefreshNotBeforeTicks.remove(uuid);
        activeTotemPopRefreshBlockedUntilTicks.remove(uuid);
        refreshQueue.remove(uuid);
        passiveMarkerCache.remove(uuid);
    }

    private void writePassiveMarker(Player player) {
        Map<PotionEffectType, PassiveEffectSignature> applied = appliedPassiveEffects.get(player.getUniqueId());
        if (applied == null || applied.isEmpty()) {
            clearPassiveMarker(player);
            return;
        }
        List<Map.Entry<PotionEffectType, PassiveEffectSignature>> entries = new ArrayList<>(applied.entrySet());
        // Sorting by key makes equal maps produce identical strings, so the cache comparison below
        // is reliable. For example:
        // "minecraft:haste|0,true,false,true;minecraft:speed|1,false,true,true".
        entries.sort(Comparator.comparing(entry -> effectKey(entry.getKey())));

        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<PotionEffectType, PassiveEffectSignature> entry : entries) {
            if (encoded.length() > 0) encoded.append(';');
            encoded.append(effectKey(entry.getKey())).append('|').append(entry.getValue().encode());
        }
        UUID uuid = player.getUniqueId();
        String next = encoded.toString();
        String cached = passiveMarkerCache.get(uuid);
        if (next.equals(cached)) return;

        String stored = player.getPersistentDataContainer().get(passiveEffectsKey, PersistentDataType.STRING);
        // The container is written only when its stored value differs. The cache is updated either
        // way.
        if (!next.equals(stored)) {
            player.getPersistentDataContainer().set(passiveEffectsKey, PersistentDataType.STRING, next);
        }
        passiveMarkerCache.put(uuid, next);
    }

    private void clearPassiveMarker(Player player) {
        if (player == null) return;
        UUID uuid = player.getUniqueId();
        passiveMarkerCache.remove(uuid);
        // The cache entry is dropped even when no persistent marker exists.
        if (player.getPersistentDataContainer().has(passiveEffectsKey, PersistentDataType.STRING)) {
            player.getPersistentDataContainer().remove(passiveEffectsKey);
        }
    }

    private void removeMarkedPassiveEffects(Player player) {
        String encoded = player.getPersistentDataContainer().get(passiveEffectsKey, PersistentDataType.STRING);
        if (encoded == null || encoded.isBlank()) return;

        for (String token : encoded.split(";")) {
            String[] parts = token.split("\\|", 2);
            if (parts.length != 2) continue;
            String effectKey = parts[0];
            PassiveEffectSignature signature = PassiveEffectSignature.decode(parts[1]);
            if (signature == null) continue;
            PotionEffectType matchingType = null;
            // The marker stores key strings, so the matching type is found by comparing keys
            // against the active effects. Tokens with a bad signature or no active match are
            // skipped.
            for (PotionEffect current : player.getActivePotionEffects()) {
                if (effectKey(current.getType()).equals(effectKey)) {
                    matchingType = current.getType();
                    break;
                }
            }
            if (matchingType == null) continue;

            PotionEffect current = player.getPotionEffect(matchingType);
            PotionEffectChain.Removal removal = PotionEffectChain.removeFirstOwned(current, signature);
            // The marker is not cleared here; callers clear it afterwards.
            if (removal.removed()) replacePotionEffectChain(player, matchingType, removal.effect());
        }
    }

    private void purgeStaleInfinitePassiveEffects(Player player) {
        if (player == null || !player.isOnline()) return;
        // Marker-based removal always runs. The broader sweep below can be turned off in config
        // and defaults to on.
        removeMarkedPassiveEffects(player);
        clearPassiveMarker(player);
        if (!getBoolean("passiveEffects.cleanup.purgeStaleInfiniteOnJoin", true)) return;

        Set<PotionEffectType> possibleTalismanEffects = collectConfiguredPassiveTypes();
        if (possibleTalismanEffects.isEmpty()) return;

        Set<PotionEffectType> expectedNow = collectExpectedPassiveTypes(player);
        // Iterates over a copy because removing effects changes the active set. Any infinite
        // effect of a type some talisman could grant, which the player is not expected to have
        // now, is removed entirely. These removals are not registered as internal mutations, so
        // any resulting potion event schedules a refresh.
        for (PotionEffect current : new HashSet<>(player.getActivePotionEffects())) {
            PotionEffectType type = current.getType();
            if (current.getDuration() != PASSIVE_EFFECT_DURATION_TICKS) continue;
            if (!possibleTalismanEffects.contains(type)) continue;
            if (expectedNow.contains(type)) continue;
            player.removePotionEffect(type);
        }
    }

    private Set<PotionEffectType> collectConfiguredPassiveTypes() {
        // Gathers every type from every configured talisman, whatever slot it is meant for.
        Set<PotionEffectType> types = new HashSet<>();
        for (Talisman talisman : manager.getTalismans().values()) {
            for (TalismanEffect effect : talisman.getEffects()) types.add(effect.getType());
        }
        return types;
    }

    private Set<PotionEffectType> collectExpectedPassiveTypes(Player player) {
        // Applies the same rule and slot filtering as updatePlayerEffects, but returns only the
        // types.
        Set<PotionEffectType> expected = new HashSet<>();
        if (!plugin.getRulesService().isActionAllowed(player, TalismanAction.PASSIVE)) return expected;
        for (PassiveSource source : collectPassiveSources(player)) {
            Talisman talisman = source.talisman();
            if (!hasMatchingPassiveEffect(talisman, source)) continue;
            if (!plugin.getRulesService().isTalismanAllowed(player, talisman)) continue;
            for (TalismanEffect effect : talisman.getEffects()) {
                if (matchesSource(effect, source)) expected.add(effect.getType());
            }
        }
        return expected;
    }

    private boolean getBoolean(String path, boolean fallback) {
        // A missing config, a missing path or any thrown error all return the fallback.
        try {
            Config config = plugin.getConfigHandler().getConfig("config.conf");
            if (config == null || !config.hasPath(path)) return fallback;
            return config.getBoolean(path);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private String effectKey(PotionEffectType type) {
        // Returns the namespaced key string, such as "minecraft:speed". If getKey throws, the
        // lower-cased toString is used instead, and null yields "unknown".
        if (type == null) return "unknown";
        try {
            return type.getKey().toString();
        } catch (Throwable ignored) {
            return type.toString().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * equipmentSlot is null exactly when inventory is true.
     */
    private record PassiveSource(Talisman talisman, EquipmentSlot equipmentSlot, boolean inventory) {
    }

    /**
     * Record equality on both fields lets this serve directly as a set element.
     */
    private record EffectMutationKey(UUID playerId, PotionEffectType type) {
    }

    /**
     * Duration is not stored. Ownership always assumes the fixed infinite duration.
     */
    record PassiveEffectSignature(int amplifier, boolean ambient, boolean particles, boolean icon) {
        static PassiveEffectSignature from(TalismanEffect effect) {
            return new PassiveEffectSignature(
                    effect.getAmplifier(),
                    effect.isAmbient(),
                    effect.hasParticles(),
                    effect.hasIcon()
            );
        }

        boolean matches(PotionEffect current) {
            // A full match also compares the display flags, so a flag change triggers a rewrite.
            return current != null && matches(
                    current.getAmplifier(),
                    current.getDuration(),
                    current.isAmbient(),
                    current.hasParticles(),
                    current.hasIcon()
            );
        }

        boolean matches(int currentAmplifier, int currentDuration, boolean currentAmbient, boolean currentParticles, boolean currentIcon) {
            return owns(currentAmplifier, currentDuration)
                    && currentAmbient == ambient
                    && currentParticles == particles
                    && currentIcon == icon;
        }

        boolean owns(PotionEffect current) {
            return current != null && owns(current.getAmplifier(), current.getDuration());
        }

        boolean owns(int currentAmplifier, int currentDuration) {
            // Compares only the amplifier and the infinite duration, so any infinite effect with
            // the same amplifier counts as owned, whatever its display flags.
            return currentAmplifier == amplifier && currentDuration == PASSIVE_EFFECT_DURATION_TICKS;
        }

        String encode() {
            // For example, amplifier 1 with ambient false, particles true and icon true encodes as
            // "1,false,true,true".
            return amplifier + "," + ambient + "," + particles + "," + icon;
        }

        static PassiveEffectSignature decode(String raw) {
            if (raw == null || raw.isBlank()) return null;
            // Exactly four parts are required. A bad integer returns null, and any boolean text
            // other than "true" parses as false.
            String[] parts = raw.split(",");
            if (parts.length != 4) return null;
            try {
                return new PassiveEffectSignature(
                        Integer.parseInt(parts[0]),
                        Boolean.parseBoolean(parts[1]),
                        Boolean.parseBoolean(parts[2]),
                        Boolean.parseBoolean(parts[3])
                );
            } catch (NumberFormatException ex) {
                return null;
            }
        }
    }
}

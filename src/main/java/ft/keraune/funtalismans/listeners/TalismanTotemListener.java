/*
 * Tracks which death-protection item a player is about to lose to a totem pop, so that when a
 * native pop is confirmed the matching talisman's configured potion effects can replace or follow
 * the vanilla ones. Damage and resurrect events stage one PendingPop per player in the pending
 * map. A per-tick timer and hand-change events keep a hand-selection cache and a short history of
 * talisman selections, and plain death-protection items are recorded as non-Fun transactions that
 * veto those cache fallbacks. A caller holds back vanilla output through
 * peekPacketSuppressionCandidate or the TOTEM potion listener, claims one snapshot with
 * consumeConfirmed, then passes it to executeConfirmedEffects. Every map is keyed by player UUID,
 * and entries expire by System.nanoTime age when read.
 */
package ft.keraune.funtalismans.listeners;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanTotemEffect;
import ft.keraune.funtalismans.api.TalismanTotemPop;
import ft.keraune.funtalismans.rules.ActionsRunner;
import ft.keraune.funtalismans.rules.TalismanAction;

import io.github.retrooper.packetevents.util.SpigotConversionUtil;
import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * Coordinates totem-pop snapshots and native-consumption evidence.
 *
 * <p>This listener does not remove inventory items. Damage stages a speculative snapshot; resurrect
 * stages the snapshot for the hand reported by the event and may replace a pending one.</p>
 *
 * <p>Hand selection caches are maintained for two purposes: packet snapshots of unchanged itemstacks
 * can be reused, and status 35 can still be handled if an inventory/packet ordering gap prevents the
 * resurrect event from observing the mutable hand slot.</p>
 */
public final class TalismanTotemListener implements Listener {

    /**
     * Age limits compared against System.nanoTime differences: a staged pending pop stays usable
     * for 3 s, a cached hand selection for 2 s, a recent Fun history entry for 0.75 s and a
     * non-Fun transaction for 1 s.
     */
    private static final long PENDING_TTL_NANOS = 3_000_000_000L;
    private static final long HAND_CACHE_TTL_NANOS = 2_000_000_000L;
    private static final long RECENT_FUN_HISTORY_TTL_NANOS = 750_000_000L;
    private static final long NON_FUN_TRANSACTION_TTL_NANOS = 1_000_000_000L;
    /**
     * For 250 ms after a RESURRECT capture, later DAMAGE captures and clear calls leave it in
     * place, because the resurrect event names the exact hand used.
     */
    private static final long EXACT_RESURRECT_GUARD_NANOS = 250_000_000L;
    /**
     * Only these types are removed or compared when vanilla totem potion changes are rolled back;
     * other types are only restored if they went missing.
     */
    private static final Set<PotionEffectType> VANILLA_TOTEM_EFFECT_TYPES = Set.of(
            PotionEffectType.REGENERATION,
            PotionEffectType.ABSORPTION,
            PotionEffectType.FIRE_RESISTANCE
    );

    private final FunTalismans plugin;
    /**
     * Staged DAMAGE or RESURRECT snapshot per player, claimed once by consumeConfirmed or dropped
     * by TTL, reconciliation or clearing.
     */
    private final ConcurrentHashMap<UUID, PendingPop> pending = new ConcurrentHashMap<>();
    /**
     * Latest observed hand selection per player (NONE, plain death protection, or a talisman with
     * a prebuilt PendingPop), rewritten every tick by the refresh timer.
     */
    private final ConcurrentHashMap<UUID, CachedHandSelection> handCache = new ConcurrentHashMap<>();
    /**
     * Last talisman selection per player; it outlives a cache switch to NONE, so an item that left
     * the hand just before confirmation can still be matched for 750 ms.
     */
    private final ConcurrentHashMap<UUID, PendingPop> recentFunHistory = new ConcurrentHashMap<>();
    /**
     * Marks that a plain death-protection item was staged recently; while fresh it keeps the cache
     * fallbacks from crediting a talisman.
     */
    private final ConcurrentHashMap<UUID, NonFunTransaction> nonFunTransactions = new ConcurrentHashMap<>();
    /**
     * Per-tick refresh task; clear cancels it.
     */
    private final BukkitTask handCacheTask;

    /** Creates the confirmed totem-pop coordinator and initializes safety caches from online players. */
    public TalismanTotemListener(final FunTalismans plugin) {
        this.plugin = plugin;
        // Seeds caches for players already online; the call does nothing unless the constructor
        // runs on the primary thread.
        refreshAllHandCaches();
        // Refreshes every tick starting one tick later; Bukkit timers run on the main thread,
        // which satisfies the thread check in refreshAllHandCaches.
        this.handCacheTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshAllHandCaches, 1L, 1L);
        trace("packet-confirmed totem coordinator initialized with resilient hand-state fallback");
    }

    /**
     * Stages a speculative snapshot from the vanilla hand order whenever a player takes damage.
     *
     * <p>This snapshot is not trusted as proof of a pop; it is only used once status 35 arrives.</p>
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onDamage(final EntityDamageEvent event) {
        // Runs even for cancelled damage, so the snapshot is only a candidate; it is dropped by
        // hand reconciliation or by age unless a resurrect or confirmation follows.
        if (!(event.getEntity() instanceof final Player player)) return;
        captureFromVanillaHandOrder(player, CaptureSource.DAMAGE);
    }

    /**
     * Records the death-protection item reported for this resurrect attempt at LOWEST priority.
     *
     * <p>The snapshot is only executed after status 35 confirms the native pop.</p>
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onResurrect(final EntityResurrectEvent event) {
        if (!(event.getEntity() instanceof final Player player)) return;
        // The reported hand can be null when no hand item protects the player; isHand rejects null
        // as well as armor slots.
        final EquipmentSlot hand = event.getHand();
        if (!isHand(hand)) return;
        // LOWEST priority runs before other listeners of this event, so the item is read before
        // they react to the resurrect.
        final ItemStack selected = safeGet(player, hand);
        stage(player, hand, selected, CaptureSource.RESURRECT);
    }

    /** Keeps the selected-slot cache current using the newly selected main-hand item. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeldItemChange(final PlayerItemHeldEvent event) {
        final Player player = event.getPlayer();
        // The held-item event fires before the slot switches, so the item is read from the new
        // slot index rather than from the current main hand.
        final ItemStack prospectiveMain = player.getInventory().getItem(event.getNewSlot());
        cacheVanillaSelection(player, prospectiveMain, player.getInventory().getItemInOffHand(), System.nanoTime());
    }

    /** Keeps off-hand priority current for a received swap without executing a talisman. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwapHands(final PlayerSwapHandItemsEvent event) {
        // The swap event supplies the items as they will be after the swap, so the cache reflects
        // the post-swap hands.
        cacheVanillaSelection(event.getPlayer(), event.getMainHandItem(), event.getOffHandItem(), System.nanoTime());
    }

    /** Seeds the hand cache at login. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        refreshHandCache(event.getPlayer());
    }

    /**
     * Blocks the TOTEM-cause potion mutation when a pending or recently cached FunTalismans snapshot
     * exists whose pop is enabled and does not use vanilla effects.
     *
     * <p>The suppression feeds on that pending/recent record, not the current hand.</p>
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onVanillaTotemPotionEffect(final EntityPotionEffectEvent event) {
        if (event.getCause() != EntityPotionEffectEvent.Cause.TOTEM) return;

        if (!(event.getEntity() instanceof final Player player)) return;

        // Pending snapshot first; the cached selection is consulted only when no plain
        // death-protection item was staged within the last second, so a plain totem keeps its
        // vanilla effects.
        PendingPop request = peekPending(player);
        if (request == null && !hasRecentNonFunTransaction(player.getUniqueId())) {
            request = peekCachedFunTalisman(player);
        }
        if (request == null || !request.pop().enabled() || request.pop().vanillaEffects()) return;

        // Each vanilla effect change raises its own event, so every TOTEM-cause change is blocked
        // separately while the candidate stays valid.
        event.setCancelled(true);
        trace("suppressed vanilla TOTEM potion mutation for " + player.getName()
                + " talisman=" + request.talismanId()
                + " source=" + request.source()
                + " action=" + event.getAction()
                + " effect=" + (event.getModifiedType() == null ? "unknown" : event.getModifiedType().getKey()));
    }

    /**
     * Claims the newest recent native-pop candidate exactly once.
     *
     * <p>A fresh pending snapshot wins. Otherwise a recent non-FunTalisman transaction clears the
     * talisman caches and yields nothing; failing that, the short cached-hand grace window is
     * consulted for a packet-ordering gap.</p>
     */
    public PendingPop consumeConfirmed(final Player player) {
        if (player == null) return null;
        final UUID playerId = player.getUniqueId();

        // Removing rather than reading makes the claim single-use: a second call for the same pop
        // finds nothing pending.
        PendingPop request = pending.remove(playerId);
        if (request != null && System.nanoTime() - request.capturedAtNanos() > PENDING_TTL_NANOS) {
            trace("discarded stale status-35 snapshot for " + player.getName()
                    + " talisman=" + request.talismanId());
            request = null;
        }
        if (request == null) {
            // With no live pending snapshot, a fresh plain-item record wins and wipes the talisman
            // caches so a talisman still in the other hand is not credited for this pop.
            final NonFunTransaction blocker = consumeRecentNonFunTransaction(playerId);
            if (blocker != null) {
                handCache.remove(playerId);
                recentFunHistory.remove(playerId);
                trace("native status 35 for " + player.getName()
                        + " matched a recent non-FunTalismans death-protection item"
                        + " source=" + blocker.source()
                        + " hand=" + blocker.hand());
                return null;
            }

            // Hand cache first, then the recent talisman history; each is consumed as it is read.
            request = consumeCachedFallback(player);
            if (request == null) {
                trace("native status 35 for " + player.getName()
                        + " had no pending or recent cached FunTalisman snapshot");
                return null;
            }
        } else {
            // A live pending snapshot supersedes every cached record, which is cleared so the same
            // pop cannot be claimed again through a fallback.
            nonFunTransactions.remove(playerId);
            handCache.remove(playerId);
            recentFunHistory.remove(playerId);
        }

        trace("confirmed native pop for " + player.getName()
                + " talisman=" + request.talismanId()
                + " source=" + request.source()
                + " hand=" + request.hand());
        return request;
    }

    /**
     * Schedules the delayed non-vanilla work for a confirmed pop. When vanilla effects are replaced,
     * the vanilla potion changes are rolled back one tick later before the configured effects apply.
     */
    public void executeConfirmedEffects(final Player player, final PendingPop request) {
        if (player == null || request == null) return;
        final UUID playerId = player.getUniqueId();
        // At least one tick, so the rollback always runs after vanilla has applied its changes.
        final long delay = Math.max(1L, request.pop().delayTicks());
        // Replacement path: one tick later the vanilla potion changes are undone, then effects run
        // at the configured total delay; delayTicks 5 gives rollback at tick 1 and effects at 1 +
        // 4 = 5, while delayTicks 0 runs both in the same tick.
        if (request.pop().enabled() && !request.pop().vanillaEffects()) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                final Player online = Bukkit.getPlayer(playerId);
                if (online == null || !online.isOnline()) return;
                sanitizeVanillaTotemPotionMutations(online, request);
                reconcileAfterConsumedTotem(playerId);
                if (!request.pop().hasEffects()) return;
                if (delay <= 1L) execute(playerId, request);
                else Bukkit.getScheduler().runTaskLater(plugin, () -> execute(playerId, request), delay - 1L);
            }, 1L);
            return;
        }
        // When the pop is disabled or keeps vanilla effects, nothing is rolled back and only the
        // configured effects are scheduled.
        if (!request.pop().hasEffects()) return;
        Bukkit.getScheduler().runTaskLater(plugin, () -> execute(playerId, request), delay);
    }

    /**
     * Peeks, without consuming, the snapshot whose vanilla totem output should be suppressed.
     * Returns null unless the pop is enabled and does not use vanilla effects.
     */
    public PendingPop peekPacketSuppressionCandidate(final Player player) {
        if (player == null) return null;
        // Same selection as the TOTEM potion listener, but nothing is cancelled or consumed here.
        PendingPop request = peekPending(player);
        if (request == null && !hasRecentNonFunTransaction(player.getUniqueId())) {
            request = peekCachedFunTalisman(player);
        }
        if (request == null || !request.pop().enabled() || request.pop().vanillaEffects()) return null;
        return request;
    }

    /** Emits a debug trace from the packet layer using the same totem-pop diagnostics switch. */
    public void tracePacketLayer(final String message) {
        trace(message);
    }

    private PendingPop peekPending(final Player player) {
        if (player == null) return null;
        final UUID playerId = player.getUniqueId();
        final PendingPop request = pending.get(playerId);
        if (request == null) return null;
        if (System.nanoTime() - request.capturedAtNanos() <= PENDING_TTL_NANOS) return request;

        // Two-argument remove only drops the entry if it is still this stale one, so a newer
        // snapshot staged meanwhile survives.
        pending.remove(playerId, request);
        trace("discarded stale pending pop for " + player.getName() + " talisman=" + request.talismanId());
        return null;
    }

    /** Stops the cache refresh task and drops all transient state, e.g. during a reload or shutdown. */
    public void clear() {
        // The timer is cancelled first so it cannot refill the caches after they are emptied.
        handCacheTask.cancel();
        pending.clear();
        handCache.clear();
        recentFunHistory.clear();
        nonFunTransactions.clear();
    }

    /**
     * Main hand is checked before off hand, and the first death-protection item found is staged.
     */
    private void captureFromVanillaHandOrder(final Player player, final CaptureSource source) {
        final ItemStack main = player.getInventory().getItemInMainHand();
        if (hasDeathProtection(main)) {
            stage(player, EquipmentSlot.HAND, main, source);
            return;
        }

        final ItemStack off = player.getInventory().getItemInOffHand();
        if (hasDeathProtection(off)) {
            stage(player, EquipmentSlot.OFF_HAND, off, source);
            return;
        }

        // Neither hand protects the player, so a speculative snapshot is dropped; a fresh
        // RESURRECT snapshot is kept.
        clearUnlessFreshResurrect(player.getUniqueId());
    }

    private void stage(
            final Player player,
            final EquipmentSlot hand,
            final ItemStack selected,
            final CaptureSource source
    ) {
        // A missing, air or plain non-protecting item stages nothing and drops any stale
        // speculation.
        if (!hasDeathProtection(selected)) {
            clearUnlessFreshResurrect(player.getUniqueId());
            return;
        }

        // A null lookup means the item is not a registered talisman, so it is recorded as a plain
        // death-protection transaction.
        final Talisman talisman = plugin.getTalismanManager().getFromItem(selected);
        if (talisman == null) {
            markNonFunTransaction(player.getUniqueId(), hand, source);
            if (source == CaptureSource.RESURRECT) {
                // A normal totem captured at lethal damage must not survive past its own resurrection.
                pending.remove(player.getUniqueId());
            } else {
                clearUnlessFreshResurrect(player.getUniqueId());
            }
            return;
        }
        // A talisman capture lifts any earlier plain-item veto for this player.
        nonFunTransactions.remove(player.getUniqueId());

        TalismanTotemPop pop = talisman.getTotemPop();
        if (pop == null) pop = TalismanTotemPop.disabled();

        // The clone with amount 1 describes the single item a pop uses and no longer follows
        // changes to the live stack.
        final ItemStack snapshot = selected.clone();
        snapshot.setAmount(1);
        // A failed packet conversion is logged and leaves the packet snapshot null; the pop is
        // still staged.
        com.github.retrooper.packetevents.protocol.item.ItemStack packetSnapshot = null;
        try {
            packetSnapshot = SpigotConversionUtil.fromBukkitItemStack(snapshot);
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Unable to prepare packet snapshot for talisman '"
                    + talisman.getId() + "': " + failure.getMessage());
        }
        // Rules are only captured when there are effects to apply; execute evaluates them at run
        // time when this is null.
        final RuleSnapshot rules = pop.hasEffects() ? captureRules(player, talisman) : null;
        final long capturedAtNanos = System.nanoTime();
        final PendingPop next = new PendingPop(
                talisman.getId(),
                pop,
                snapshot,
                packetSnapshot,
                hand,
                rules,
                capturePrePopPotionState(player, pop),
                source,
                capturedAtNanos
        );
        // Atomic replace: for example a RESURRECT at t followed by a DAMAGE at t+100 ms keeps the
        // RESURRECT, while a DAMAGE at t+300 ms replaces it.
        pending.compute(player.getUniqueId(), (uuid, previous) -> {
            // A DAMAGE capture does not replace a RESURRECT capture taken within the guard window.
            if (source == CaptureSource.DAMAGE
                    && previous != null
                    && previous.source() == CaptureSource.RESURRECT
                    && System.nanoTime() - previous.capturedAtNanos() < EXACT_RESURRECT_GUARD_NANOS) {
                return previous;
            }
            return next;
        });
        trace("staged " + source + " snapshot for " + player.getName()
                + " talisman=" + talisman.getId() + " hand=" + hand
                + " effects=" + pop.effects().size());
    }

    private RuleSnapshot captureRules(final Player player, final Talisman talisman) {
        // The WorldGuard check runs only when the global rule denies, and the per-talisman check
        // only when it allows, so a global denial always leaves talismanAllowed false.
        final boolean globalAllowed =
                plugin.getRulesService().isActionAllowed(player, TalismanAction.USE);
        final boolean worldGuardBlocked = !globalAllowed
                && plugin.getRulesService().isBlockedByWorldGuardFlag(player, TalismanAction.USE);
        final boolean talismanAllowed = globalAllowed
                && plugin.getRulesService().isTalismanAllowed(player, talisman);
        return new RuleSnapshot(globalAllowed, worldGuardBlocked, talismanAllowed);
    }

    private void clearUnlessFreshResurrect(final UUID playerId) {
        // Returning null from computeIfPresent deletes the entry; only a RESURRECT younger than
        // the guard window is kept.
        pending.computeIfPresent(playerId, (uuid, previous) -> {
            if (previous.source() == CaptureSource.RESURRECT
                    && System.nanoTime() - previous.capturedAtNanos() < EXACT_RESURRECT_GUARD_NANOS) {
                return previous;
            }
            return null;
        });
    }

    private void refreshAllHandCaches() {
        // Skips work off the main thread, where inventories are not read here.
        if (!Bukkit.isPrimaryThread()) return;
        for (final Player player : Bukkit.getOnlinePlayers()) refreshHandCache(player);
    }

    private void refreshHandCache(final Player player) {
        cacheVanillaSelection(
                player,
                player.getInventory().getItemInMainHand(),
                player.getInventory().getItemInOffHand(),
                System.nanoTime()
        );
    }

    private void cacheVanillaSelection(
            final Player player,
            final ItemStack main,
            final ItemStack off,
            final long now
    ) {
        // Same main-then-off order as damage capture; every branch rewrites the cache and then
        // rechecks any pending DAMAGE snapshot against it.
        if (hasDeathProtection(main)) {
            cacheSelection(player, EquipmentSlot.HAND, main, now);
            reconcileDamagePendingWithCachedSelection(player);
        } else if (hasDeathProtection(off)) {
            cacheSelection(player, EquipmentSlot.OFF_HAND, off, now);
            reconcileDamagePendingWithCachedSelection(player);
        } else {
            handCache.put(player.getUniqueId(), CachedHandSelection.none(now));
            reconcileDamagePendingWithCachedSelection(player);
        }
    }

    /**
     * Drops a speculative DAMAGE capture unless the cached selection still shows the same Fun
     * talisman in the same hand. Captures from other sources are left untouched.
     */
    private void reconcileDamagePendingWithCachedSelection(final Player player) {
        final UUID playerId = player.getUniqueId();
        final CachedHandSelection selected = handCache.get(playerId);
        if (selected == null) return;
        // Atomic check-and-remove; RESURRECT and HAND_CACHE entries are never touched here.
        pending.computeIfPresent(playerId, (uuid, request) -> {
            if (request.source() != CaptureSource.DAMAGE) return request;
            final boolean sameFunSelection = selected.kind() == CachedSelectionKind.FUN_TALISMAN
                    && selected.request() != null
                    && selected.request().hand() == request.hand()
                    && selected.request().talismanId().equals(request.talismanId());
            if (sameFunSelection) return request;

            trace("discarded speculative DAMAGE snapshot for " + player.getName()
                    + " talisman=" + request.talismanId()
                    + " because hand selection changed to " + selected.kind());
            return null;
        });
    }

    private void cacheSelection(
            final Player player,
            final EquipmentSlot hand,
            final ItemStack selected,
            final long now
    ) {
        final UUID playerId = player.getUniqueId();
        final Talisman talisman = plugin.getTalismanManager().getFromItem(selected);
        // A plain protecting item also erases the talisman history, so an earlier talisman
        // selection cannot be matched after the player switched to a plain totem.
        if (talisman == null) {
            handCache.put(playerId, CachedHandSelection.nonFun(hand, now));
            recentFunHistory.remove(playerId);
            return;
        }

        TalismanTotemPop pop = talisman.getTotemPop();
        if (pop == null) pop = TalismanTotemPop.disabled();
        final ItemStack snapshot = selected.clone();
        snapshot.setAmount(1);
        com.github.retrooper.packetevents.protocol.item.ItemStack packetSnapshot = null;

        // The previous packet snapshot is reused when hand, talisman id and item (compared with
        // isSimilar, which ignores amount) all match, which avoids a conversion on every tick.
        final CachedHandSelection previous = handCache.get(playerId);
        if (previous != null
                && previous.kind() == CachedSelectionKind.FUN_TALISMAN
                && previous.request() != null
                && previous.request().hand() == hand
                && previous.request().talismanId().equals(talisman.getId())
                && previous.request().consumedSnapshot() != null
                && previous.request().consumedSnapshot().isSimilar(snapshot)) {
            packetSnapshot = previous.request().packetSnapshot();
        } else {
            try {
                packetSnapshot = SpigotConversionUtil.fromBukkitItemStack(snapshot);
            } catch (RuntimeException failure) {
                plugin.getLogger().warning("Unable to prepare cached packet snapshot for talisman '"
                        + talisman.getId() + "': " + failure.getMessage());
            }
        }

        // The potion baseline is recaptured on every refresh, so a fallback pop rolls back against
        // state at most one tick old; rules stay null and are evaluated when effects run.
        final PendingPop request = new PendingPop(
                talisman.getId(),
                pop,
                snapshot,
                packetSnapshot,
                hand,
                null,
                capturePrePopPotionState(player, pop),
                CaptureSource.HAND_CACHE,
                now
        );
        // Both maps hold the same request; the history copy remains after the cache later records
        // NONE.
        handCache.put(playerId, CachedHandSelection.fun(request, now));
        recentFunHistory.put(playerId, request);
    }

    private PendingPop peekCachedFunTalisman(final Player player) {
        // A fresh talisman entry returns its request; a fresh plain entry returns null without
        // checking history; a NONE, stale or missing entry defers to history.
        final CachedHandSelection cached = getFreshCachedSelection(player.getUniqueId());
        if (cached != null) {
            if (cached.kind() == CachedSelectionKind.FUN_TALISMAN) return cached.request();
            if (cached.kind() == CachedSelectionKind.NON_FUN_DEATH_PROTECTION) return null;
        }
        return peekRecentFunHistory(player.getUniqueId());
    }

    private PendingPop peekRecentFunHistory(final UUID playerId) {
        final PendingPop recent = recentFunHistory.get(playerId);
        if (recent == null) return null;
        if (System.nanoTime() - recent.capturedAtNanos() <= RECENT_FUN_HISTORY_TTL_NANOS) return recent;
        recentFunHistory.remove(playerId, recent);
        return null;
    }

    /**
     * Uses cache grace only after the pending map has been checked and contains no live transaction.
     * Falls back to the recent Fun history when no fresh cache entry exists or the hand is empty.
     */
    private PendingPop consumeCachedFallback(final Player player) {
        final UUID playerId = player.getUniqueId();
        final CachedHandSelection cached = getFreshCachedSelection(playerId);
        if (cached == null) return consumeRecentFunHistoryFallback(player);

        // The cached selection is consumed at most once.
        handCache.remove(playerId, cached);
        if (cached.kind() == CachedSelectionKind.FUN_TALISMAN && cached.request() != null) {
            final PendingPop request = cached.request();
            recentFunHistory.remove(playerId, request);
            trace("recovered native status 35 for " + player.getName()
                    + " from recent hand cache talisman=" + request.talismanId()
                    + " hand=" + request.hand());
            return request;
        }

        // A plain protecting item now in hand also voids history, and the call falls through to
        // rejection.
        if (cached.kind() == CachedSelectionKind.NON_FUN_DEATH_PROTECTION) {
            recentFunHistory.remove(playerId);
        }

        // NONE means the hand held no protecting item at the last refresh, consistent with the
        // talisman having just been used, so the short history may still supply it.
        if (cached.kind() == CachedSelectionKind.NONE) {
            final PendingPop recent = consumeRecentFunHistoryFallback(player);
            if (recent != null) return recent;
        }

        trace("status-35 fallback rejected for " + player.getName()
                + " because recent hand cache kind=" + cached.kind()
                + (cached.hand() == null ? "" : " hand=" + cached.hand()));
        return null;
    }

    private PendingPop consumeRecentFunHistoryFallback(final Player player) {
        final UUID playerId = player.getUniqueId();
        // Removed before the age check, so a stale entry is discarded rather than left behind.
        final PendingPop recent = recentFunHistory.remove(playerId);
        if (recent == null) return null;
        if (System.nanoTime() - recent.capturedAtNanos() > RECENT_FUN_HISTORY_TTL_NANOS) return null;

        trace("recovered native status 35 for " + player.getName()
                + " from consumed-hand grace history talisman=" + recent.talismanId()
                + " hand=" + recent.hand());
        return recent;
    }

    private CachedHandSelection getFreshCachedSelection(final UUID playerId) {
        final CachedHandSelection cached = handCache.get(playerId);
        if (cached == null) return null;
        if (System.nanoTime() - cached.capturedAtNanos() <= HAND_CACHE_TTL_NANOS) return cached;
        // Stale entries are removed on read, again only if unchanged.
        handCache.remove(playerId, cached);
        return null;
    }

    private void markNonFunTransaction(
            final UUID playerId,
            final EquipmentSlot hand,
            final CaptureSource source
    ) {
        // Overwrites any previous marker; only the latest plain-item staging matters.
        nonFunTransactions.put(playerId, new NonFunTransaction(
                hand,
                source,
                System.nanoTime()
        ));
    }

    private boolean hasRecentNonFunTransaction(final UUID playerId) {
        final NonFunTransaction blocker = nonFunTransactions.get(playerId);
        if (blocker == null) return false;
        // Non-consuming check used by the peek paths; a stale marker is dropped here.
        if (System.nanoTime() - blocker.capturedAtNanos() <= NON_FUN_TRANSACTION_TTL_NANOS) return true;

        nonFunTransactions.remove(playerId, blocker);
        return false;
    }

    private NonFunTransaction consumeRecentNonFunTransaction(final UUID playerId) {
        // Always removes the marker, fresh or stale, so it vetoes at most one confirmation.
        final NonFunTransaction blocker = nonFunTransactions.remove(playerId);
        if (blocker == null) return null;
        return System.nanoTime() - blocker.capturedAtNanos() <= NON_FUN_TRANSACTION_TTL_NANOS
                ? blocker
                : null;
    }

    /** Clears transient state after a graceful logout. This performs no inventory mutation. */
    @EventHandler
    public void onQuit(final PlayerQuitEvent event) {
        // All four maps are cleared so a returning player starts with no leftover snapshot.
        final UUID playerId = event.getPlayer().getUniqueId();
        pending.remove(playerId);
        handCache.remove(playerId);
        recentFunHistory.remove(playerId);
        nonFunTransactions.remove(playerId);
    }

    /**
     * Captures the player's potion state immediately before a custom totem-pop attempt, so that
     * vanilla TOTEM potion changes can be rolled back afterwards. Returns null when the pop is
     * disabled or keeps vanilla effects.
     */
    private PotionStateSnapshot capturePrePopPotionState(
            final Player player,
            final TalismanTotemPop pop
    ) {
        // No baseline is needed when vanilla effects stay; the replacement path in
        // executeConfirmedEffects only runs for enabled, non-vanilla pops, so there it is missing
        // only if the player was null.
        if (player == null || pop == null || !pop.enabled() || pop.vanillaEffects()) return null;
        // The effect handler's own snapshot is preferred; otherwise active effects are copied into
        // an immutable list.
        if (plugin.getEffectHandler() != null) {
            return new PotionStateSnapshot(plugin.getEffectHandler().snapshotExternalPotionState(player));
        }
        final List<PotionEffect> effects = new ArrayList<>();
        for (final PotionEffect effect : player.getActivePotionEffects()) {
            if (effect == null || effect.getType() == null) continue;
            effects.add(copyPotionEffect(effect));
        }
        return new PotionStateSnapshot(List.copyOf(effects));
    }

    private void sanitizeVanillaTotemPotionMutations(
            final Player player,
            final PendingPop request
    ) {
        final PotionStateSnapshot baseline = request.prePopPotionState();
        if (baseline == null) {
            trace("could not sanitize vanilla TOTEM potion state for " + player.getName()
                    + " talisman=" + request.talismanId()
                    + " because no pre-pop baseline was captured");
            return;
        }

        int restored = 0;
        int removedVanilla = 0;
        // First pass: a vanilla type present now but absent from the baseline is removed; for
        // example regeneration granted by the pop with none before is stripped.
        for (final PotionEffectType type : VANILLA_TOTEM_EFFECT_TYPES) {
            final PotionEffect before = baseline.find(type);
            final PotionEffect current = player.getPotionEffect(type);
            if (before == null && current != null) {
                // Remove a vanilla totem effect type only if it did not exist before the attempt.
                player.removePotionEffect(type);
                removedVanilla++;
            }
        }

        // Second pass: non-vanilla types are restored only when missing, vanilla types also when
        // they differ from the baseline, for example absorption raised from amplifier 0 to 1 is
        // reset.
        for (final PotionEffect before : baseline.effects()) {
            final PotionEffect current = player.getPotionEffect(before.getType());
            final boolean vanillaType = VANILLA_TOTEM_EFFECT_TYPES.contains(before.getType());
            if (current != null && (!vanillaType || samePotionState(current, before))) continue;

            final boolean restoredNow;
            if (plugin.getEffectHandler() != null) {
                restoredNow = plugin.getEffectHandler().restoreExternalPotionChain(player, before);
            } else {
                // The restored effect carries the duration recorded at capture, so ticks elapsed
                // since then are not subtracted.
                if (current != null) player.removePotionEffect(before.getType());
                restoredNow = player.addPotionEffect(copyPotionEffect(before));
            }
            if (restoredNow) restored++;
        }
        trace("sanitized vanilla TOTEM potion state for " + player.getName()
                + " talisman=" + request.talismanId()
                + " source=" + request.source()
                + " restored=" + restored
                + " removedVanilla=" + removedVanilla);
    }

    /**
     * Field-by-field copy so the stored baseline is a separate PotionEffect instance.
     */
    private static PotionEffect copyPotionEffect(final PotionEffect effect) {
        return new PotionEffect(
                effect.getType(),
                effect.getDuration(),
                effect.getAmplifier(),
                effect.isAmbient(),
                effect.hasParticles(),
                effect.hasIcon()
        );
    }

    /**
     * Compares two potion effects. Finite durations within five ticks of each other count as equal;
     * infinite durations (-1) must match exactly.
     */
    private static boolean samePotionState(final PotionEffect left, final PotionEffect right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        // The long cast avoids int overflow in the difference; for example 200 and 196 ticks
        // match, 200 and 194 do not, and -1 against 200 never matches.
        final boolean durationEquivalent = left.getDuration() == right.getDuration()
                || left.getDuration() != PotionEffect.INFINITE_DURATION
                && right.getDuration() != PotionEffect.INFINITE_DURATION
                && Math.abs((long) left.getDuration() - right.getDuration()) <= 5L;
        return left.getType().equals(right.getType())
                && durationEquivalent
                && left.getAmplifier() == right.getAmplifier()
                && left.isAmbient() == right.isAmbient()
                && left.hasParticles() == right.hasParticles()
                && left.hasIcon() == right.hasIcon();
    }

    /** Lets the effect handler reconcile its state after the totem was consumed. */
    private void reconcileAfterConsumedTotem(final UUID playerId) {
        // The player is looked up again because this runs a tick after the pop and may have logged
        // out.
        final Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) return;
        if (plugin.getEffectHandler() != null) {
            plugin.getEffectHandler().reconcileBeforeActiveTotemPop(player);
        }
    }

    private void execute(final UUID playerId, final PendingPop request) {
        final Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) return;

        // The effect handler reconciles again immediately before effects, since a configured delay
        // may have passed since the rollback.
        if (plugin.getEffectHandler() != null) {
            plugin.getEffectHandler().reconcileBeforeActiveTotemPop(player);
        }

        // The definition is looked up by id at run time; if the talisman no longer exists nothing
        // is applied, while the effects themselves still come from the captured pop.
        final Talisman currentDefinition = plugin.getTalismanManager().getTalisman(request.talismanId());
        if (currentDefinition == null) return;

        RuleSnapshot rules = request.rules();
        // Cache fallback snapshots carry no rules, so they are evaluated now against the current
        // definition.
        if (rules == null) rules = captureRules(player, currentDefinition);

        if (!rules.globalAllowed()) {
            trace("blocked confirmed pop for " + player.getName() + " talisman=" + request.talismanId());
            if (rules.worldGuardBlocked()) {
                final String message = plugin.getMessageManager().getMessage(
                        plugin.getRulesService().getWorldGuardMessageKey(TalismanAction.USE));
                // A blank message is skipped rather than sent as an empty chat line.
                if (!message.isBlank()) player.sendMessage(message);
            } else {
                ActionsRunner.runDeny(plugin, player, plugin.getRulesService().globalDeny());
            }
            return;
        }

        if (!rules.talismanAllowed()) {
            ActionsRunner.runDeny(plugin, player, plugin.getRulesService().talismanDeny(currentDefinition));
            return;
        }

        final int accepted = applyEffects(player, request.pop());
        trace("executed packet-confirmed pop for " + player.getName()
                + " talisman=" + request.talismanId()
                + " configuredEffects=" + request.pop().effects().size()
                + " acceptedEffects=" + accepted);
    }

    /**
     * Applies configured effects independently; a rejected effect does not stop later ones.
     * Returns the number of effects the player accepted.
     */
    private int applyEffects(final Player player, final TalismanTotemPop pop) {
        int accepted = 0;
        for (final TalismanTotemEffect configured : pop.effects()) {
            // Entries with no type or a non-positive duration are skipped without stopping the
            // loop.
            if (configured == null
                    || configured.type() == null
                    || configured.durationTicks() <= 0) {
                continue;
            }

            int duration = configured.durationTicks();
            int amplifier = configured.amplifier();
            // ADD extends a finite current effect and keeps the higher amplifier: current 100
            // ticks at amplifier 1 plus configured 200 at amplifier 0 gives 300 at amplifier 1; an
            // infinite current effect leaves the configured values.
            if (configured.durationMode() == TalismanTotemEffect.DurationMode.ADD) {
                final PotionEffect current = player.getPotionEffect(configured.type());
                if (current != null && current.getDuration() != PotionEffect.INFINITE_DURATION) {
                    duration = saturatingAdd(current.getDuration(), configured.durationTicks());
                    amplifier = Math.max(amplifier, current.getAmplifier());
                }
            }

            // Counted only when addPotionEffect reports that the effect was applied.
            final boolean changed = player.addPotionEffect(new PotionEffect(
                    configured.type(),
                    Math.max(1, duration),
                    amplifier,
                    configured.ambient(),
                    configured.particles(),
                    configured.icon()
            ));
            if (changed) accepted++;
        }
        return accepted;
    }

    /**
     * An IllegalArgumentException from the inventory lookup is turned into null, which stage then
     * treats as no death protection.
     */
    private ItemStack safeGet(final Player player, final EquipmentSlot hand) {
        try {
            return player.getInventory().getItem(hand);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean hasDeathProtection(final ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        try {
            // Checks the death-protection data component; if that API is absent at runtime or
            // throws, only a totem of undying counts.
            return item.hasData(DataComponentTypes.DEATH_PROTECTION);
        } catch (LinkageError | RuntimeException ignored) {
            return item.getType() == Material.TOTEM_OF_UNDYING;
        }
    }

    private static boolean isHand(final EquipmentSlot slot) {
        // Null and armor slots return false.
        return slot == EquipmentSlot.HAND || slot == EquipmentSlot.OFF_HAND;
    }

    private void trace(final String message) {
        // Callers build the message before this check; the config is read again on every call.
        if (!isDebugEnabled()) return;
        plugin.getLogger().info("[TotemPop] " + message);
    }

    private boolean isDebugEnabled() {
        final Config config = plugin.getConfigHandler().getConfig("config.conf");
        // A missing config or path reads as disabled.
        return config != null
                && config.hasPath("debug.totem-pop")
                && config.getBoolean("debug.totem-pop");
    }

    private static int saturatingAdd(final int left, final int right) {
        final long value = (long) left + right;
        // Clamped to 1 through Integer.MAX_VALUE - 1; for example Integer.MAX_VALUE - 10 plus 100
        // yields Integer.MAX_VALUE - 1.
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE - 1L, value));
    }

    /** Source of mutable Fun snapshot state; capture source is not itself proof of consumption. */
    public enum CaptureSource {
        /**
         * DAMAGE comes from onDamage, RESURRECT from onResurrect, HAND_CACHE from cacheSelection;
         * only DAMAGE entries are dropped when the hand selection changes.
         */
        DAMAGE,
        RESURRECT,
        HAND_CACHE
    }

    /**
     * What the last hand refresh saw: no protecting item, a plain protecting item, or a registered
     * talisman.
     */
    private enum CachedSelectionKind {
        NONE,
        NON_FUN_DEATH_PROTECTION,
        FUN_TALISMAN
    }

    /**
     * One cache entry; request is set only for FUN_TALISMAN and hand is null only for NONE.
     */
    private record CachedHandSelection(
            CachedSelectionKind kind,
            PendingPop request,
            EquipmentSlot hand,
            long capturedAtNanos
    ) {
        private static CachedHandSelection none(final long capturedAtNanos) {
            return new CachedHandSelection(CachedSelectionKind.NONE, null, null, capturedAtNanos);
        }

        private static CachedHandSelection nonFun(
                final EquipmentSlot hand,
                final long capturedAtNanos
        ) {
            return new CachedHandSelection(
                    CachedSelectionKind.NON_FUN_DEATH_PROTECTION,
                    null,
                    hand,
                    capturedAtNanos
            );
        }

        private static CachedHandSelection fun(
                final PendingPop request,
                final long capturedAtNanos
        ) {
            return new CachedHandSelection(
                    CachedSelectionKind.FUN_TALISMAN,
                    request,
                    request.hand(),
                    capturedAtNanos
            );
        }
    }

    /**
     * Marker of a plain death-protection staging, keeping the hand and source for trace output.
     */
    private record NonFunTransaction(
            EquipmentSlot hand,
            CaptureSource source,
            long capturedAtNanos
    ) {}

    /**
     * Rule results taken at capture time; worldGuardBlocked only matters when globalAllowed is
     * false.
     */
    public record RuleSnapshot(
            boolean globalAllowed,
            boolean worldGuardBlocked,
            boolean talismanAllowed
    ) {}

    /** Pre-pop snapshot of the player's potion effects. */
    private record PotionStateSnapshot(List<PotionEffect> effects) {
        /**
         * Linear scan returning the first effect of the type, or null for a null type.
         */
        private PotionEffect find(final PotionEffectType type) {
            if (type == null) return null;
            for (final PotionEffect effect : effects) {
                if (effect != null && type.equals(effect.getType())) return effect;
            }
            return null;
        }
    }

    /**
     * A captured totem-pop candidate. The item, rule and potion snapshots are retained together so
     * hand changes after capture cannot alter what the pop applies.
     */
    public record PendingPop(
            String talismanId,
            TalismanTotemPop pop,
            ItemStack consumedSnapshot,
            com.github.retrooper.packetevents.protocol.item.ItemStack packetSnapshot,
            EquipmentSlot hand,
            RuleSnapshot rules,
            PotionStateSnapshot prePopPotionState,
            CaptureSource source,
            long capturedAtNanos
    ) {}
}

/*
 * Keeps talisman items current in player inventories, ender chests, cursors, open containers, item
 * frames, picked-up item entities and bundles, driven by Bukkit events. Most handlers do not
 * update right away. They record work in queues: per-player pending slot or whole-inventory
 * updates, per-player cursor refreshes that wait for the cursor to stay still, and per-inventory
 * container scans that advance a slot cursor. A single one-tick task drains all three queues, each
 * under its own per-tick budget from the config, and reschedules itself while work remains. Item
 * frames, bundles and picked-up item entities are instead updated inside the event.
 */
package ft.keraune.funtalismans.listeners;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.manager.TalismanManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.scheduler.BukkitTask;

public final class TalismanUpdateListeners implements Listener {
    private final FunTalismans plugin;
    private final TalismanManager talismanManager;
    /**
     * Per-player accumulated work; new requests merge into the existing entry so that many events
     * between two ticks cost one update.
     */
    private final Map<UUID, PendingUpdate> pendingUpdates = new HashMap<>();
    /**
     * Guards pendingPlayerUpdateOrder against duplicate IDs; a player is in the deque at most once
     * while this set holds the ID.
     */
    private final Set<UUID> queuedPlayerUpdates = new HashSet<>();
    private final Deque<UUID> pendingPlayerUpdateOrder = new ArrayDeque<>();
    private final Map<UUID, CursorRefreshRequest> pendingCursorRefreshes = new HashMap<>();
    private final Set<UUID> queuedCursorRefreshes = new HashSet<>();
    private final Deque<UUID> pendingCursorRefreshOrder = new ArrayDeque<>();
    /**
     * Reload version at which each container last finished a full scan; weak keys let closed
     * inventories drop out without explicit removal.
     */
    private final Map<Inventory, Integer> refreshedTopInventoryVersions = new WeakHashMap<>();
    /**
     * Keyed by identity, so two distinct inventories that compare equal still get separate scans;
     * holds at most one active scan per inventory.
     */
    private final Map<Inventory, ContainerScanRequest> activeContainerScans = new IdentityHashMap<>();
    private final Deque<ContainerScanRequest> pendingContainerScanOrder = new ArrayDeque<>();
    /**
     * Non-null exactly while a processing run is scheduled; ensurePendingUpdateTask relies on this
     * to avoid scheduling twice.
     */
    private BukkitTask pendingUpdateTask;

    public TalismanUpdateListeners(FunTalismans plugin) {
        this.plugin = plugin;
        this.talismanManager = plugin.getTalismanManager();
    }

    /**
     * Drops every queued request and cancels the scheduled run; nulling the task lets the next
     * request schedule a new one.
     */
    public void clearPendingUpdates() {
        pendingUpdates.clear();
        queuedPlayerUpdates.clear();
        pendingPlayerUpdateOrder.clear();
        pendingCursorRefreshes.clear();
        queuedCursorRefreshes.clear();
        pendingCursorRefreshOrder.clear();
        refreshedTopInventoryVersions.clear();
        activeContainerScans.clear();
        pendingContainerScanOrder.clear();

        if (pendingUpdateTask != null) {
            pendingUpdateTask.cancel();
            pendingUpdateTask = null;
        }
    }

    public void requestSafeCursorRefresh(Player player) {
        requestSafeCursorRefresh(player, null);
    }

    /**
     * A null targetIds means every talisman; a set restricts the refresh to those IDs, lowercased.
     * Each call also resets the stability countdown, so rapid repeated clicks keep pushing the
     * refresh back until the cursor settles.
     */
    public void requestSafeCursorRefresh(Player player, Set<String> targetIds) {
        if (player == null || !player.isOnline()) {
            return;
        }

        UUID playerId = player.getUniqueId();
        CursorRefreshRequest request = pendingCursorRefreshes.computeIfAbsent(
            playerId,
            ignored -> new CursorRefreshRequest());
        request.mergeTargets(targetIds);
        request.defer(plugin.getConfigManager().getCursorRefreshStableTicks());
        if (queuedCursorRefreshes.add(playerId)) {
            pendingCursorRefreshOrder.addLast(playerId);
        }
        ensurePendingUpdateTask();
    }

    public void queueOpenInventoriesForRefresh() {
        queueOpenInventoriesForRefresh(null);
    }

    /**
     * Queues a non-forced scan of every online player's top inventory plus a cursor refresh;
     * containers already scanned at the current reload version are skipped by
     * requestContainerScan.
     */
    public void queueOpenInventoriesForRefresh(Set<String> targetIds) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) {
                continue;
            }

            InventoryView view = player.getOpenInventory();
            if (view == null) {
                continue;
            }

            requestTopInventory(player, view.getTopInventory(), targetIds);
            requestSafeCursorRefresh(player, targetIds);
        }
    }

    public void requestSafeOpenInventoryRefresh(Player player, Inventory inventory) {
        requestSafeOpenInventoryRefresh(player, inventory, null);
    }

    /**
     * No online check is made on the player here, so a null player is accepted and the scan runs
     * without an owner.
     */
    public void requestSafeOpenInventoryRefresh(Player player, Inventory inventory, Set<String> targetIds) {
        requestTopInventory(player, inventory, targetIds);
    }

    /**
     * The consumer mutates the shared PendingUpdate, so flags and slot sets from several events
     * accumulate until the player is processed.
     */
    private void requestUpdate(Player player, Consumer<PendingUpdate> request) {
        if (player == null || !player.isOnline()) {
            return;
        }

        UUID playerId = player.getUniqueId();
        PendingUpdate pending = pendingUpdates.computeIfAbsent(playerId, ignored -> new PendingUpdate());
        request.accept(pending);
        if (queuedPlayerUpdates.add(playerId)) {
            pendingPlayerUpdateOrder.addLast(playerId);
        }
        ensurePendingUpdateTask();
    }

    private void ensurePendingUpdateTask() {
        if (pendingUpdateTask != null) {
            return;
        }

        // A 1-tick delay batches all events of the current tick into one run.
        pendingUpdateTask = Bukkit.getScheduler().runTaskLater(plugin, this::processPendingUpdates, 1L);
    }

    /**
     * Clears the task field first so that the reschedule at the end can create a fresh task.
     * Cursors, then containers, then player inventories; each stage stops at its own budget and
     * leaves the rest queued for the next tick.
     */
    private void processPendingUpdates() {
        pendingUpdateTask = null;
        processStableCursorRefreshes();
        processPriorityContainerScans();
        processPlayerInventoryUpdates();

        if (!pendingCursorRefreshOrder.isEmpty()
                || !pendingContainerScanOrder.isEmpty()
                || !pendingPlayerUpdateOrder.isEmpty()) {
            ensurePendingUpdateTask();
        }
    }

    /**
     * Visits at most the configured number of queued players per tick. A refresh fires only after
     * the cursor has matched its expected contents for a run of passes. Example with stable ticks
     * 3: defer sets 3 passes, matching passes count 3→2→1→0, and the fourth matching pass calls
     * the manager; any mismatch captures the new cursor and restarts the count.
     */
    private void processStableCursorRefreshes() {
        int passes = Math.min(plugin.getConfigManager().getCursorRefreshesPerTick(), pendingCursorRefreshOrder.size());
        for (int index = 0; index < passes; index++) {
            UUID playerId = pendingCursorRefreshOrder.removeFirst();
            queuedCursorRefreshes.remove(playerId);
            CursorRefreshRequest request = pendingCursorRefreshes.get(playerId);
            // Entries removed on quit can leave their ID in the order deque; the missing request
            // marks them as stale.
            if (request == null) {
                continue;
            }

            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                pendingCursorRefreshes.remove(playerId);
                continue;
            }

            ItemStack currentCursor = player.getItemOnCursor();
            // The cursor changed since the last pass, so the count restarts from the newly
            // captured item instead of refreshing a cursor that is still moving.
            if (!request.matches(currentCursor, talismanManager)) {
                request.capture(currentCursor, plugin.getConfigManager().getCursorRefreshStableTicks());
                requeueCursorRefresh(playerId);
                continue;
            }

            if (request.remainingQuietPasses > 0) {
                request.remainingQuietPasses--;
                requeueCursorRefresh(playerId);
                continue;
            }

            talismanManager.updateCursorTalismanQuietly(player, request.targets());
            pendingCursorRefreshes.remove(playerId);
        }
    }

    private void requeueCursorRefresh(UUID playerId) {
        if (queuedCursorRefreshes.add(playerId)) {
            pendingCursorRefreshOrder.addLast(playerId);
        }
    }

    /**
     * Spreads slot updates across ticks under a shared slot budget. queuePasses caps the visits at
     * the queue size at entry, so no request is visited twice in one tick. Example with budget 20
     * and one 54-slot chest: slots 0–19, then 20–39, then 40–53 over three ticks.
     */
    private void processPriorityContainerScans() {
        int remainingSlots = plugin.getConfigManager().getOpenContainerSlotsPerTick();
        int queuePasses = pendingContainerScanOrder.size();

        while (remainingSlots > 0 && queuePasses-- > 0 && !pendingContainerScanOrder.isEmpty()) {
            ContainerScanRequest request = pendingContainerScanOrder.removeFirst();
            // Only the request still registered as active for its inventory is scanned; any other
            // queued entry is dropped here.
            if (activeContainerScans.get(request.inventory) != request) {
                continue;
            }

            Player owner = request.ownerId == null ? null : Bukkit.getPlayer(request.ownerId);
            // An offline owner is passed as null rather than skipping the scan, so the container
            // is still updated.
            if (owner != null && !owner.isOnline()) {
                owner = null;
            }

            int size = request.inventory.getSize();
            while (request.nextSlot < size && remainingSlots > 0) {
                talismanManager.updateInventorySlotTalismansQuietly(
                    request.inventory,
                    request.nextSlot,
                    owner,
                    request.targets());
                request.nextSlot++;
                remainingSlots--;
            }

            // Recording the revision on completion lets later non-forced requests at the same
            // reload version return early.
            if (request.nextSlot >= size) {
                activeContainerScans.remove(request.inventory);
                refreshedTopInventoryVersions.put(request.inventory, request.revision);
            } else {
                pendingContainerScanOrder.addLast(request);
            }
        }
    }

    /**
     * Each processed entry is removed from the map, so anything requested after this point starts
     * a new PendingUpdate for the next tick.
     */
    private void processPlayerInventoryUpdates() {
        int budget = plugin.getConfigManager().getInventoryRefreshesPerTick();
        while (budget-- > 0 && !pendingPlayerUpdateOrder.isEmpty()) {
            UUID playerId = pendingPlayerUpdateOrder.removeFirst();
            queuedPlayerUpdates.remove(playerId);
            PendingUpdate update = pendingUpdates.remove(playerId);
            if (update == null) {
                continue;
            }

            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                continue;
            }

            applyPendingUpdate(player, update);
        }
    }

    private void requestPlayerInventory(Player player) {
        requestUpdate(player, pending -> pending.playerInventory = true);
    }

    private void requestJoinInventoryRefresh(Player player) {
        requestUpdate(player, pending -> {
            pending.playerInventory = true;
            pending.enderChest = true;
        });
        requestSafeCursorRefresh(player);
    }

    /**
     * Negative raw slots, such as clicks outside the window, are not recorded, but the player is
     * still queued.
     */
    private void requestCurrentViewSlot(Player player, int rawSlot) {
        requestUpdate(player, pending -> {
            if (rawSlot >= 0) {
                pending.rawSlots.add(rawSlot);
            }
        });
    }

    private void requestTopInventory(Player player, Inventory inventory) {
        requestTopInventory(player, inventory, null);
    }

    private void requestTopInventory(Player player, Inventory inventory, Set<String> targetIds) {
        requestContainerScan(player, inventory, false, targetIds);
    }

    private void requestTopInventoryForced(Player player, Inventory inventory) {
        requestContainerScan(player, inventory, true, null);
    }

    /**
     * Merchant inventories are never scanned. A non-forced request returns if the inventory was
     * fully scanned at the current reload version; force ignores that record. If a scan is already
     * active, only its targets are widened. New scans beyond the configured limit are dropped, not
     * deferred.
     */
    private void requestContainerScan(Player player, Inventory inventory, boolean force, Set<String> targetIds) {
        if (inventory == null || inventory.getType() == InventoryType.MERCHANT) {
            return;
        }

        int revision = talismanManager.getCurrentReloadVersion();
        if (!force) {
            Integer refreshedRevision = refreshedTopInventoryVersions.get(inventory);
            if (refreshedRevision != null && refreshedRevision == revision) {
                return;
            }
        }

        ContainerScanRequest existing = activeContainerScans.get(inventory);
        if (existing != null) {
            existing.mergeTargets(targetIds);
            return;
        }

        int queueLimit = plugin.getConfigManager().getOpenContainerQueueLimit();
        if (activeContainerScans.size() >= queueLimit) {
            return;
        }

        UUID ownerId = player == null ? null : player.getUniqueId();
        ContainerScanRequest request = new ContainerScanRequest(inventory, ownerId, revision, targetIds);
        activeContainerScans.put(inventory, request);
        pendingContainerScanOrder.addLast(request);
        ensurePendingUpdateTask();
    }

    /**
     * A whole-inventory flag covers every slot, so individual player slots are only used when it
     * is false. Raw slots index the player's current view and are bounds-checked against
     * countSlots, because the view may have changed since the event. Runtime errors are logged at
     * fine level and the rest of this update is dropped.
     */
    private void applyPendingUpdate(Player player, PendingUpdate pending) {
        try {
            if (pending.playerInventory) {
                talismanManager.updateInventoryTalismansQuietly(player.getInventory(), player);
            } else if (!pending.playerSlots.isEmpty()) {
                for (int slot : pending.playerSlots) {
                    talismanManager.updateInventorySlotTalismansQuietly(player.getInventory(), slot, player);
                }
            }

            if (pending.enderChest) {
                talismanManager.updateInventoryTalismansQuietly(player.getEnderChest(), player);
            }

            InventoryView view = player.getOpenInventory();
            if (view == null || pending.rawSlots.isEmpty()) {
                return;
            }

            int slotCount = view.countSlots();
            for (int rawSlot : pending.rawSlots) {
                if (rawSlot < 0 || rawSlot >= slotCount) {
                    continue;
                }

                Inventory inventory = view.getInventory(rawSlot);
                if (inventory == null) {
                    continue;
                }

                if (inventory.getType() == InventoryType.MERCHANT) {
                    continue;
                }

                // convertSlot turns the view-wide raw index into the index inside whichever
                // inventory owns that slot.
                int slot = view.convertSlot(rawSlot);
                talismanManager.updateInventorySlotTalismansQuietly(inventory, slot, player);
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().fine("Skipped a transient talisman inventory update for " + player.getName() + ": "
                + exception.getMessage());
        }
    }

    /**
     * Waits 20 ticks after join and looks the player up again by UUID, since they may have left in
     * the meantime.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                return;
            }

            requestJoinInventoryRefresh(player);
            requestTopInventory(player, player.getOpenInventory().getTopInventory());
        }, 20L);
    }

    /**
     * Only the maps and sets are cleared; IDs left in the order deques are skipped later because
     * their map entry is gone.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        pendingUpdates.remove(playerId);
        queuedPlayerUpdates.remove(playerId);
        pendingCursorRefreshes.remove(playerId);
        queuedCursorRefreshes.remove(playerId);
    }

    /**
     * Runs for cancelled clicks too. Raw slot 2 is the merchant result slot, and only actions that
     * take the result queue a full player inventory update and a cursor refresh.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMerchantResultTake(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (event.getView().getTopInventory().getType() != InventoryType.MERCHANT) {
            return;
        }

        if (event.getRawSlot() != 2 || !takesMerchantResult(event.getAction())) {
            return;
        }

        requestPlayerInventory(player);
        requestSafeCursorRefresh(player);
    }

    private boolean takesMerchantResult(InventoryAction action) {
        return action == InventoryAction.PICKUP_ALL
            || action == InventoryAction.PICKUP_HALF
            || action == InventoryAction.PICKUP_ONE
            || action == InventoryAction.PICKUP_SOME
            || action == InventoryAction.MOVE_TO_OTHER_INVENTORY
            || action == InventoryAction.HOTBAR_SWAP
            || action == InventoryAction.COLLECT_TO_CURSOR;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        requestTopInventory(player, event.getView().getTopInventory());
        requestSafeCursorRefresh(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getPlayer() instanceof Player player) {
            requestSafeCursorRefresh(player);
        }
    }

    /**
     * If any dragged slot lies in the top inventory, one forced top scan is queued; break stops at
     * the first such slot, since a single scan covers the whole container.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        requestUpdate(player, pending -> pending.rawSlots.addAll(event.getRawSlots()));
        requestSafeCursorRefresh(player);

        Inventory top = event.getView().getTopInventory();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot >= 0 && rawSlot < top.getSize()) {
                requestTopInventoryForced(player, top);
                break;
            }
        }
    }

    /**
     * LOWEST priority updates the framed item before later handlers react to the interaction; the
     * frame is rewritten only when the result differs.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof ItemFrame frame)) {
            return;
        }

        ItemStack item = frame.getItem();
        if (item == null || item.getType().isAir()) {
            return;
        }

        ItemStack updated = talismanManager.updateItemDeepSafely(item, event.getPlayer());
        if (!talismanManager.areItemsEqual(item, updated)) {
            frame.setItem(updated);
        }
    }

    /**
     * Same frame update as on interaction, but without a player context because the damager need
     * not be a player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame frame)) {
            return;
        }

        ItemStack item = frame.getItem();
        if (item == null || item.getType().isAir()) {
            return;
        }

        ItemStack updated = talismanManager.updateItemDeepSafely(item, null);
        if (!talismanManager.areItemsEqual(item, updated)) {
            frame.setItem(updated);
        }
    }

    /**
     * HIGHEST runs after most handlers but before MONITOR, updating the item entity before it is
     * moved into the inventory.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityPickupItemPreTransfer(EntityPickupItemEvent event) {
        talismanManager.updateItemEntityImmediately(event.getItem());
    }

    /**
     * After the transfer, the dropped entity's visuals are reconciled a tick later by UUID, and a
     * player picker gets a full inventory update.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPickupItemPostTransfer(EntityPickupItemEvent event) {
        scheduleDropVisualReconcile(event.getItem());
        if (event.getEntity() instanceof Player player) {
            requestPlayerInventory(player);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryPickupItemPreTransfer(InventoryPickupItemEvent event) {
        talismanManager.updateItemEntityImmediately(event.getItem());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryPickupItemPostTransfer(InventoryPickupItemEvent event) {
        scheduleDropVisualReconcile(event.getItem());
    }

    /**
     * The task captures the UUID rather than the entity, so the manager resolves the entity again
     * when the task runs.
     */
    private void scheduleDropVisualReconcile(Item item) {
        if (item == null) {
            return;
        }

        UUID entityId = item.getUniqueId();
        Bukkit.getScheduler().runTask(plugin, () -> talismanManager.reconcileDroppedItemVisuals(entityId));
    }

    /**
     * The cursor refresh is queued before the cancel check, so cancelled clicks still get one; all
     * other work is queued only for clicks that went through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        requestSafeCursorRefresh(player);

        if (event.isCancelled()) {
            return;
        }

        requestCurrentViewSlot(player, event.getRawSlot());

        Inventory top = event.getView().getTopInventory();
        InventoryAction action = event.getAction();
        // Shift-moving from the top moves items into the player inventory; from the bottom, into
        // the container, which is then force-scanned.
        if (event.isShiftClick() || action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            if (event.getRawSlot() >= 0 && event.getRawSlot() < top.getSize()) {
                requestPlayerInventory(player);
            } else {
                requestTopInventoryForced(player, top);
            }
        } else if (action == InventoryAction.COLLECT_TO_CURSOR || action == InventoryAction.HOTBAR_SWAP) {
            requestPlayerInventory(player);
            requestTopInventoryForced(player, top);
        }

        // getHotbarButton is −1 unless a number key was used; the key index 0–8 matches the player
        // inventory hotbar slot, which is queued alongside a forced top scan when the clicked slot
        // is in the container.
        int hotbarButton = event.getHotbarButton();
        if (hotbarButton >= 0) {
            requestUpdate(player, pending -> pending.playerSlots.add(hotbarButton));
            if (event.getRawSlot() >= 0 && event.getRawSlot() < top.getSize()) {
                requestTopInventoryForced(player, top);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        requestPlayerInventory(event.getPlayer());
    }

    /**
     * Both the old and the new held slot are queued, covering the item put away and the item now
     * in hand.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        requestUpdate(event.getPlayer(), pending -> {
            pending.playerSlots.add(event.getPreviousSlot());
            pending.playerSlots.add(event.getNewSlot());
        });
    }

    /**
     * Updates a right-clicked bundle and writes it back only when it changed, into the hand that
     * triggered the event; other hand values leave it untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBundleRightClick(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack item = event.getItem();
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
            return;
        }

        if (!(item.getItemMeta() instanceof BundleMeta)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack updated = talismanManager.updateItemDeepSafely(item, player);
        if (talismanManager.areItemsEqual(item, updated)) {
            return;
        }

        if (event.getHand() == EquipmentSlot.HAND) {
            player.getInventory().setItemInMainHand(updated);
        } else if (event.getHand() == EquipmentSlot.OFF_HAND) {
            player.getInventory().setItemInOffHand(updated);
        }
    }

    /**
     * State for one player's delayed cursor refresh: the cursor contents expected to stay put, the
     * passes left, and the merged target filter.
     */
    private static final class CursorRefreshRequest {
        private int remainingQuietPasses;
        private ItemStack expectedCursor;
        private boolean unrestricted;
        private final Set<String> targetIds = new HashSet<>();

        /**
         * Null switches to unrestricted and clears stored IDs; once unrestricted, later ID sets
         * are ignored, so the widest request wins.
         */
        private void mergeTargets(Set<String> requestedIds) {
            if (requestedIds == null) {
                unrestricted = true;
                targetIds.clear();
                return;
            }

            if (!unrestricted) {
                targetIds.addAll(normalizeTargets(requestedIds));
            }
        }

        private Set<String> targets() {
            // Returns an immutable copy so the manager never sees later merges; a restricted
            // request with no valid IDs yields an empty set, not null.
            return unrestricted ? null : Set.copyOf(targetIds);
        }

        /**
         * Expects an empty cursor again; a non-empty cursor will fail matches on the next pass and
         * be captured there. At least two passes are always required, even if the config is lower.
         */
        private void defer(int quietPasses) {
            expectedCursor = null;
            remainingQuietPasses = Math.max(2, quietPasses);
        }

        /**
         * With no captured item, only an empty or air cursor counts as unchanged.
         */
        private boolean matches(ItemStack current, TalismanManager talismanManager) {
            return expectedCursor != null
                ? talismanManager.areItemsEqual(expectedCursor, current)
                : current == null || current.getType().isAir();
        }

        private void capture(ItemStack current, int quietPasses) {
            // Stores a clone so that later changes to the live cursor stack cannot alter the
            // stored comparison copy; an empty cursor is stored as null so that matches tests for
            // emptiness.
            expectedCursor = current == null || current.getType().isAir() ? null : current.clone();
            remainingQuietPasses = Math.max(2, quietPasses);
        }
    }

    /**
     * One container's incremental scan: the owner for context, the reload version to record when
     * done, the next slot to update, and merged targets.
     */
    private static final class ContainerScanRequest {
        private final Inventory inventory;
        private final UUID ownerId;
        private final int revision;
        private boolean unrestricted;
        private final Set<String> targetIds = new HashSet<>();
        private int nextSlot;

        private ContainerScanRequest(Inventory inventory, UUID ownerId, int revision, Set<String> requestedIds) {
            this.inventory = inventory;
            this.ownerId = ownerId;
            this.revision = revision;
            mergeTargets(requestedIds);
        }

        private void mergeTargets(Set<String> requestedIds) {
            if (requestedIds == null) {
                unrestricted = true;
                targetIds.clear();
                return;
            }

            if (!unrestricted) {
                targetIds.addAll(normalizeTargets(requestedIds));
            }
        }

        private Set<String> targets() {
            return unrestricted ? null : Set.copyOf(targetIds);
        }
    }

    /**
     * Drops null and blank IDs and lowercases the rest with the root locale; a null or empty input
     * yields an empty immutable set.
     */
    private static Set<String> normalizeTargets(Set<String> requestedIds) {
        if (requestedIds == null || requestedIds.isEmpty()) {
            return Set.of();
        }

        Set<String> normalized = new HashSet<>();
        for (String id : requestedIds) {
            if (id != null && !id.isBlank()) {
                normalized.add(id.toLowerCase(Locale.ROOT));
            }
        }
        return normalized;
    }

    /**
     * Player-slot indices address the player inventory directly, while raw slots address the view
     * that is open when the update runs.
     */
    private static final class PendingUpdate {
        private final Set<Integer> rawSlots = new HashSet<>();
        private final Set<Integer> playerSlots = new HashSet<>();
        private boolean playerInventory;
        private boolean enderChest;
    }
}

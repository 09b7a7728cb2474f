/*
 * Watches packets sent to each player to time FunTalisman totem pops on the client. Effect packets
 * for regeneration, absorption or fire resistance on the player's own entity are held in a
 * per-player batch while the coordinator reports a suppression candidate. A later totem status
 * packet then replays or drops that batch, and a two-tick fail-safe replays it if no status packet
 * arrives. For a confirmed pop, the status packet is cancelled and sent again right after an
 * equipment packet that shows the talisman in the hand, and the real hand is shown again on the
 * next tick. Batch state sits in a concurrent map keyed by player UUID and is shared by the packet
 * threads and scheduler tasks.
 */
package ft.keraune.funtalismans.visuals;

import com.github.retrooper.packetevents.event.PacketListener;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.potion.PotionType;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.listeners.TalismanTotemListener;
import ft.keraune.funtalismans.listeners.TalismanTotemListener.PendingPop;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class TotemPacketBridge implements PacketListener {
    /**
     * Entity status id handled as the totem pop; only status packets with this id for the
     * receiving player's own entity are acted on.
     */
    private static final int TOTEM_STATUS = 35;

    /**
     * Ticks after which buffered effect packets are replayed if no totem status packet
     * arrived for the player in the meantime.
     */
    private static final long EFFECT_PACKET_FAILSAFE_TICKS = 2L;

    private final FunTalismans plugin;
    private final TalismanTotemListener coordinator;
    /**
     * Holds at most one batch per player, and it leaves the map through status handling, the
     * fail-safe task or clear().
     */
    private final ConcurrentHashMap<UUID, BufferedEffectBatch> bufferedVanillaEffects = new ConcurrentHashMap<>();
    /**
     * Each new batch gets a unique increasing token, so a fail-safe task can tell whether the
     * batch it was scheduled for is still the one in the map.
     */
    private final AtomicLong nextBatchToken = new AtomicLong();

    public TotemPacketBridge(final FunTalismans plugin, final TalismanTotemListener coordinator) {
        this.plugin = plugin;
        this.coordinator = coordinator;
    }

    @Override
    public void onPacketSend(final PacketSendEvent event) {
        // Packets for a connection that has no Bukkit Player are passed through untouched.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        if (event.getPacketType() == PacketType.Play.Server.ENTITY_EFFECT) {
            interceptCandidateVanillaEffect(event, player);
            return;
        }

        if (event.getPacketType() != PacketType.Play.Server.ENTITY_STATUS) {
            return;
        }

        final WrapperPlayServerEntityStatus status = new WrapperPlayServerEntityStatus(event);
        if (status.getStatus() != TOTEM_STATUS || status.getEntityId() != player.getEntityId()) {
            return;
        }

        final UUID playerId = player.getUniqueId();
        // A null request means this status was not a confirmed talisman pop. The buffered batch is
        // removed in both cases, so the fail-safe task later finds nothing and cannot replay it
        // twice.
        final PendingPop request = coordinator.consumeConfirmed(player);
        final BufferedEffectBatch buffered = bufferedVanillaEffects.remove(playerId);

        if (request == null) {
            flushBatch(buffered, "status-35 was not a FunTalisman pop");
            return;
        }

        // Effects are dropped only when the pop is enabled and turns vanilla effects off; in every
        // other case they are replayed to the client.
        if (request.pop().enabled() && !request.pop().vanillaEffects()) {
            discardBatch(buffered, player, request);
        } else {
            flushBatch(buffered, "confirmed FunTalisman keeps vanilla effects");
        }

        // This runs before the cancellation check, so the confirmed effects still run even when
        // another listener has cancelled the status packet.
        coordinator.executeConfirmedEffects(player, request);

        // A status packet already cancelled elsewhere is not re-sent.
        if (event.isCancelled()) {
            return;
        }

        // Cancel the original status and re-send it after priming the custom hand item.
        event.setCancelled(true);
        sendCustomHandBeforeNativePop(event, player, request, status);
    }

    private void interceptCandidateVanillaEffect(final PacketSendEvent event, final Player player) {
        // Packets that another listener has already cancelled are not buffered, so a later replay
        // never sends a packet that was blocked.
        if (event.isCancelled()) {
            return;
        }

        final WrapperPlayServerEntityEffect packet = new WrapperPlayServerEntityEffect(event);
        if (packet.getEntityId() != player.getEntityId()) {
            return;
        }
        if (!isVanillaTotemPotion(packet.getPotionType())) {
            return;
        }

        // Effects are held back only while the coordinator has a candidate pop for this player;
        // otherwise the packet goes out normally.
        final PendingPop candidate = coordinator.peekPacketSuppressionCandidate(player);
        if (candidate == null) {
            return;
        }

        // The fields are copied into a record so the packet can be built again with toPacket after
        // this event has been cancelled.
        final BufferedEntityEffect snapshot = new BufferedEntityEffect(
                packet.getEntityId(),
                packet.getPotionType(),
                packet.getEffectAmplifier(),
                packet.getEffectDurationTicks(),
                encodeFlags(packet.isAmbient(), packet.isVisible(), packet.isShowIcon()));
        event.setCancelled(true);
        bufferEffect(player, event.getUser(), candidate, snapshot);
    }

    private void bufferEffect(final Player player,
            final User user,
            final PendingPop candidate,
            final BufferedEntityEffect effect) {
        final UUID playerId = player.getUniqueId();
        // compute is atomic per key, so effect packets for the same player join one batch and only
        // the first one creates a token and a fail-safe task. For example, three effect packets
        // before the timer fires give one batch of three entries and one scheduled flush.
        bufferedVanillaEffects.compute(playerId, (key, existing) -> {
            final BufferedEffectBatch batch;
            if (existing == null) {
                final long token = nextBatchToken.incrementAndGet();
                batch = new BufferedEffectBatch(token, user);
                Bukkit.getScheduler().runTaskLater(plugin, () -> flushExpiredBatch(playerId, token),
                        EFFECT_PACKET_FAILSAFE_TICKS);
            } else {
                batch = existing;
            }

            batch.effects().add(effect);
            return batch;
        });

        coordinator.tracePacketLayer("buffered vanilla totem effect packet for "
                + player.getName()
                + " talisman=" + candidate.talismanId()
                + " source=" + candidate.source()
                + " bufferedType=" + effect.potionType());
    }

    private void flushExpiredBatch(final UUID playerId, final long token) {
        final BufferedEffectBatch batch = bufferedVanillaEffects.get(playerId);
        // A different token means this batch was already removed and a newer one created. For
        // example, batch 5 is cleared by a status packet and batch 6 starts, then the task for 5
        // finds 6 and returns.
        if (batch == null || batch.token() != token) {
            return;
        }
        // Removing by key and value succeeds only while this exact batch is still mapped, so if a
        // status handler removes it at the same time, the batch is not flushed twice.
        if (!bufferedVanillaEffects.remove(playerId, batch)) {
            return;
        }
        flushBatch(batch, "fail-safe timeout without confirmed FunTalisman status 35");
    }

    private void flushBatch(final BufferedEffectBatch batch, final String reason) {
        if (batch == null) {
            return;
        }

        int replayed = 0;
        int dropped = 0;
        BufferedEntityEffect effect;
        // Polling empties the queue while it sends. Each packet is sent silently so that this
        // listener does not intercept the replayed effect again.
        while ((effect = batch.effects().poll()) != null) {
            try {
                batch.user().sendPacketSilently(effect.toPacket());
                replayed++;
            } catch (RuntimeException failure) {
                dropped++;
            }
        }

        if (replayed > 0) {
            coordinator.tracePacketLayer("replayed " + replayed
                    + " buffered vanilla effect packet(s): " + reason);
        }
        if (dropped > 0) {
            coordinator.tracePacketLayer("discarded " + dropped
                    + " buffered effect packet(s) because the client channel was no longer writable: "
                    + reason);
        }
    }

    private void discardBatch(final BufferedEffectBatch batch,
            final Player player,
            final PendingPop request) {
        if (batch == null) {
            return;
        }
        // The size is read before clearing and is used only for the trace message.
        final int count = batch.effects().size();
        batch.effects().clear();
        if (count > 0) {
            coordinator.tracePacketLayer("discarded " + count
                    + " buffered vanilla totem effect packet(s) for "
                    + player.getName()
                    + " talisman=" + request.talismanId()
                    + " source=" + request.source()
                    + " to prevent client-side flicker");
        }
    }

    private static boolean isVanillaTotemPotion(final PotionType potionType) {
        if (potionType == null) {
            return false;
        }
        // These are the three potion types handled as the totem's vanilla effects; a null type
        // never matches.
        return PotionTypes.REGENERATION.equals(potionType)
                || PotionTypes.ABSORPTION.equals(potionType)
                || PotionTypes.FIRE_RESISTANCE.equals(potionType);
    }

    /**
     * Packs the booleans into the effect flag byte, with ambient as bit 0x01, visible as 0x02 and
     * show-icon as 0x04. For example, not ambient, visible and showing the icon gives 0x02 | 0x04
     * = 0x06.
     */
    private static byte encodeFlags(final boolean ambient,
            final boolean visible,
            final boolean showIcon) {
        int flags = 0;
        if (ambient) {
            flags |= 0x01;
        }
        if (visible) {
            flags |= 0x02;
        }
        if (showIcon) {
            flags |= 0x04;
        }
        return (byte) flags;
    }

    private void sendCustomHandBeforeNativePop(final PacketSendEvent event,
            final Player player,
            final PendingPop request,
            final WrapperPlayServerEntityStatus originalStatus) {
        // This is set only after the equipment packet has been sent, and it decides whether a
        // restore is scheduled.
        boolean primedCustomHand = false;
        try {
            final ItemStack visual = request.consumedSnapshot();
            final com.github.retrooper.packetevents.protocol.item.ItemStack packetItem = request.packetSnapshot();
            // Both snapshots are needed: the Bukkit stack for the air check and the packet stack
            // for the data sent to the client.
            if (visual != null && !visual.getType().isAir() && packetItem != null) {
                // Any hand other than OFF_HAND, null included, maps to the main hand.
                final EquipmentSlot packetSlot = request.hand() == org.bukkit.inventory.EquipmentSlot.OFF_HAND
                        ? EquipmentSlot.OFF_HAND
                        : EquipmentSlot.MAIN_HAND;

                final WrapperPlayServerEntityEquipment equipment =
                        new WrapperPlayServerEntityEquipment(player.getEntityId(),
                                List.of(new Equipment(packetSlot, packetItem)));
                event.getUser().sendPacketSilently(equipment);
                primedCustomHand = true;
            }
        } catch (RuntimeException failure) {
            plugin.getLogger().warning("Unable to prepare custom totem animation for "
                    + player.getName() + ": " + failure.getMessage());
        } finally {
            // The finally block always sends the cancelled status again, even if preparing the
            // hand failed, so the client still plays the pop. It goes out after the equipment
            // packet so that the custom item is in the hand when the animation starts.
            event.getUser().sendPacketSilently(new WrapperPlayServerEntityStatus(
                    originalStatus.getEntityId(), originalStatus.getStatus()));
        }

        // If no fake item was sent, there is nothing on the client to undo.
        if (!primedCustomHand) {
            return;
        }

        final UUID playerId = player.getUniqueId();
        final org.bukkit.inventory.EquipmentSlot bukkitSlot = request.hand();
        // Runs on the next server tick, after the client has begun the pop with the custom item.
        Bukkit.getScheduler().runTask(plugin, () -> restoreActualHand(playerId, bukkitSlot));
    }

    /**
     * Finds the player again by UUID and skips the update if they are offline or the slot is
     * rejected. It sends the real hand item, or explicit AIR for an empty hand, to replace the
     * fake one.
     */
    private void restoreActualHand(final UUID playerId, final org.bukkit.inventory.EquipmentSlot hand) {
        final Player player = Bukkit.getPlayer(playerId);
        if (player == null || !player.isOnline()) {
            return;
        }
        final ItemStack actual;
        try {
            actual = player.getInventory().getItem(hand);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        final ItemStack visual = actual == null || actual.getType().isAir()
                ? new ItemStack(Material.AIR)
                : actual.clone();
        player.sendEquipmentChange(player, hand, visual);
    }

    /**
     * Replays every pending batch instead of dropping it, so effects held back at shutdown still
     * reach the client. Removing by key and value keeps this from flushing a batch that another
     * thread has just taken.
     */
    public void clear() {
        for (final var iterator = bufferedVanillaEffects.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry<UUID, BufferedEffectBatch> entry = iterator.next();
            final BufferedEffectBatch batch = entry.getValue();
            if (bufferedVanillaEffects.remove(entry.getKey(), batch)) {
                flushBatch(batch, "plugin shutdown");
            }
        }
    }

    /**
     * Holds the fields read from an intercepted effect packet, with the flags already packed by
     * encodeFlags.
     */
    private record BufferedEntityEffect(
            int entityId,
            PotionType potionType,
            int amplifier,
            int durationTicks,
            byte flags) {
        private WrapperPlayServerEntityEffect toPacket() {
            return new WrapperPlayServerEntityEffect(
                    entityId, potionType, amplifier, durationTicks, flags);
        }
    }

    private record BufferedEffectBatch(
            long token,
            User user,
            Queue<BufferedEntityEffect> effects) {
        /**
         * Starts each batch with an empty concurrent queue, because effects are added inside
         * compute and drained by other threads.
         */
        private BufferedEffectBatch(final long token, final User user) {
            this(token, user, new ConcurrentLinkedQueue<>());
        }
    }
}

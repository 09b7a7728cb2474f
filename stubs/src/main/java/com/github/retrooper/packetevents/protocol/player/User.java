// Stand-in for PacketEvents: a client connection; records the packets actually delivered to it.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.ArrayList;
import java.util.List;

public final class User {
    private final Object player;
    private final List<PacketWrapper<?>> delivered = new ArrayList<>();

    public User(Object player) {
        this.player = player;
    }

    /** The Bukkit player of this connection. */
    public Object getPlayer() {
        return player;
    }

    /** Sends through the registered listeners; a cancelled packet is not delivered. */
    public void sendPacket(PacketWrapper<?> packet) {
        PacketSendEvent event = new PacketSendEvent(this, player, packet);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (!event.isCancelled()) {
            deliver(packet);
        }
    }

    /** Delivers without running the listeners. */
    public void sendPacketSilently(PacketWrapper<?> packet) {
        deliver(packet);
    }

    /** The packets this client received, in order. */
    public List<PacketWrapper<?>> getDeliveredPackets() {
        synchronized (delivered) {
            return List.copyOf(delivered);
        }
    }

    private void deliver(PacketWrapper<?> packet) {
        synchronized (delivered) {
            delivered.add(packet);
        }
    }
}

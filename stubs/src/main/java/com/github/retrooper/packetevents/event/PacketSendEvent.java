// Stand-in for PacketEvents: an outgoing packet on its way to one client.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class PacketSendEvent {
    private final User user;
    private final Object player;
    private final PacketWrapper<?> packet;
    private volatile boolean cancelled;

    public PacketSendEvent(User user, Object player, PacketWrapper<?> packet) {
        this.user = user;
        this.player = player;
        this.packet = packet;
    }

    /** The Bukkit player the packet goes to. */
    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public User getUser() {
        return user;
    }

    public PacketType.Play.Server getPacketType() {
        return packet.getPacketType();
    }

    /** The packet this event carries; wrappers built from the event read it. */
    public PacketWrapper<?> getPacket() {
        return packet;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

// Stand-in for PacketEvents: base of the packet wrappers.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketType.Play.Server packetType;

    protected PacketWrapper(PacketType.Play.Server packetType) {
        this.packetType = packetType;
    }

    public PacketType.Play.Server getPacketType() {
        return packetType;
    }

    /** The packet of the given kind that the event carries. */
    protected static <W extends PacketWrapper<W>> W read(PacketSendEvent event, Class<W> kind) {
        PacketWrapper<?> packet = event.getPacket();
        if (!kind.isInstance(packet)) {
            throw new IllegalStateException("Event carries " + packet.getPacketType() + ", not " + kind.getSimpleName());
        }
        return kind.cast(packet);
    }
}

// Stand-in for PacketEvents: the entity-status packet (status 35 = totem pop animation).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityStatus extends PacketWrapper<WrapperPlayServerEntityStatus> {
    private final int entityId;
    private final int status;

    public WrapperPlayServerEntityStatus(int entityId, int status) {
        super(PacketType.Play.Server.ENTITY_STATUS);
        this.entityId = entityId;
        this.status = status;
    }

    /**
     * Copies the wrapper object the event carries rather than decoding bytes as PacketEvents does.
     */
    public WrapperPlayServerEntityStatus(PacketSendEvent event) {
        this(read(event, WrapperPlayServerEntityStatus.class));
    }

    private WrapperPlayServerEntityStatus(WrapperPlayServerEntityStatus packet) {
        this(packet.entityId, packet.status);
    }

    public int getEntityId() {
        return entityId;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "EntityStatus{entity=" + entityId + ", status=" + status + "}";
    }
}

// Stand-in for PacketEvents: the entity-equipment packet (what a client shows in an entity's slots).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;

public final class WrapperPlayServerEntityEquipment extends PacketWrapper<WrapperPlayServerEntityEquipment> {
    private final int entityId;
    private final List<Equipment> equipment;

    public WrapperPlayServerEntityEquipment(int entityId, List<Equipment> equipment) {
        super(PacketType.Play.Server.ENTITY_EQUIPMENT);
        this.entityId = entityId;
        // The list is copied into an immutable one, so changing getEquipment() throws and null
        // entries are rejected; PacketEvents keeps the given list.
        this.equipment = List.copyOf(equipment);
    }

    public WrapperPlayServerEntityEquipment(PacketSendEvent event) {
        this(read(event, WrapperPlayServerEntityEquipment.class));
    }

    private WrapperPlayServerEntityEquipment(WrapperPlayServerEntityEquipment p) {
        this(p.entityId, p.equipment);
    }

    public int getEntityId() {
        return entityId;
    }

    public List<Equipment> getEquipment() {
        return equipment;
    }

    @Override
    public String toString() {
        return "EntityEquipment{entity=" + entityId + ", " + equipment + "}";
    }
}

// Stand-in for PacketEvents: the entity-effect packet (flags: 0x01 ambient, 0x02 visible, 0x04 show icon).
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.potion.PotionType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityEffect extends PacketWrapper<WrapperPlayServerEntityEffect> {
    private final int entityId;
    private final PotionType potionType;
    private final int amplifier;
    private final int durationTicks;
    private final byte flags;

    public WrapperPlayServerEntityEffect(int entityId, PotionType potionType, int amplifier, int durationTicks, byte flags) {
        super(PacketType.Play.Server.ENTITY_EFFECT);
        this.entityId = entityId;
        this.potionType = potionType;
        this.amplifier = amplifier;
        this.durationTicks = durationTicks;
        this.flags = flags;
    }

    /**
     * Copies the fields of the wrapper object the event carries, where PacketEvents decodes the
     * packet's bytes instead.
     */
    public WrapperPlayServerEntityEffect(PacketSendEvent event) {
        this(read(event, WrapperPlayServerEntityEffect.class));
    }

    private WrapperPlayServerEntityEffect(WrapperPlayServerEntityEffect p) {
        this(p.entityId, p.potionType, p.amplifier, p.durationTicks, p.flags);
    }

    public int getEntityId() {
        return entityId;
    }

    public PotionType getPotionType() {
        return potionType;
    }

    public int getEffectAmplifier() {
        return amplifier;
    }

    public int getEffectDurationTicks() {
        return durationTicks;
    }

    public boolean isAmbient() {
        return (flags & 0x01) != 0;
    }

    public boolean isVisible() {
        return (flags & 0x02) != 0;
    }

    public boolean isShowIcon() {
        return (flags & 0x04) != 0;
    }

    @Override
    public String toString() {
        return "EntityEffect{entity=" + entityId + ", " + potionType + ", amplifier=" + amplifier
                + ", duration=" + durationTicks + ", flags=" + flags + "}";
    }
}

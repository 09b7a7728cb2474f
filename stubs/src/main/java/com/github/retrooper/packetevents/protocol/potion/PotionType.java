// Stand-in for PacketEvents: a mob effect type as the protocol knows it (one instance per effect).
package com.github.retrooper.packetevents.protocol.potion;

public final class PotionType {
    private final String name;

    PotionType(String name) {
        this.name = name;
    }

    /** The effect key, e.g. minecraft:regeneration. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}

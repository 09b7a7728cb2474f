// Stand-in for PacketEvents: a listener for outgoing packets.
package com.github.retrooper.packetevents.event;

public interface PacketListener {
    default void onPacketSend(PacketSendEvent event) {
    }
}

// Stand-in for PacketEvents: listener priorities, called LOWEST first and MONITOR last.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}

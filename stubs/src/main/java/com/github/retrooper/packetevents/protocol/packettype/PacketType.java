// Stand-in for PacketEvents: the packet types the plug-in looks at.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    public static final class Play {
        private Play() {
        }

        public enum Server {
            ENTITY_EFFECT, ENTITY_STATUS, ENTITY_EQUIPMENT
        }
    }
}

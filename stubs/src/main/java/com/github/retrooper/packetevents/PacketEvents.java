// Stand-in for PacketEvents: entry point holding the one API instance of this JVM.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI api = new PacketEventsAPI();

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    /** Drops all listeners and users (tests start several servers in one JVM). */
    public static void reset() {
        api = new PacketEventsAPI();
    }
}

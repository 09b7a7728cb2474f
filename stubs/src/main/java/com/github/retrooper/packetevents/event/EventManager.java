// Stand-in for PacketEvents: registered packet listeners and their dispatch in priority order.
package com.github.retrooper.packetevents.event;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class EventManager {
    private static final Logger LOG = Logger.getLogger("packetevents");

    private record Registration(PacketListener listener, PacketListenerPriority priority) {
    }

    private final List<Registration> listeners = new CopyOnWriteArrayList<>();

    public synchronized void registerListener(PacketListener listener, PacketListenerPriority priority) {
        listeners.add(new Registration(listener, priority));
        // Stable sort: equal priorities keep their registration order.
        listeners.sort(Comparator.comparing(Registration::priority));
    }

    public synchronized void unregisterListener(PacketListener listener) {
        listeners.removeIf(r -> r.listener() == listener);
    }

    /** Runs every listener (cancelled or not, as they check it themselves); a failing one is logged. */
    public void callEvent(PacketSendEvent event) {
        for (Registration r : listeners) {
            try {
                r.listener().onPacketSend(event);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Packet listener " + r.listener().getClass().getName()
                        + " failed on " + event.getPacketType(), t);
            }
        }
    }
}

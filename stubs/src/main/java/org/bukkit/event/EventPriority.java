// Stand-in for the Paper API: handler order; declaration order is call order (LOWEST first, MONITOR last).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}

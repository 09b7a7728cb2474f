// Stand-in for WorldGuard: a cuboid region with an id and flag values.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ProtectedRegion {
    private final String id;
    private final double minX, minY, minZ, maxX, maxY, maxZ;
    private final Map<String, Object> flags = new ConcurrentHashMap<>();

    ProtectedRegion(String id, double x1, double y1, double z1, double x2, double y2, double z2) {
        this.id = id;
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public String getId() {
        return id;
    }

    /** The value set for the flag (matched by name, any case), or null when unset. */
    @SuppressWarnings("unchecked")
    public <V> V getFlag(Flag<V> flag) {
        return (V) flags.get(key(flag));
    }

    /** Sets the flag's value; null unsets it. A StateFlag takes a StateFlag.State. */
    public void setFlag(Flag<?> flag, Object value) {
        if (value == null) {
            flags.remove(key(flag));
            return;
        }
        if (flag instanceof StateFlag && !(value instanceof StateFlag.State)) {
            throw new IllegalArgumentException("Flag " + flag.getName() + " takes a StateFlag.State, not " + value);
        }
        flags.put(key(flag), value);
    }

    boolean contains(Location l) {
        return l.x() >= minX && l.x() <= maxX && l.y() >= minY && l.y() <= maxY && l.z() >= minZ && l.z() <= maxZ;
    }

    private static String key(Flag<?> flag) {
        return flag.getName().toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return "ProtectedRegion{" + id + " [" + minX + "," + minY + "," + minZ + " .. " + maxX + "," + maxY + "," + maxZ + "] " + flags + "}";
    }
}

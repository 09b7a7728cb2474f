// Stand-in for the Paper API: any entity in a world.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();

    /** The server-wide numeric id (the one packets use). */
    int getEntityId();

    /** A copy of the current location. */
    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    /** In a loaded chunk, not removed and (for living entities) alive. */
    boolean isValid();

    boolean isDead();

    void remove();

    int getTicksLived();

    Component customName();

    void customName(Component name);

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean visible);

    boolean isGlowing();

    void setGlowing(boolean glowing);
}

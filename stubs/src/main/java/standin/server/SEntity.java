// Stand-in server runtime: base of all entities (id, UUID, location, name, glowing, data container, age).
package standin.server;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;
import standin.items.DataContainer;

public abstract class SEntity implements Entity {
    final StandInServer server;
    SWorld world;
    private Location location;
    private final UUID uuid;
    int entityId;
    boolean removed;
    private int ticksLived;
    private Component customName;
    private boolean nameVisible;
    private boolean glowing;
    private final DataContainer data = new DataContainer();

    SEntity(SWorld world, Location location, UUID uuid) {
        this.server = world.server();
        this.world = world;
        // Yaw and pitch of the given location are dropped, so a new entity here starts facing yaw
        // and pitch 0; Paper keeps the spawn location's rotation.
        this.location = new Location(world, location.getX(), location.getY(), location.getZ());
        this.uuid = uuid;
        this.entityId = server.nextEntityId();
    }

    int chunkX() {
        return location.getBlockX() >> 4;
    }

    int chunkZ() {
        return location.getBlockZ() >> 4;
    }

    void tick() {
        ticksLived++;
    }

    /** Moves the entity (between worlds too); returns the world it left. */
    SWorld place(Location to) {
        SWorld from = world;
        boolean present = from.has(this);
        if (present) from.removeEntity(this);
        world = (SWorld) to.getWorld();
        location = to.clone();
        if (present) world.add(this);
        return from;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean teleport(Location to) {
        if (removed || to.getWorld() == null) return false;
        place(to);
        return true;
    }

    @Override
    public boolean isValid() {
        return !removed && world.entity(uuid) == this;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public int getTicksLived() {
        return ticksLived;
    }

    @Override
    public Component customName() {
        return customName;
    }

    @Override
    public void customName(Component name) {
        customName = name;
    }

    @Override
    public boolean isCustomNameVisible() {
        return nameVisible;
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        nameVisible = visible;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + ", " + uuid + "}";
    }
}

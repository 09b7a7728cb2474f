// Stand-in server runtime: a world with loaded chunks, entities and containers (tile entities).
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

public final class SWorld implements World {
    private final StandInServer server;
    private final String name;
    private final UUID uid;
    private final Map<Long, SChunk> loaded = new LinkedHashMap<>();
    private final Map<UUID, SEntity> entities = new LinkedHashMap<>();
    private final List<SContainer> containers = new ArrayList<>();

    SWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        // The UID comes from the world's name in this stub, so the same name always gives the same
        // UID. In Bukkit, a world's UID is generated once and then kept with the world.
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
    }

    StandInServer server() {
        return server;
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    public Location getSpawnLocation() {
        // This stub always returns the fixed point 0.5, 64, 0.5. In Bukkit the spawn location is
        // the world's own spawn point, which setSpawnLocation can move.
        return new Location(this, 0.5, 64, 0.5);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.containsKey(key(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return loaded.computeIfAbsent(key(x, z), k -> new SChunk(this, x, z));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return loaded.values().toArray(new Chunk[0]);
    }

    /** Unloads a chunk: its entities and containers stay stored but become unreachable. False while a player is in it. */
    public boolean unloadChunk(int x, int z) {
        for (SEntity entity : entities.values()) {
            if (entity instanceof SPlayer && entity.chunkX() == x && entity.chunkZ() == z) return false;
        }
        return loaded.remove(key(x, z)) != null;
    }

    @Override
    public SItem dropItem(Location location, ItemStack item) {
        SItem entity = new SItem(this, location, item);
        spawnItem(entity);
        return entity;
    }

    /** Adds the item to the world unless an ItemSpawnEvent listener cancels it. */
    boolean spawnItem(SItem item) {
        ItemSpawnEvent event = new ItemSpawnEvent(item);
        server.call(event);
        if (event.isCancelled()) return false;
        add(item);
        return true;
    }

    public SItemFrame spawnItemFrame(Location location, ItemStack item) {
        SItemFrame frame = new SItemFrame(this, location);
        frame.setItem(item);
        add(frame);
        return frame;
    }

    public SArmorStand spawnArmorStand(Location location) {
        SArmorStand stand = new SArmorStand(this, location);
        add(stand);
        return stand;
    }

    /** Places a container block; a non-null loot list is its loot table, rolled into it when a player first opens it. */
    public SContainer placeContainer(Location location, InventoryType type, List<ItemStack> loot) {
        SContainer container = new SContainer(new Location(this, location.getX(), location.getY(), location.getZ()), type, loot);
        getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
        containers.add(container);
        return container;
    }

    /** All entities of the world, loaded or not (players included). */
    public List<SEntity> entities() {
        return List.copyOf(entities.values());
    }

    void add(SEntity entity) {
        getChunkAt(entity.chunkX(), entity.chunkZ());
        entities.put(entity.getUniqueId(), entity);
    }

    boolean has(SEntity entity) {
        return entities.get(entity.getUniqueId()) == entity;
    }

    void removeEntity(SEntity entity) {
        entities.remove(entity.getUniqueId());
    }

    /** The entity with that UUID if it is in this world, in a loaded chunk and not removed. */
    SEntity entity(UUID id) {
        SEntity entity = entities.get(id);
        return entity != null && isChunkLoaded(entity.chunkX(), entity.chunkZ()) ? entity : null;
    }

    Entity[] entitiesIn(int x, int z) {
        return entities.values().stream().filter(e -> e.chunkX() == x && e.chunkZ() == z).toArray(Entity[]::new);
    }

    BlockState[] containersIn(int x, int z) {
        return containers.stream()
                .filter(c -> c.getLocation().getBlockX() >> 4 == x && c.getLocation().getBlockZ() >> 4 == z)
                .toArray(BlockState[]::new);
    }

    void tick() {
        Set<SEntity> current = new LinkedHashSet<>(entities.values());
        for (SEntity entity : current) {
            if (has(entity) && isChunkLoaded(entity.chunkX(), entity.chunkZ())) {
                entity.tick();
            }
        }
    }

    @Override
    public String toString() {
        return "SWorld{" + name + "}";
    }
}

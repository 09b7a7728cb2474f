// Stand-in server runtime: a chunk; entities and containers are found by their block coordinates.
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

final class SChunk implements Chunk {
    private final SWorld world;
    private final int x;
    private final int z;

    SChunk(SWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public Entity[] getEntities() {
        return isLoaded() ? world.entitiesIn(x, z) : new Entity[0];
    }

    @Override
    public BlockState[] getTileEntities(boolean useSnapshot) {
        // Ignores useSnapshot, which Paper honours, and lists only containers rather than every
        // tile entity in the chunk as Paper does.
        return isLoaded() ? world.containersIn(x, z) : new BlockState[0];
    }

    @Override
    public String toString() {
        return "SChunk{" + world.getName() + " " + x + "," + z + "}";
    }
}

// Stand-in for the Paper API: a loaded world with its chunks.
package org.bukkit;

import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    boolean isChunkLoaded(int x, int z);

    /** The chunk at chunk coordinates x/z, loading it if needed. */
    Chunk getChunkAt(int x, int z);

    Chunk[] getLoadedChunks();

    /** Spawns a dropped item (firing ItemSpawnEvent); a cancelled spawn gives an invalid entity. */
    Item dropItem(Location location, ItemStack item);
}

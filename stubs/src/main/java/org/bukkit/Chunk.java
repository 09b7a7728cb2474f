// Stand-in for the Paper API: a 16x16 column of a world, with the entities and tile entities in it.
package org.bukkit;

import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();

    Entity[] getEntities();

    /** Live states of the tile entities (containers) in the chunk; snapshots are not made either way. */
    BlockState[] getTileEntities(boolean useSnapshot);
}

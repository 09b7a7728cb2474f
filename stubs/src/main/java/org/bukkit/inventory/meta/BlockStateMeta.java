// Stand-in for the Paper API: the block state (e.g. a container with its inventory) stored in a block item.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}

// Stand-in for the Paper API: a container whose contents come from a loot table when first opened.
package com.destroystokyo.paper.loottable;

public interface LootableInventory {
    /** A loot table is set and has not been rolled into the inventory yet. */
    boolean hasLootTable();

    boolean hasBeenFilled();
}

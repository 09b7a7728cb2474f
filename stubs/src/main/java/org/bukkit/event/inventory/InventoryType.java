// Stand-in for the Paper API: inventory kinds with their default slot counts (CRAFTING is the player's own 2x2 view top).
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), DISPENSER(9), DROPPER(9), FURNACE(3), WORKBENCH(10), CRAFTING(5), ANVIL(3), HOPPER(5),
    MERCHANT(3), ENDER_CHEST(27), SHULKER_BOX(27), BARREL(27), PLAYER(41);

    private final int defaultSize;

    InventoryType(int defaultSize) {
        this.defaultSize = defaultSize;
    }

    public int getDefaultSize() {
        return defaultSize;
    }
}

// Stand-in server runtime: an open window (top inventory over the player's), with the real raw-slot layout.
package standin.server;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class SView implements InventoryView {
    private final SPlayer player;
    private final SInventory top;

    SView(SPlayer player, SInventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public SInventory getTopInventory() {
        return top;
    }

    @Override
    public SPlayerInventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public SPlayer getPlayer() {
        return player;
    }

    @Override
    public InventoryType getType() {
        return top.getType();
    }

    @Override
    public int countSlots() {
        return top.getSize() + getBottomInventory().getSize();
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == -999 || rawSlot == -1) return null;
        if (rawSlot < 0 || rawSlot >= countSlots()) throw new IllegalArgumentException("Invalid raw slot " + rawSlot);
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    /** Top slots map to themselves; then main storage 9-35, hotbar 0-8 (the player's own view: armour 39..36 first, off hand 40 last). */
    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        if (getType() == InventoryType.CRAFTING) {
            if (slot < 4) return 39 - slot;
            if (slot > 39) return slot;
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        // The outside slots -999 and -1 ignore the item in this stub, unlike Bukkit's
        // InventoryView, which drops a non-null item into the world at the player.
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }
}

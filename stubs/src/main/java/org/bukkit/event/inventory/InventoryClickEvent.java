// Stand-in for the Paper API: a click in a view. Raw slots below the top inventory's size are in the top inventory, the rest
// in the player's; -999 is outside the window. The server applies the click after firing unless cancelled,
// using the current item and cursor as listeners left them.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final InventoryAction action;
    private final boolean shiftClick;
    private final int hotbarButton;
    private ItemStack currentItem;
    private ItemStack cursor;

    /** hotbarButton is the number key 0-8 used, or -1. */
    public InventoryClickEvent(HumanEntity who, InventoryView view, int rawSlot, InventoryAction action,
            boolean shiftClick, int hotbarButton, ItemStack currentItem, ItemStack cursor) {
        super(who, view);
        this.rawSlot = rawSlot;
        this.action = action;
        this.shiftClick = shiftClick;
        this.hotbarButton = hotbarButton;
        this.currentItem = currentItem;
        this.cursor = cursor;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isShiftClick() {
        return shiftClick;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(ItemStack item) {
        currentItem = item;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack cursor) {
        this.cursor = cursor;
    }
}

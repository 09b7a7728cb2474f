// Stand-in server runtime: a slot array; stores copies, hands out the live stacks (as the real server's mirrors).
package standin.server;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class SInventory implements Inventory {
    private final InventoryType type;
    private final InventoryHolder holder;
    final ItemStack[] items;

    public SInventory(InventoryType type, int size, InventoryHolder holder) {
        this.type = type;
        this.holder = holder;
        this.items = new ItemStack[size];
    }

    static boolean empty(ItemStack item) {
        return item == null || item.isEmpty();
    }

    static ItemStack copy(ItemStack item) {
        return empty(item) ? null : item.clone();
    }

    /** The number of leading slots that addItem fills. */
    int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return empty(items[index]) ? null : items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = copy(item);
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            // A null entry is skipped here, whereas CraftBukkit's addItem rejects it with an
            // IllegalArgumentException.
            ItemStack rest = addTo(stacks[i], 0, storageSize());
            if (rest != null) leftover.put(i, rest);
        }
        return leftover;
    }

    /** Adds a copy into slots [from, to): similar stacks first, then empty slots; returns what is left, or null. */
    ItemStack addTo(ItemStack stack, int from, int to) {
        if (empty(stack)) return null;
        ItemStack rest = stack.clone();
        int max = rest.getMaxStackSize();
        for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++) {
            for (int i = from; i < to && rest.getAmount() > 0; i++) {
                ItemStack slot = getItem(i);
                if (pass == 0 ? slot == null || !slot.isSimilar(rest) || slot.getAmount() >= max : slot != null) continue;
                int moved = Math.min(rest.getAmount(), max - (slot == null ? 0 : slot.getAmount()));
                if (slot == null) {
                    slot = rest.clone();
                    slot.setAmount(0);
                    items[i] = slot;
                }
                slot.setAmount(slot.getAmount() + moved);
                rest.setAmount(rest.getAmount() - moved);
            }
        }
        return rest.getAmount() > 0 ? rest : null;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public String toString() {
        return "SInventory{" + type + ", " + items.length + " slots}";
    }
}

// Stand-in for the Paper API: the items inside a bundle.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    boolean hasItems();

    List<ItemStack> getItems();

    void setItems(List<ItemStack> items);
}

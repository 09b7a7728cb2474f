// Stand-in for the Paper API: a drag spreading the cursor over several raw slots of a view.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(HumanEntity who, InventoryView view, Set<Integer> rawSlots) {
        super(who, view);
        this.rawSlots = Collections.unmodifiableSet(new LinkedHashSet<>(rawSlots));
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}

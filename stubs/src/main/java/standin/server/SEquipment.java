// Stand-in server runtime: equipment of a non-player living entity (armour stand); getters return copies.
package standin.server;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

final class SEquipment implements EntityEquipment {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        ItemStack item = items.get(slot);
        return item == null ? new ItemStack(Material.AIR) : item.clone();
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        ItemStack copy = SInventory.copy(item);
        if (copy == null) items.remove(slot);
        else items.put(slot, copy);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Override
    public ItemStack[] getArmorContents() {
        ItemStack[] armor = new ItemStack[4];
        for (int i = 0; i < 4; i++) armor[i] = getItem(ARMOR[i]);
        return armor;
    }

    @Override
    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(ARMOR[i], i < armor.length ? armor[i] : null);
    }
}

// Stand-in server runtime: a player's inventory, also the player's EntityEquipment.
package standin.server;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Holds 41 slots in player inventory order, with 0-35 as storage and the hotbar at 0-8, boots to
 * helmet at 36-39 and the off hand at 40, and serves as both the inventory and the equipment.
 */
public final class SPlayerInventory extends SInventory implements PlayerInventory, EntityEquipment {
    public static final int BOOTS = 36;
    public static final int OFF_HAND = 40;
    private final SPlayer player;
    int held;

    SPlayerInventory(SPlayer player) {
        super(InventoryType.PLAYER, 41, player);
        this.player = player;
    }

    @Override
    int storageSize() {
        return 36;
    }

    /** The inventory index of an equipment slot. */
    int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> OFF_HAND;
            case FEET -> BOOTS;
            case LEGS -> BOOTS + 1;
            case CHEST -> BOOTS + 2;
            case HEAD -> BOOTS + 3;
            default -> throw new IllegalArgumentException("Could not get slot " + slot + " - not a valid slot for PlayerInventory");
        };
    }

    private ItemStack orAir(int index) {
        ItemStack item = getItem(index);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return slot == EquipmentSlot.HAND || slot == EquipmentSlot.OFF_HAND ? orAir(index(slot)) : getItem(index(slot));
    }

    @Override
    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(index(slot), item);
    }

    @Override
    public ItemStack getItemInMainHand() {
        return orAir(held);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(held, item);
    }

    @Override
    public ItemStack getItemInOffHand() {
        return orAir(OFF_HAND);
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Override
    public ItemStack getHelmet() {
        return getItem(BOOTS + 3);
    }

    @Override
    public void setHelmet(ItemStack item) {
        setItem(BOOTS + 3, item);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(BOOTS + 2);
    }

    @Override
    public void setChestplate(ItemStack item) {
        setItem(BOOTS + 2, item);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(BOOTS + 1);
    }

    @Override
    public void setLeggings(ItemStack item) {
        setItem(BOOTS + 1, item);
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public void setBoots(ItemStack item) {
        setItem(BOOTS, item);
    }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {getBoots(), getLeggings(), getChestplate(), getHelmet()};
    }

    @Override
    public void setArmorContents(ItemStack[] armor) {
        // An armour array longer than four is cut to its first four entries here, whereas
        // CraftBukkit rejects it with an IllegalArgumentException.
        for (int i = 0; i < 4; i++) setItem(BOOTS + i, i < armor.length ? armor[i] : null);
    }

    @Override
    public int getHeldItemSlot() {
        return held;
    }

    @Override
    public SPlayer getHolder() {
        return player;
    }
}

// Stand-in for the Paper API: a stack of items (type, amount, meta with its data component patch).
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.DeathProtection;
import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import standin.items.BaseMeta;
import standin.items.Metas;

public class ItemStack implements Cloneable {
    /** What a plain totem of undying does: clear all effects, then regeneration II, absorption II, fire resistance. */
    private static final DeathProtection VANILLA_TOTEM = DeathProtection.deathProtection(List.of(
            ConsumeEffect.clearAllStatusEffects(),
            ConsumeEffect.applyStatusEffects(List.of(
                    new PotionEffect(PotionEffectType.REGENERATION, 900, 1, false, true, true),
                    new PotionEffect(PotionEffectType.ABSORPTION, 100, 1, false, true, true),
                    new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 800, 0, false, true, true)), 1f)));

    private final Material type;
    private int amount;
    private BaseMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
        this.meta = type.isAir() ? null : Metas.forMaterial(type);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public int getMaxStackSize() {
        Integer size = getData(DataComponentTypes.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isBlank();
    }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    /** Stores a copy of the meta (null resets it); false for air. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (meta == null) return false;
        meta = itemMeta == null ? Metas.forMaterial(type) : ((BaseMeta) itemMeta).clone();
        return true;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> component) {
        Optional<?> patched = meta == null ? null : meta.component(component);
        return (T) (patched != null ? patched.orElse(null) : prototype(component));
    }

    public boolean hasData(DataComponentType component) {
        Optional<?> patched = meta == null ? null : meta.component(component);
        return patched != null ? patched.isPresent() : prototype(component) != null;
    }

    public <T> void setData(DataComponentType.Valued<T> component, T value) {
        Objects.requireNonNull(value, "value");
        if (meta == null) throw new IllegalStateException("Air holds no data components");
        if (component == DataComponentTypes.MAX_STACK_SIZE && ((Integer) value < 1 || (Integer) value > 99)) {
            throw new IllegalArgumentException("max stack size must be 1-99: " + value);
        }
        meta.component(component, value.equals(prototype(component)) ? null : Optional.of(value));
    }

    /** Removes the component, including one the item type has by default. */
    public void unsetData(DataComponentType component) {
        if (meta != null) meta.component(component, prototype(component) == null ? null : Optional.empty());
    }

    /** Back to the item type's default for the component. */
    public void resetData(DataComponentType component) {
        if (meta != null) meta.component(component, null);
    }

    /**
     * Only max stack size and the totem's death protection have item-type defaults here; Paper's
     * getData and hasData also see the item type's other default components (a diamond sword's max
     * damage, for one), which this stub reports as unset.
     */
    private Object prototype(DataComponentType component) {
        if (component == DataComponentTypes.MAX_STACK_SIZE) return type.getMaxStackSize();
        if (component == DataComponentTypes.DEATH_PROTECTION && type == Material.TOTEM_OF_UNDYING) return VANILLA_TOTEM;
        return null;
    }

    /** Same type and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && (other == this || type == other.type && Objects.equals(meta, other.meta));
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}

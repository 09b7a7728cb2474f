// Stand-in for the Paper API (implementation): the item meta every item has; the kinds in Metas extend it.
package standin.items;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import io.papermc.paper.datacomponent.DataComponentType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * All state sits in one map of immutable values (plus the PDC), so equality, hashing and copying cover
 * everything, the item's data component patch included (keyed by its DataComponentType; Optional.empty() =
 * component removed).
 */
public class BaseMeta implements Damageable {
    private Map<Object, Object> state = new LinkedHashMap<>();
    private DataContainer pdc = new DataContainer();

    @SuppressWarnings("unchecked")
    protected <T> T get(Object key) {
        return (T) state.get(key);
    }

    protected void put(Object key, Object value) {
        if (value == null) state.remove(key);
        else state.put(key, value);
    }

    /** True when nothing differs from a fresh item of the type. */
    public boolean isBlank() {
        return state.isEmpty() && pdc.isEmpty();
    }

    /** The component patch entry: null = not patched, empty = removed. */
    public Optional<?> component(DataComponentType type) {
        return get(type);
    }

    public void component(DataComponentType type, Optional<?> value) {
        put(type, value);
    }

    @Override
    public boolean hasDisplayName() {
        return state.containsKey("name");
    }

    @Override
    public Component displayName() {
        return get("name");
    }

    @Override
    public void displayName(Component displayName) {
        put("name", displayName);
    }

    @Override
    public boolean hasLore() {
        return state.containsKey("lore");
    }

    @Override
    public List<Component> lore() {
        List<Component> lore = get("lore");
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        put("lore", lore == null || lore.isEmpty() ? null : List.copyOf(lore));
    }

    @Override
    public boolean isUnbreakable() {
        return state.containsKey("unbreakable");
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        put("unbreakable", unbreakable ? true : null);
    }

    @Override
    public boolean isGlider() {
        return state.containsKey("glider");
    }

    @Override
    public void setGlider(boolean glider) {
        put("glider", glider ? true : null);
    }

    @Override
    public boolean hasRarity() {
        return state.containsKey("rarity");
    }

    @Override
    public ItemRarity getRarity() {
        if (!hasRarity()) throw new IllegalStateException("No rarity set; check hasRarity first");
        return get("rarity");
    }

    @Override
    public void setRarity(ItemRarity rarity) {
        put("rarity", rarity);
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        Set<ItemFlag> all = EnumSet.noneOf(ItemFlag.class);
        all.addAll(getItemFlags());
        all.addAll(List.of(flags));
        put("flags", all.isEmpty() ? null : Set.copyOf(all));
    }

    @Override
    public boolean hasItemFlag(ItemFlag flag) {
        return getItemFlags().contains(flag);
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        Set<ItemFlag> flags = get("flags");
        return flags == null ? Set.of() : flags;
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction argument is never read, so any level is stored and reported
        // as a change; Paper's meta instead returns false and stores nothing for a level outside 1
        // to the enchantment's maximum unless that flag is true.
        Map<Enchantment, Integer> enchants = new HashMap<>(getEnchants());
        Integer old = enchants.put(enchantment, level);
        put("enchants", Map.copyOf(enchants));
        return old == null || old != level;
    }

    @Override
    public boolean hasEnchant(Enchantment enchantment) {
        return getEnchants().containsKey(enchantment);
    }

    @Override
    public int getEnchantLevel(Enchantment enchantment) {
        return getEnchants().getOrDefault(enchantment, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        Map<Enchantment, Integer> enchants = get("enchants");
        return enchants == null ? Map.of() : enchants;
    }

    @Override
    public boolean hasEnchantmentGlintOverride() {
        return state.containsKey("glint");
    }

    @Override
    public boolean getEnchantmentGlintOverride() {
        if (!hasEnchantmentGlintOverride()) throw new IllegalStateException("No glint override; check first");
        return get("glint");
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        put("glint", override);
    }

    @Override
    public boolean hasAttributeModifiers() {
        return state.containsKey("attributes");
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return get("attributes");
    }

    @Override
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        ImmutableSetMultimap<Attribute, AttributeModifier> all = get("attributes");
        return all == null ? null : ImmutableList.copyOf(all.get(attribute));
    }

    @Override
    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        ImmutableSetMultimap<Attribute, AttributeModifier> all = get("attributes");
        ImmutableSetMultimap.Builder<Attribute, AttributeModifier> out = ImmutableSetMultimap.builder();
        if (all != null) {
            for (AttributeModifier existing : all.get(attribute)) {
                if (existing.getKey().equals(modifier.getKey())) {
                    throw new IllegalArgumentException("Cannot register AttributeModifier. Modifier is already applied! "
                            + modifier);
                }
            }
            out.putAll(all);
        }
        put("attributes", out.put(attribute, modifier).build());
        return true;
    }

    @Override
    public boolean removeAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        ImmutableSetMultimap<Attribute, AttributeModifier> all = get("attributes");
        if (all == null) return false;
        ImmutableSetMultimap.Builder<Attribute, AttributeModifier> out = ImmutableSetMultimap.builder();
        all.forEach((a, m) -> {
            if (a != attribute || !m.getKey().equals(modifier.getKey())) out.put(a, m);
        });
        ImmutableSetMultimap<Attribute, AttributeModifier> rest = out.build();
        put("attributes", rest.isEmpty() ? null : rest);
        return rest.size() != all.size();
    }

    @Override
    public boolean hasCustomModelData() {
        return state.containsKey("customModelData");
    }

    @Override
    public int getCustomModelData() {
        if (!hasCustomModelData()) throw new IllegalStateException("No custom model data; check first");
        return get("customModelData");
    }

    @Override
    public void setCustomModelData(Integer data) {
        put("customModelData", data);
    }

    @Override
    public boolean hasDamage() {
        return state.containsKey("damage");
    }

    @Override
    public int getDamage() {
        Integer damage = get("damage");
        return damage == null ? 0 : damage;
    }

    @Override
    public void setDamage(int damage) {
        put("damage", damage > 0 ? damage : null);
    }

    @Override
    public boolean hasMaxDamage() {
        return state.containsKey("maxDamage");
    }

    @Override
    public int getMaxDamage() {
        if (!hasMaxDamage()) throw new IllegalStateException("No max damage; check hasMaxDamage first");
        return get("maxDamage");
    }

    @Override
    public void setMaxDamage(Integer maxDamage) {
        if (maxDamage != null && maxDamage <= 0) throw new IllegalArgumentException("Max damage must be positive");
        put("maxDamage", maxDamage);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public BaseMeta clone() {
        try {
            BaseMeta copy = (BaseMeta) super.clone();
            copy.state = new LinkedHashMap<>(state);
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && state.equals(((BaseMeta) o).state)
                && pdc.equals(((BaseMeta) o).pdc);
    }

    @Override
    public int hashCode() {
        return 31 * state.hashCode() + pdc.hashCode();
    }

    @Override
    public String toString() {
        // The format (simple class name, raw state keys, legacy-serialized text) differs from the
        // serialized form that Paper's item meta prints.
        StringBuilder out = new StringBuilder(getClass().getSimpleName()).append('{');
        state.forEach((key, value) -> out.append(out.charAt(out.length() - 1) == '{' ? "" : ", ")
                .append(key).append('=').append(readable(value)));
        return out.append('}').append(pdc.isEmpty() ? "" : " pdc=" + pdc).toString();
    }

    private static Object readable(Object value) {
        if (value instanceof Component component) {
            return '"' + LegacyComponentSerializer.legacySection().serialize(component) + '"';
        }
        return value instanceof List<?> list ? list.stream().map(BaseMeta::readable).toList() : value;
    }
}

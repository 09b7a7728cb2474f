// Stand-in for the Paper API: lookups of the vanilla registries by key.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> {
    Registry<Attribute> ATTRIBUTE = of(Attribute.values());
    Registry<Enchantment> ENCHANTMENT = of(Enchantment.values());
    Registry<MusicInstrument> INSTRUMENT = of(MusicInstrument.values());
    Registry<PotionEffectType> POTION_EFFECT_TYPE = of(PotionEffectType.values());
    Registry<Sound> SOUNDS = of(Sound.values());
    Registry<TrimMaterial> TRIM_MATERIAL = of(TrimMaterial.values());
    Registry<TrimPattern> TRIM_PATTERN = of(TrimPattern.values());

    /** The entry with this key, or null. */
    T get(NamespacedKey key);

    private static <T extends Keyed> Registry<T> of(T[] values) {
        Map<NamespacedKey, T> byKey = new HashMap<>();
        for (T value : values) byKey.put(value.getKey(), value);
        // Only lookup by key works in this stub. Paper's Registry is also Iterable over its
        // entries.
        return byKey::get;
    }
}

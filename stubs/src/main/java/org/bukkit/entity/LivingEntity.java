// Stand-in for the Paper API: an entity with health, potion effects and equipment.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    double getHealth();

    void setHealth(double health);

    /** Adds or merges the effect as the game does (cause PLUGIN); false when an event listener cancelled it. */
    boolean addPotionEffect(PotionEffect effect);

    /** Removes the effect of that type with everything hidden under it (cause PLUGIN). */
    void removePotionEffect(PotionEffectType type);

    /** The active effect of that type, its hidden effects attached; null when none. */
    PotionEffect getPotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    EntityEquipment getEquipment();
}

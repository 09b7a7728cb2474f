// Stand-in for the Paper API: an armour stand wearing equipment.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}

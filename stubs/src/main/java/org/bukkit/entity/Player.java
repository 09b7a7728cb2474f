// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override
    String getName();

    void playSound(Location location, Sound sound, float volume, float pitch);

    /** Shows this player a fake item in another entity's slot (an ENTITY_EQUIPMENT packet); nothing changes server-side. */
    void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item);
}

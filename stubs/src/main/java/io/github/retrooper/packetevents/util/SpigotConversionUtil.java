// Stand-in for PacketEvents: conversion between Bukkit items and packet items.
package io.github.retrooper.packetevents.util;

import com.github.retrooper.packetevents.protocol.item.ItemStack;
import org.bukkit.Material;

public final class SpigotConversionUtil {
    private SpigotConversionUtil() {
    }

    public static ItemStack fromBukkitItemStack(org.bukkit.inventory.ItemStack item) {
        if (item == null || item.getType().isAir() || item.getAmount() <= 0) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item.getType().getKey().toString(), item.getAmount(), item);
    }

    public static org.bukkit.inventory.ItemStack toBukkitItemStack(ItemStack item) {
        return item == null || item.isEmpty() ? new org.bukkit.inventory.ItemStack(Material.AIR) : item.getBukkitCopy();
    }
}

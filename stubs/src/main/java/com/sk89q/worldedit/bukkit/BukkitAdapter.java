// Stand-in for WorldEdit: conversion from Bukkit locations.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.util.Location;
import java.util.Objects;

public final class BukkitAdapter {
    private BukkitAdapter() {
    }

    public static Location adapt(org.bukkit.Location location) {
        Objects.requireNonNull(location.getWorld(), "Location has no world");
        // Drops yaw and pitch, which WorldEdit's adapt keeps.
        return new Location(location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
    }
}

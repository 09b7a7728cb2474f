// Stand-in for the Paper API: the item rarities (name colour).
package org.bukkit.inventory;

public enum ItemRarity {
    COMMON, UNCOMMON, RARE, EPIC
}

// Stand-in for the Paper API: the custom colour of a potion.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface PotionMeta extends ItemMeta {
    boolean hasColor();

    Color getColor();

    void setColor(Color color);
}

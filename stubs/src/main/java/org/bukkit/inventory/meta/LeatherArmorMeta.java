// Stand-in for the Paper API: the dye colour of leather armour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    /** The dye colour, or the default leather colour when undyed. */
    Color getColor();

    void setColor(Color color);
}

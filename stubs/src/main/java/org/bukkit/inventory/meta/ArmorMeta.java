// Stand-in for the Paper API: the trim of an armour piece.
package org.bukkit.inventory.meta;

import org.bukkit.inventory.meta.trim.ArmorTrim;

public interface ArmorMeta extends ItemMeta {
    boolean hasTrim();

    ArmorTrim getTrim();

    void setTrim(ArmorTrim trim);
}

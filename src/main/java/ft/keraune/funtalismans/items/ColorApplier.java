package ft.keraune.funtalismans.items;

import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;

/** Applies a talisman's `color` to metas that carry one (leather armour, potions). */
public final class ColorApplier {

    private ColorApplier() {
    }

    /** The colour is "#RRGGBB" or a Color constant name such as RED; an unreadable one leaves the meta as it is. */
    public static ItemMeta apply(ItemMeta meta, String colour) {
        Color color = parse(colour);
        if (color == null) return meta;
        if (meta instanceof LeatherArmorMeta leather) {
            leather.setColor(color);
        } else if (meta instanceof PotionMeta potion) {
            potion.setColor(color);
        }
        return meta;
    }

    private static Color parse(String colour) {
        if (colour == null || colour.isBlank()) return null;
        String value = colour.trim();
        try {
            if (value.startsWith("#")) {
                return value.length() == 7 ? Color.fromRGB(Integer.parseInt(value.substring(1), 16)) : null;
            }
            return Color.class.getField(value.toUpperCase(Locale.ROOT)).get(null) instanceof Color named ? named : null;
        } catch (Exception e) {
            return null;
        }
    }
}

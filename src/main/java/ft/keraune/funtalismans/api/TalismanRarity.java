/*
 * Holds a rarity's id, display name, drop glow colour string and a text colour parsed once in the
 * constructor.
 */
package ft.keraune.funtalismans.api;

import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class TalismanRarity {
    private final String id;
    private final String name;
    private final TextColor color;
    private final String dropGlowColor;

    public TalismanRarity(String id, String name, String legacyColor, String dropGlowColor) {
        this.id = id;
        this.name = name;
        // Only the colour of the component returned by the ampersand legacy deserializer is kept;
        // its text and decorations are dropped, and color is null when that component carries
        // none.
        this.color = LegacyComponentSerializer.legacyAmpersand().deserialize(legacyColor).color();
        this.dropGlowColor = dropGlowColor;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TextColor getColor() {
        return color;
    }

    public String getDropGlowColor() {
        return dropGlowColor;
    }
}

// Stand-in for the Paper API: an armour trim (material + pattern).
package org.bukkit.inventory.meta.trim;

import java.util.Objects;

public final class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        this.material = Objects.requireNonNull(material, "material");
        this.pattern = Objects.requireNonNull(pattern, "pattern");
    }

    public TrimMaterial getMaterial() {
        return material;
    }

    public TrimPattern getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by identity because the trim types are enums here; in Paper they are
        // registry-backed interfaces.
        return o instanceof ArmorTrim t && material == t.material && pattern == t.pattern;
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, pattern);
    }

    @Override
    public String toString() {
        return "ArmorTrim{" + material.getKey() + ", " + pattern.getKey() + "}";
    }
}

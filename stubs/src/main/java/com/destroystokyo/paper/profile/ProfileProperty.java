// Stand-in for the Paper API: one named profile property (e.g. "textures" with its base64 value).
package com.destroystokyo.paper.profile;

import java.util.Objects;

/**
 * Unlike Paper's class, this stub carries no signature, so equality compares only name and value.
 */
public final class ProfileProperty {
    private final String name;
    private final String value;

    public ProfileProperty(String name, String value) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p && name.equals(p.name) && value.equals(p.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return "ProfileProperty{" + name + "=" + value + "}";
    }
}

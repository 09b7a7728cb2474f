// Stand-in for the Paper API: the custom model data component (string entries only).
package io.papermc.paper.datacomponent.item;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only strings; Paper's component also carries floats, flags and colours.
 */
public record CustomModelData(List<String> strings) {
    public CustomModelData {
        strings = List.copyOf(strings);
    }

    public static Builder customModelData() {
        return new Builder();
    }

    public static final class Builder {
        private final List<String> strings = new ArrayList<>();

        private Builder() {
        }

        public Builder addString(String string) {
            strings.add(java.util.Objects.requireNonNull(string, "string"));
            return this;
        }

        public CustomModelData build() {
            return new CustomModelData(strings);
        }
    }
}

// Stand-in for the Paper API: one firework explosion (type, colours, fade colours, trail).
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final Type type;
    /**
     * Unlike Paper's FireworkEffect, this stub has no flicker flag (no hasFlicker or
     * Builder.flicker), so equals and hashCode compare only the type, the trail and the two colour
     * lists.
     */
    private final boolean trail;
    private final List<Color> colors;
    private final List<Color> fadeColors;

    private FireworkEffect(Type type, boolean trail, List<Color> colors, List<Color> fadeColors) {
        this.type = type;
        this.trail = trail;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public boolean hasTrail() {
        return trail;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect e && type == e.type && trail == e.trail
                && colors.equals(e.colors) && fadeColors.equals(e.fadeColors);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(type, trail, colors, fadeColors);
    }

    @Override
    public String toString() {
        return "FireworkEffect{" + type + ", colors=" + colors + ", fade=" + fadeColors + ", trail=" + trail + "}";
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private boolean trail;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();

        private Builder() {
        }

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("Cannot have null type");
            this.type = type;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public Builder withColor(Iterable<Color> colors) {
            for (Color color : colors) this.colors.add(java.util.Objects.requireNonNull(color, "color"));
            return this;
        }

        public Builder withFade(Iterable<Color> colors) {
            for (Color color : colors) this.fadeColors.add(java.util.Objects.requireNonNull(color, "color"));
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Must have at least one color");
            return new FireworkEffect(type, trail, colors, fadeColors);
        }
    }
}

// Stand-in for the Paper API: an immutable status effect, optionally hiding a weaker/shorter one underneath.
package org.bukkit.potion;

import java.util.Objects;

/**
 * Unlike Paper's PotionEffect, this stub does not implement ConfigurationSerializable.
 */
public final class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;
    private final PotionEffect hiddenEffect;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon, PotionEffect hiddenEffect) {
        this.type = Objects.requireNonNull(type, "effect type");
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
        this.hiddenEffect = hiddenEffect;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
                        boolean icon) {
        this(type, duration, amplifier, ambient, particles, icon, null);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true, null);
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean hasParticles() {
        return particles;
    }

    public boolean hasIcon() {
        return icon;
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    /** The effect that resumes when this one ends, or null. */
    public PotionEffect getHiddenPotionEffect() {
        return hiddenEffect;
    }

    /** A copy with another duration; the hidden effect is kept. */
    public PotionEffect withDuration(int duration) {
        return new PotionEffect(type, duration, amplifier, ambient, particles, icon, hiddenEffect);
    }

    /** Hidden effects are not compared, as in the real API. */
    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e && type == e.type && duration == e.duration && amplifier == e.amplifier
                && ambient == e.ambient && particles == e.particles && icon == e.icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "")
                + (hiddenEffect == null ? "" : " over " + hiddenEffect);
    }
}

// Stand-in server runtime: living entities — health and potion effects that stack, hide and expire as in the game.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent.Action;
import org.bukkit.event.entity.EntityPotionEffectEvent.Cause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public abstract class SLiving extends SEntity implements LivingEntity {
    public static final double MAX_HEALTH = 20;
    double health = MAX_HEALTH;
    private final Map<PotionEffectType, Fx> effects = new LinkedHashMap<>();

    SLiving(SWorld world, Location location, UUID uuid) {
        super(world, location, uuid);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // Maximum health is fixed at 20 here; Paper checks the value against the entity's
        // max-health attribute instead.
        if (health < 0 || health > MAX_HEALTH) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + MAX_HEALTH);
        }
        this.health = health;
        // Reaching zero removes the entity at once, with no death event or drops, unlike Paper,
        // where the entity dies.
        if (health == 0) healthDepleted();
    }

    void healthDepleted() {
        remove();
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && health > 0;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        return addEffect(effect, Cause.PLUGIN);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        removeEffect(type, Cause.PLUGIN);
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        Fx fx = effects.get(type);
        return fx == null ? null : fx.toBukkit();
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> list = new ArrayList<>();
        for (Fx fx : effects.values()) list.add(fx.toBukkit());
        return list;
    }

    /**
     * Adds the effect (its own hidden effect is ignored, as on Paper) or merges it into the active one: stronger
     * goes on top keeping the outlived one hidden, a longer equal one extends, a weaker longer one is hidden.
     */
    public boolean addEffect(PotionEffect effect, Cause cause) {
        Fx incoming = new Fx(effect);
        Fx existing = effects.get(effect.getType());
        // Every entity accepts every effect here; Paper first refuses an effect the entity is
        // immune to, such as poison on undead mobs, without firing this event.
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, existing == null ? null : existing.toBukkit(),
                incoming.toBukkit(), cause, existing == null ? Action.ADDED : Action.CHANGED);
        server.call(event);
        if (event.isCancelled()) return false;
        if (existing == null) {
            effects.put(incoming.type, incoming);
            effectShown(incoming);
        } else if (existing.update(incoming)) {
            effectShown(existing);
        }
        return true;
    }

    /** Removes the effect with its hidden ones (REMOVED); false when absent or cancelled. */
    public boolean removeEffect(PotionEffectType type, Cause cause) {
        Fx existing = effects.get(type);
        if (existing == null || !fire(existing, cause, Action.REMOVED)) return false;
        effects.remove(type, existing);
        return true;
    }

    /** Removes every effect (CLEARED each), as milk, death and the totem's clear do. */
    public void clearEffects(Cause cause) {
        for (Fx fx : List.copyOf(effects.values())) {
            if (fire(fx, cause, Action.CLEARED)) effects.remove(fx.type, fx);
        }
    }

    private boolean fire(Fx old, Cause cause, Action action) {
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old.toBukkit(), null, cause, action);
        server.call(event);
        return !event.isCancelled();
    }

    /** Hook: an effect was added or changed (the player sends an effect packet). */
    void effectShown(Fx fx) {
    }

    @Override
    void tick() {
        super.tick();
        for (Fx fx : List.copyOf(effects.values())) {
            if (effects.get(fx.type) != fx) continue;
            boolean resumed = fx.tickDown();
            if (!fx.running()) {
                if (fire(fx, Cause.EXPIRATION, Action.REMOVED)) effects.remove(fx.type, fx);
            } else if (resumed) {
                effectShown(fx);
            }
        }
    }

    /** A mutable effect instance with the chain of effects hidden under it. */
    static final class Fx {
        final PotionEffectType type;
        int duration;
        int amplifier;
        boolean ambient;
        boolean particles;
        boolean icon;
        Fx hidden;

        Fx(PotionEffect effect) {
            type = effect.getType();
            setFrom(effect.getDuration(), effect.getAmplifier(), effect.isAmbient(), effect.hasParticles(), effect.hasIcon());
        }

        private Fx(Fx other) {
            type = other.type;
            setFrom(other);
        }

        private void setFrom(int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
            this.duration = duration;
            this.amplifier = amplifier;
            this.ambient = ambient;
            this.particles = particles;
            this.icon = icon;
        }

        private void setFrom(Fx o) {
            setFrom(o.duration, o.amplifier, o.ambient, o.particles, o.icon);
        }

        PotionEffect toBukkit() {
            return new PotionEffect(type, duration, amplifier, ambient, particles, icon,
                    hidden == null ? null : hidden.toBukkit());
        }

        boolean infinite() {
            return duration == PotionEffect.INFINITE_DURATION;
        }

        boolean running() {
            return infinite() || duration > 0;
        }

        private boolean shorterThan(Fx other) {
            return !infinite() && (duration < other.duration || other.infinite());
        }

        /** Merges another instance of the type in; true when the visible effect changed. */
        boolean update(Fx other) {
            boolean changed = false;
            if (other.amplifier > amplifier) {
                if (other.shorterThan(this)) {
                    Fx oldHidden = hidden;
                    hidden = new Fx(this);
                    hidden.hidden = oldHidden;
                }
                amplifier = other.amplifier;
                duration = other.duration;
                changed = true;
            } else if (shorterThan(other)) {
                if (other.amplifier == amplifier) {
                    duration = other.duration;
                    changed = true;
                } else if (hidden == null) {
                    hidden = new Fx(other);
                } else {
                    hidden.update(other);
                }
            }
            if (!other.ambient && ambient || changed) {
                ambient = other.ambient;
                changed = true;
            }
            if (other.particles != particles) {
                particles = other.particles;
                changed = true;
            }
            if (other.icon != icon) {
                icon = other.icon;
                changed = true;
            }
            return changed;
        }

        /** One tick less for this and the hidden ones; true when a hidden effect resumed on top. */
        boolean tickDown() {
            if (!running()) return false;
            countDown();
            if (duration == 0 && hidden != null) {
                setFrom(hidden);
                hidden = hidden.hidden;
                return true;
            }
            return false;
        }

        private void countDown() {
            if (hidden != null) hidden.countDown();
            if (!infinite()) duration--;
        }
    }
}

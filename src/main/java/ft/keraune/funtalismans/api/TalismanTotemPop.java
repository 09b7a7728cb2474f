package ft.keraune.funtalismans.api;

import java.util.List;

public record TalismanTotemPop(
        boolean enabled,
        int delayTicks,
        boolean vanillaEffects,
        List<TalismanTotemEffect> effects
) {
    public TalismanTotemPop {
        effects = List.copyOf(effects == null ? List.of() : effects);
        delayTicks = Math.max(1, delayTicks);
    }

    public static TalismanTotemPop disabled() {
        return new TalismanTotemPop(false, 1, true, List.of());
    }

    public boolean hasEffects() {
        return enabled && !effects.isEmpty();
    }

    /**
     * Whether this block changes anything compared to a plain vanilla totem pop:
     * it is enabled and either suppresses the vanilla effects or adds its own.
     */
    public boolean hasBehavior() {
        return enabled && (!vanillaEffects || !effects.isEmpty());
    }
}

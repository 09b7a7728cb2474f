// Stand-in for the Paper API: effects run when an item is consumed or saves its holder from death.
package io.papermc.paper.datacomponent.item.consumable;

import java.util.List;
import org.bukkit.potion.PotionEffect;

public interface ConsumeEffect {
    static ApplyStatusEffects applyStatusEffects(List<PotionEffect> effects, float probability) {
        return new ApplyStatusEffects(List.copyOf(effects), probability);
    }

    static ClearAllStatusEffects clearAllStatusEffects() {
        return new ClearAllStatusEffects();
    }

    /** Applies the effects, with the given probability (0..1). */
    record ApplyStatusEffects(List<PotionEffect> effects, float probability) implements ConsumeEffect {
    }

    /** Removes every status effect of the holder. */
    record ClearAllStatusEffects() implements ConsumeEffect {
    }
}

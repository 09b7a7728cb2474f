// Stand-in for the Paper API: the death protection component (what saving the holder from death does).
package io.papermc.paper.datacomponent.item;

import io.papermc.paper.datacomponent.item.consumable.ConsumeEffect;
import java.util.List;

public record DeathProtection(List<ConsumeEffect> deathEffects) {
    public DeathProtection {
        deathEffects = List.copyOf(deathEffects);
    }

    public static DeathProtection deathProtection(List<? extends ConsumeEffect> deathEffects) {
        return new DeathProtection(List.copyOf(deathEffects));
    }
}

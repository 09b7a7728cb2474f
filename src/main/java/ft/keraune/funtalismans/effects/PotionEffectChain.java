/*
 * Binds HiddenEffectChain to Bukkit PotionEffect. It uses getHiddenPotionEffect to step down the
 * chain and a rebuilt PotionEffect to replace a node's hidden effect, and the passed signature
 * decides ownership.
 */
package ft.keraune.funtalismans.effects;

import org.bukkit.potion.PotionEffect;

/** Bukkit-facing adapter for {@link HiddenEffectChain}. */
final class PotionEffectChain {
    private PotionEffectChain() {}

    static Removal removeFirstOwned(PotionEffect current, EffectHandler.PassiveEffectSignature signature) {
        // A null signature owns nothing, so the effect comes back untouched with removed set to
        // false.
        if (current == null || signature == null) return new Removal(current, false);
        HiddenEffectChain.Removal<PotionEffect> removal = HiddenEffectChain.removeFirst(
                current,
                new HiddenEffectChain.Adapter<>() {
                    @Override
                    public boolean owns(PotionEffect effect) { return signature.owns(effect); }

                    @Override
                    public PotionEffect hidden(PotionEffect effect) { return effect.getHiddenPotionEffect(); }

                    @Override
                    public PotionEffect copyWithHidden(PotionEffect effect, PotionEffect hiddenEffect) {
                        return PotionEffectChain.copyWithHidden(effect, hiddenEffect);
                    }
                });
        // Converts the generic result into this class's own non-generic Removal record.
        return new Removal(removal.effect(), removal.removed());
    }

    static PotionEffect copyWithHidden(PotionEffect effect, PotionEffect hiddenEffect) {
        if (effect == null) return null;
        // Copies type, duration, amplifier and the ambient, particle and icon flags, and swaps in
        // only the new hidden effect.
        return new PotionEffect(effect.getType(), effect.getDuration(), effect.getAmplifier(),
                effect.isAmbient(), effect.hasParticles(), effect.hasIcon(), hiddenEffect);
    }

    record Removal(PotionEffect effect, boolean removed) {}
}

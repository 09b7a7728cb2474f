/*
 * Turns a totem-pop config block into a TalismanTotemPop by reading the top-level flags and then
 * parsing each effects entry into a TalismanTotemEffect. Entry-level ambient, particles and icon
 * fall back to block-wide values. Duration goes through parseDurationTicks and mode through
 * parseDurationMode. Any runtime failure inside an entry is rethrown with the entry index and
 * talisman id.
 */
package ft.keraune.funtalismans.data;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.TalismanTotemEffect;
import ft.keraune.funtalismans.api.TalismanTotemPop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.potion.PotionEffectType;

/** Parses the totem-pop configuration. */
public final class TotemPopParser {
    /**
     * Converts the seconds given under 'duration' into ticks, so 2.5 seconds becomes 50.
     */
    private static final int TICKS_PER_SECOND = 20;
    private static final int DEFAULT_DELAY_TICKS = 1;
    /** Ten seconds. */
    private static final int MAX_DELAY_TICKS = 200;
    /**
     * Cap for every parsed duration, which keeps the result inside int range after the long
     * conversion or a large durationTicks.
     */
    private static final int MAX_FINITE_DURATION_TICKS = Integer.MAX_VALUE - 1;

    private TotemPopParser() {}

    /** Returns an explicitly disabled feature when the block is absent. */
    public static TalismanTotemPop parse(FunTalismans plugin, Config cfg, String talismanId) {
        if (cfg == null) {
            return TalismanTotemPop.disabled();
        }

        // Missing enabled and vanillaEffects keys default to true, while the ambient default below
        // is false.
        boolean enabled = !cfg.hasPath("enabled") || cfg.getBoolean("enabled");
        // Out-of-range delays are clamped rather than rejected: 0 becomes 1 and 500 becomes 200.
        int delayTicks = cfg.hasPath("delayTicks")
                ? clamp(cfg.getInt("delayTicks"), 1, MAX_DELAY_TICKS)
                : DEFAULT_DELAY_TICKS;
        boolean vanillaEffects = !cfg.hasPath("vanillaEffects") || cfg.getBoolean("vanillaEffects");

        // Without an effects list the global effect flags are never read, and the feature carries
        // an empty effect list.
        if (!cfg.hasPath("effects")) {
            return new TalismanTotemPop(enabled, delayTicks, vanillaEffects, List.of());
        }

        boolean globalAmbient = cfg.hasPath("ambient") && cfg.getBoolean("ambient");
        boolean globalParticles = !cfg.hasPath("particles") || cfg.getBoolean("particles");
        boolean globalIcon = !cfg.hasPath("icon") || cfg.getBoolean("icon");
        List<TalismanTotemEffect> effects = new ArrayList<>();
        // Counts only successfully parsed entries, so when one fails it equals that entry's
        // zero-based position.
        int index = 0;
        for (Config entry : cfg.getConfigList("effects")) {
            try {
                String typeName = entry.getString("type").toLowerCase(Locale.ROOT);
                PotionEffectType type = Registry.POTION_EFFECT_TYPE.get(NamespacedKey.minecraft(typeName));
                // Names are lower-cased and looked up only under the minecraft namespace.
                if (type == null) throw new IllegalArgumentException("unknown potion effect '" + typeName + "'");

                int durationTicks = parseDurationTicks(entry);
                // A zero can come from durationTicks 0 or duration 0 seconds, and it is rejected
                // here rather than in parseDurationTicks.
                if (durationTicks == 0) throw new IllegalArgumentException("duration must be greater than zero");
                int amplifier = entry.hasPath("amplifier") ? entry.getInt("amplifier") : 0;

                boolean ambient = entry.hasPath("ambient") ? entry.getBoolean("ambient") : globalAmbient;
                boolean particles = entry.hasPath("particles") ? entry.getBoolean("particles") : globalParticles;
                boolean icon = entry.hasPath("icon") ? entry.getBoolean("icon") : globalIcon;
                TalismanTotemEffect.DurationMode durationMode = parseDurationMode(entry);

                effects.add(new TalismanTotemEffect(
                        type, durationTicks, clamp(amplifier, 0, 255), ambient, particles, icon, durationMode));
                index++;
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException("invalid totemPop.effects[" + index + "] in talisman '"
                        + talismanId + "': " + ex.getMessage(), ex);
            }
        }
        return new TalismanTotemPop(enabled, delayTicks, vanillaEffects, effects);
    }

    /**
     * durationTicks wins when both keys are present; negative values are rejected and large ones
     * are capped.
     */
    static int parseDurationTicks(Config entry) {
        if (entry.hasPath("durationTicks")) {
            int ticks = entry.getInt("durationTicks");
            if (ticks < 0) throw new IllegalArgumentException(
                    "durationTicks must be >= 0; infinite active effects are not allowed");
            return clamp(ticks, 0, MAX_FINITE_DURATION_TICKS);
        }
        if (!entry.hasPath("duration")) throw new IllegalArgumentException("missing required 'duration' or 'durationTicks'");

        Object raw = entry.getAnyRef("duration");
        if (raw instanceof String s) {
            // The infinite words are matched case-insensitively before numeric parsing, and a
            // string such as NaN parses but then fails the finiteness check.
            if (s.equalsIgnoreCase("infinite") || s.equalsIgnoreCase("infinity")) {
                throw new IllegalArgumentException("infinite active effects are not allowed");
            }
            // A non-numeric string throws NumberFormatException, which reaches the caller's catch.
            raw = Double.parseDouble(s);
        }
        if (!(raw instanceof Number number)) {
            throw new IllegalArgumentException("duration must be a number of seconds or 'infinite'");
        }

        double seconds = number.doubleValue();
        if (!Double.isFinite(seconds) || seconds < 0.0D) {
            throw new IllegalArgumentException("duration must be finite and >= 0 seconds");
        }
        // Huge second counts round toward Long.MAX_VALUE and are capped before the int cast.
        long ticks = Math.round(seconds * TICKS_PER_SECOND);
        // 0.02 seconds gives 0.4 ticks, which rounds to 0 and is raised to one tick, while exactly
        // 0 seconds stays 0.
        if (ticks <= 0L && seconds > 0.0D) ticks = 1L;
        return (int) Math.min(ticks, MAX_FINITE_DURATION_TICKS);
    }

    static TalismanTotemEffect.DurationMode parseDurationMode(Config entry) {
        if (!entry.hasPath("durationMode")) return TalismanTotemEffect.DurationMode.SET;
        // Trimming and upper-casing let ' add ' resolve to ADD.
        String raw = entry.getString("durationMode").trim().toUpperCase(Locale.ROOT);
        try {
            return TalismanTotemEffect.DurationMode.valueOf(raw);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("durationMode must be SET or ADD, got '" + raw + "'", ex);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}

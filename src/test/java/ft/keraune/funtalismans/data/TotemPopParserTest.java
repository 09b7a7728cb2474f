/*
 * Unit-tests the static helpers of TotemPopParser on HOCON parsed with Typesafe Config, with no
 * server involved. The duration cases show that "duration" is read as seconds at 20 ticks each,
 * while "durationTicks" is taken as it is and wins when both keys are given. The block cases show
 * the defaults when keys are missing, the clamping of out-of-range numbers and the exact message
 * produced for a broken effect entry.
 */
package ft.keraune.funtalismans.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.api.TalismanTotemEffect;
import ft.keraune.funtalismans.api.TalismanTotemEffect.DurationMode;
import ft.keraune.funtalismans.api.TalismanTotemPop;

import java.util.List;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** J11: totemPop blocks, durations and modes. */
class TotemPopParserTest {

    /**
     * Parses an inline HOCON string into a Config so that each case fits on one line.
     */
    private static Config conf(String hocon) {
        return ConfigFactory.parseString(hocon);
    }

    @Test
    void durationsAreSecondsOrTicksAndModesSetOrAdd() {
        // 10 seconds becomes 10 × 20 = 200 ticks, and the string "1.5" is accepted as 1.5 × 20 =
        // 30 ticks.
        assertEquals(200, TotemPopParser.parseDurationTicks(conf("duration = 10")));
        assertEquals(30, TotemPopParser.parseDurationTicks(conf("duration = \"1.5\"")));
        // 0.01 seconds would be 0.2 ticks; the parser raises it to 1 so that a positive duration
        // never ends up as zero ticks.
        assertEquals(1, TotemPopParser.parseDurationTicks(conf("duration = 0.01")), "a positive duration is at least a tick");
        assertEquals(7, TotemPopParser.parseDurationTicks(conf("durationTicks = 7, duration = 10")));
        // An infinite, negative or non-numeric value throws, and so does a block with no duration
        // key at all (only amplifier).
        for (String bad : List.of("duration = infinite", "duration = -1", "durationTicks = -1", "amplifier = 1", "duration = soon")) {
            assertThrows(RuntimeException.class, () -> TotemPopParser.parseDurationTicks(conf(bad)), bad);
        }
        // With no durationMode the mode is SET; the value is trimmed and read without regard to
        // case, and an unknown mode such as MAX throws.
        assertEquals(DurationMode.SET, TotemPopParser.parseDurationMode(conf("")));
        assertEquals(DurationMode.ADD, TotemPopParser.parseDurationMode(conf("durationMode = \" add \"")));
        assertThrows(IllegalArgumentException.class, () -> TotemPopParser.parseDurationMode(conf("durationMode = MAX")));
    }

    @Test
    void blockDefaultsClampsAndRejectsBrokenEffects() {
        // The talisman id "t" is the third argument, and it is used only in error messages here.
        // delayTicks 500 is clamped to 200, amplifier 300 to 255, and 2 seconds becomes 40 ticks.
        TalismanTotemPop pop = TotemPopParser.parse(null, conf("""
                delayTicks = 500, particles = false
                effects = [{ type = REGENERATION, duration = 2, amplifier = 300, durationMode = add }]
                """), "t");
        assertTrue(pop.enabled());
        assertTrue(pop.vanillaEffects());
        assertEquals(200, pop.delayTicks());
        assertEquals(List.of(new TalismanTotemEffect(PotionEffectType.REGENERATION, 40, 255, false, false, true, DurationMode.ADD)),
                pop.effects());
        // A delay of 0 is raised to the minimum of 1 tick.
        assertEquals(1, TotemPopParser.parse(null, conf("delayTicks = 0"), "t").delayTicks());
        // A missing totemPop block (a null config) yields a disabled pop rather than an error.
        assertFalse(TotemPopParser.parse(null, null, "t").enabled());

        // The index in the message is zero-based, so the second entry "nope" is reported as
        // effects[1]; the lower-case "speed" in the first entry is accepted.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> TotemPopParser.parse(null,
                conf("effects = [{ type = speed, duration = 1 }, { type = nope, duration = 1 }]"), "t"));
        assertEquals("invalid totemPop.effects[1] in talisman 't': unknown potion effect 'nope'", error.getMessage());
        // A duration of 0 is rejected, unlike a small positive one, which is rounded up to a tick.
        assertThrows(IllegalArgumentException.class,
                () -> TotemPopParser.parse(null, conf("effects = [{ type = speed, duration = 0 }]"), "t"));
    }
}

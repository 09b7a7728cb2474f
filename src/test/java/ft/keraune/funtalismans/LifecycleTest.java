/*
 * Boots a fresh server, checks that the default config files are exported and that the enable line
 * is logged, then gives tal-mraka and expects its night vision to run infinitely until stopping
 * the server removes it.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J1: start and stop. */
class LifecycleTest extends ServerTest {

    @Test
    void freshServerExportsLoadsAndDisableRemovesOwnedEffects() {
        boot();
        assertTrue(Files.isRegularFile(root.resolve("plugins/FunTalismans/talismans.conf")));
        assertTrue(Files.isRegularFile(root.resolve("plugins/FunTalismans/talismans/examples/combat.conf")));
        assertTrue(output().stream().anyMatch(line -> line.contains("Plugin enabled.")), "enabled line");
        assertTrue(plugin.getTalismanManager().getTalisman("tal-mraka") != null);

        SPlayer steve = op("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve tal-mraka 1");
        server.tick(20);
        // -1 is the infinite duration, showing the effect comes from the carried talisman and not
        // from a timed source.
        assertEquals(-1, steve.getPotionEffect(PotionEffectType.NIGHT_VISION).getDuration());

        server.stop();
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
    }
}

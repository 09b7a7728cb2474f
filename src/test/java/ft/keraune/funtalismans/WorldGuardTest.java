/*
 * Checks the WorldGuard integration with the server booted with WorldGuard. It covers the two
 * custom state flags registered at load, a region denying the passive flag that strips passive
 * effects, a region denying the use flag that blocks totem pop effects with a message, and a
 * per-talisman region rule. It also covers the allowed and blocked region lists in config.conf,
 * which take precedence over the blocked world list. A last test boots without WorldGuard and
 * expects region rules to be ignored and the reason logged. Each test writes TALISMANS first, so
 * the three talismans exist with known effects.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import ft.keraune.funtalismans.items.TalismanItemBuilder;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J10: WorldGuard custom flags, region lists and region rules. */
class WorldGuardTest extends ServerTest {

    /**
     * lamp gives night vision from anywhere in the inventory, and local gives speed only under the
     * region rule haven. totem replaces the vanilla pop effects with regeneration of duration 5.
     */
    private static final String TALISMANS = """
            talismans {
              lamp { material = TORCH, effects { slot = inventory, list = [{ type = night_vision }] } }
              local { material = STICK, effects { slot = inventory, list = [{ type = speed }] }, rules { region = haven } }
              totem { material = TOTEM_OF_UNDYING
                totemPop { vanillaEffects = false, effects = [{ type = regeneration, duration = 5 }] } }
            }
            """;

    /** A region 10 blocks wide around x (all heights, z -10..10). */
    private static ProtectedRegion region(World world, String id, double x) {
        // For example, x = 100 gives a box from x 95 to 105, y 0 to 320 and z -10 to 10.
        return WorldGuard.getInstance().getPlatform().getRegionContainer()
                .addRegion(world.getName(), id, x - 5, 0, -10, x + 5, 320, 10);
    }

    private static void deny(ProtectedRegion region, String flag) {
        // The flag is looked up by name in WorldGuard's registry. The cast relies on it being a
        // StateFlag, which the first test asserts.
        region.setFlag((StateFlag) WorldGuard.getInstance().getFlagRegistry().get(flag), StateFlag.State.DENY);
    }

    /** A player standing at x in the world, carrying the talismans. */
    private SPlayer carrier(String name, World world, double x, String... ids) {
        SPlayer player = server.join(name);
        // Every carrier stands at y 64 and z 0.5, so only x decides which regions hold them.
        player.teleport(new Location(world, x, 64, 0.5));
        for (String id : ids) {
            player.getInventory().addItem(TalismanItemBuilder.build(plugin.getTalismanManager().getTalisman(id), plugin));
        }
        return player;
    }

    @Test
    void flagsRegisteredAtLoadAndPassiveDenyRegionRemovesEffects() throws Exception {
        dataFile("talismans.conf", TALISMANS);
        boot(true);
        assertTrue(WorldGuard.getInstance().getFlagRegistry().get("fun-talismans-use") instanceof StateFlag);
        assertTrue(WorldGuard.getInstance().getFlagRegistry().get("fun-talismans-passive") instanceof StateFlag);
        assertTrue(output().contains("[FunTalismans] WorldGuard integration enabled."), output().toString());

        World world = server.world();
        // calm spans x 95 to 105 and denies passive effects, while haven spans 195 to 205. Steve
        // at 0.5 is in neither region and Alex at 200 is in haven, so only Alex gets speed from
        // local.
        deny(region(world, "calm", 100), "fun-talismans-passive");
        region(world, "haven", 200);
        SPlayer steve = carrier("Steve", world, 0.5, "lamp", "local");
        SPlayer alex = carrier("Alex", world, 200, "lamp", "local");
        server.tick(12);
        assertNotNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertNull(steve.getPotionEffect(PotionEffectType.SPEED), "region rule: not in haven");
        assertNotNull(alex.getPotionEffect(PotionEffectType.SPEED), "region rule: in haven");

        // Stepping into calm at x 100 removes the lamp's night vision within three ticks, and
        // stepping out to x 20 restores it.
        steve.move(new Location(world, 100, 64, 0.5));
        server.tick(3);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        server.tick(6);
        steve.move(new Location(world, 20, 64, 0.5));
        server.tick(3);
        assertNotNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
    }

    @Test
    void useDenyRegionBlocksATotemPopWithTheWorldGuardMessage() throws Exception {
        dataFile("talismans.conf", TALISMANS);
        boot(true);
        // arena spans x 95 to 105 and denies only the use flag, so the lamp's passive effect still
        // reaches Steve at x 100.
        deny(region(server.world(), "arena", 100), "fun-talismans-use");
        SPlayer steve = carrier("Steve", server.world(), 100, "totem", "lamp");
        server.tick(12);
        assertNotNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION), "passive still allowed");

        steve.damage(100);
        server.tick(3);
        // The pop still saves the player at 1 health, but the region message is sent and the
        // totem's regeneration is withheld.
        assertEquals(1, steve.getHealth());
        assertTrue(steve.messages().contains("\u00a7cTalismans cannot be used in this region."), steve.messages().toString());
        assertNull(steve.getPotionEffect(PotionEffectType.REGENERATION));
    }

    @Test
    void allowedAndBlockedRegionListsOutrankWorldLists() throws Exception {
        dataFile("talismans.conf", TALISMANS);
        // The world named nether is blocked as a whole, while allowedRegions and blockedRegions
        // name regions by id.
        dataFile("config.conf", """
                globalRules {
                  blockedWorlds = [nether]
                  worldGuard { enabled = true, allowedRegions = [haven], blockedRegions = [pvp] }
                }
                """);
        boot(true);
        World world = server.world();
        World nether = server.createWorld("nether");
        region(world, "haven", 100);
        // haven spans x 95 to 105 and pvp spans 99 to 109. That puts x 97 only in haven and x 102
        // in both.
        region(world, "pvp", 104);
        region(nether, "haven", 100);
        SPlayer outside = carrier("Outside", world, 0.5, "lamp");
        SPlayer haven = carrier("Haven", world, 97, "lamp");
        SPlayer pvp = carrier("Pvp", world, 102, "lamp");
        SPlayer netherHaven = carrier("NetherHaven", nether, 100, "lamp");
        SPlayer netherOutside = carrier("NetherOutside", nether, 0.5, "lamp");
        server.tick(12);
        // Once an allowed-region list exists, a player outside every allowed region gets nothing.
        // Where both lists match, the blocked region wins. The haven inside the blocked nether
        // world still works, while nether outside any region stays blocked.
        assertNull(outside.getPotionEffect(PotionEffectType.NIGHT_VISION), "outside the allowed regions");
        assertNotNull(haven.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertNull(pvp.getPotionEffect(PotionEffectType.NIGHT_VISION), "blocked region wins over allowed");
        assertNotNull(netherHaven.getPotionEffect(PotionEffectType.NIGHT_VISION), "allowed region inside a blocked world");
        assertNull(netherOutside.getPotionEffect(PotionEffectType.NIGHT_VISION));
    }

    @Test
    void withoutWorldGuardRegionRulesAreIgnoredAndTheReasonLogged() throws Exception {
        dataFile("talismans.conf", TALISMANS);
        // Without WorldGuard the local talisman's region rule is not applied, so speed is given
        // outside any region.
        boot(false);
        assertTrue(output().stream().anyMatch(line -> line.contains("WorldGuard is not installed")
                && line.contains("Region rules and custom flags will be ignored.")), output().toString());
        SPlayer steve = carrier("Steve", server.world(), 0.5, "local");
        server.tick(12);
        assertNotNull(steve.getPotionEffect(PotionEffectType.SPEED));
    }
}

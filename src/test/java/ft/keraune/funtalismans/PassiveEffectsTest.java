/*
 * Checks the passive potion effects talismans grant: the slot each definition counts in, the
 * highest amplifier per effect type winning, infinite duration, and a marker string in the
 * player's persistent data mirroring what is active. Effects must go on drop, death and quit and
 * come back after milk, respawn and rejoin. A stronger effect from another source sits on top and
 * the talisman's effect returns after it, while infinite leftovers from a crash are purged on join
 * unless a carried talisman still owns them.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ft.keraune.funtalismans.items.TalismanItemBuilder;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J9: passive effects (EffectHandler). */
class PassiveEffectsTest extends ServerTest {

    /**
     * One definition per slot kind: charm counts anywhere in the inventory, orb only in the off
     * hand with speed 2 and haste, blade only in the main hand, plate only as the chestplate.
     */
    private static final String TALISMANS = """
            talismans {
              charm { material = FEATHER, effects { slot = inventory, list = [{ type = speed }] } }
              orb { material = STICK, effects { slot = offhand, list = [{ type = speed, amplifier = 2 }, { type = haste }] } }
              blade { material = IRON_SWORD, effects { slot = mainhand, list = [{ type = strength }] } }
              plate { material = IRON_CHESTPLATE, effects { slot = chest, list = [{ type = resistance, amplifier = 1 }] } }
            }
            """;

    private ItemStack item(String id) {
        return TalismanItemBuilder.build(plugin.getTalismanManager().getTalisman(id), plugin);
    }

    /**
     * Read from the player's own data container under active_passive_effects; null when no
     * talisman effect is active.
     */
    private String marker(SPlayer player) {
        return player.getPersistentDataContainer()
                .get(new NamespacedKey(plugin, "active_passive_effects"), PersistentDataType.STRING);
    }

    private static int amplifier(SPlayer player, PotionEffectType type) {
        PotionEffect effect = player.getPotionEffect(type);
        // -1 stands for no effect, so amplifiers compare directly, 0 being level one.
        return effect == null ? -1 : effect.getAmplifier();
    }

    @Test
    void carriedTalismanGivesInfiniteEffectMirroredInMarkerUntilDropped() {
        boot();
        SPlayer steve = op("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve tal-mraka 1");
        server.tick(12);
        PotionEffect nightVision = steve.getPotionEffect(PotionEffectType.NIGHT_VISION);
        assertEquals(PotionEffect.INFINITE_DURATION, nightVision.getDuration());
        assertEquals(0, nightVision.getAmplifier());
        // The marker lists each effect as its key, the amplifier and three flags, in the same
        // order as the ambient, particles and icon arguments of the leftover effect built in the
        // last test.
        assertEquals("minecraft:night_vision|0,true,false,true", marker(steve));

        steve.drop(true);
        server.tick(2);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertNull(marker(steve));
    }

    @Test
    void effectsFollowTheirSlotAndTheStrongestPerTypeWins() throws Exception {
        dataFile("talismans.conf", TALISMANS);
        boot();
        SPlayer steve = server.join("Steve");
        steve.getInventory().setItem(0, item("blade"));
        steve.getInventory().setItem(1, item("orb"));
        steve.getInventory().setItem(9, item("charm"));
        steve.getInventory().setChestplate(item("plate"));
        server.tick(12);
        // Slot 0 is held, so blade's strength counts; charm in storage slot 9 gives speed 0, and
        // orb in hot-bar slot 1 gives nothing.
        assertEquals(0, amplifier(steve, PotionEffectType.STRENGTH));
        assertEquals(1, amplifier(steve, PotionEffectType.RESISTANCE));
        assertEquals(0, amplifier(steve, PotionEffectType.SPEED), "orb counts only in the off hand");
        assertNull(steve.getPotionEffect(PotionEffectType.HASTE));

        // Selecting slot 1 puts orb in the main hand, where it still does not count, and takes
        // blade out of it.
        steve.selectSlot(1);
        server.tick(2);
        assertNull(steve.getPotionEffect(PotionEffectType.STRENGTH), "blade no longer held");

        // The swap moves orb to the off hand: its speed 2 beats charm's 0, and haste starts.
        steve.swapHands();
        server.tick(2);
        assertEquals(2, amplifier(steve, PotionEffectType.SPEED));
        assertEquals(PotionEffect.INFINITE_DURATION, steve.getPotionEffect(PotionEffectType.SPEED).getDuration());
        assertEquals(0, amplifier(steve, PotionEffectType.HASTE));

        // Swapping back returns orb to the main hand, so speed falls back to charm's amplifier 0
        // and haste ends.
        steve.swapHands();
        server.tick(2);
        assertEquals(0, amplifier(steve, PotionEffectType.SPEED), "the weaker source takes over");
        assertNull(steve.getPotionEffect(PotionEffectType.HASTE));
    }

    @Test
    void strongerExternalEffectGoesOnTopAndTheTalismanEffectComesBackAfterIt() throws Exception {
        dataFile("talismans.conf", TALISMANS);
        boot();
        SPlayer steve = server.join("Steve");
        server.tick(12);
        // An external speed with amplifier 3 for 30 ticks is already running when orb reaches the
        // off hand.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 3));
        steve.getInventory().setItemInMainHand(item("orb"));
        steve.swapHands();
        server.tick(2);
        assertEquals(3, amplifier(steve, PotionEffectType.SPEED));
        // After 120 ticks the 30-tick effect has ended, and orb's amplifier 2 is back with
        // infinite duration.
        server.tick(120);
        assertEquals(2, amplifier(steve, PotionEffectType.SPEED));
        assertEquals(PotionEffect.INFINITE_DURATION, steve.getPotionEffect(PotionEffectType.SPEED).getDuration());

        // Over the talisman's effect, then the talisman goes while the stronger one still runs.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 30, 4));
        server.tick(2);
        assertEquals(4, amplifier(steve, PotionEffectType.SPEED));
        // This swap takes orb out of the off hand while the external amplifier 4 still runs.
        steve.swapHands();
        server.tick(2);
        assertEquals(4, amplifier(steve, PotionEffectType.SPEED), "external effect untouched");
        server.tick(120);
        assertNull(steve.getPotionEffect(PotionEffectType.SPEED), "no talisman effect left underneath");
    }

    @Test
    void removedOnQuitAndDeathBackAfterMilkRespawnAndRejoin() {
        boot();
        SPlayer steve = op("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve tal-mraka 1");
        server.tick(12);
        assertNotNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));

        // Milk clears effects; two ticks later the talisman's infinite effect must be back.
        steve.drinkMilk();
        server.tick(2);
        assertEquals(PotionEffect.INFINITE_DURATION, steve.getPotionEffect(PotionEffectType.NIGHT_VISION).getDuration());

        // Death removes the effect and the marker at once, before any tick; respawn then brings
        // the effect back within three ticks.
        steve.damage(100);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertNull(marker(steve));
        steve.respawn();
        server.tick(3);
        assertEquals(PotionEffect.INFINITE_DURATION, steve.getPotionEffect(PotionEffectType.NIGHT_VISION).getDuration());

        // Quit removes the effect and the marker too, and the rejoin restores them from the
        // carried talisman.
        server.quit(steve);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertNull(marker(steve));
        steve = server.join("Steve");
        server.tick(12);
        assertNotNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
    }

    @Test
    void staleInfiniteTalismanEffectsArePurgedOnJoin() {
        boot();
        SPlayer steve = server.join("Steve");
        server.quit(steve);
        // Left behind by a crash: an infinite talisman-type effect, plus effects no talisman owns.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, PotionEffect.INFINITE_DURATION, 0));
        steve.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 1000, 0));
        steve.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, PotionEffect.INFINITE_DURATION, 0));
        // On join only the infinite night vision goes, as it is an effect type a talisman grants;
        // the finite slow falling and the infinite haste stay.
        steve = server.join("Steve");
        server.tick(12);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertNotNull(steve.getPotionEffect(PotionEffectType.SLOW_FALLING), "finite effect kept");
        assertNotNull(steve.getPotionEffect(PotionEffectType.HASTE), "no talisman grants haste");
    }

    @Test
    void aMarkedLeftoverIsNotAdoptedByARefreshBeforeTheJoinPurge() {
        boot();
        SPlayer steve = op("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve tal-mraka 1");
        server.tick(12);
        server.quit(steve);
        // Left behind by a crash while the talisman was carried: the effect and its marker.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, PotionEffect.INFINITE_DURATION, 0, true, false, true));
        // The marker is the exact string the plugin wrote for this effect in the first test.
        steve.getPersistentDataContainer().set(new NamespacedKey(plugin, "active_passive_effects"),
                PersistentDataType.STRING, "minecraft:night_vision|0,true,false,true");
        steve = server.join("Steve");
        // The move is meant to set off a refresh before the join purge; the marker must still hold
        // the same string, and dropping the talisman must still remove the effect, so the leftover
        // was not taken over as an outside effect.
        steve.move(new Location(steve.getWorld(), 5, 64, 5));
        server.tick(12);
        assertEquals("minecraft:night_vision|0,true,false,true", marker(steve));

        steve.drop(true);
        server.tick(2);
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION), "the leftover went with the talisman");
    }
}

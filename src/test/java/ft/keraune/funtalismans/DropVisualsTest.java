/*
 * Checks how the plugin decorates dropped talisman item entities: a visible custom name, glowing,
 * and membership in a scoreboard team whose colour sets the glow. Each test writes talismans.conf
 * before boot, drops items at the main world's spawn point, ticks so the visuals appear, and reads
 * the team back from the main scoreboard using the entity's UUID string. Later tests follow those
 * visuals through merging, despawning, fire damage, reload and plugin disable, and check that team
 * entries left from an earlier run are pruned at start.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ft.keraune.funtalismans.items.TalismanItemBuilder;

import standin.server.SItem;
import standin.server.SPlayer;
import standin.server.StandInServer;

/** J13: dropped talismans show their name and glow in a colour team. */
class DropVisualsTest extends ServerTest {

    @BeforeEach
    void definitions() throws IOException {
        // Four definitions cover the cases: gem sets a name, glow and an explicit GREEN; shard
        // glows with no colour, so its epic rarity's colour applies; odd names a colour the tests
        // expect to fall back to white; plain has no drop settings at all.
        dataFile("talismans.conf", "talismans {\n"
                + " gem { name = \"&aGem\", material = EMERALD, rarity = epic,"
                + " dropSettings { displayNameDrop = true, glowDrop = true, glowDropColor = GREEN } }\n"
                + " shard { material = AMETHYST_SHARD, rarity = epic, dropSettings { glowDrop = true } }\n"
                + " odd { material = STICK, dropSettings { glowDrop = true, glowDropColor = PINKISH } }\n"
                + " plain { material = STICK }\n}\n");
    }

    private Scoreboard board() {
        return server.getScoreboardManager().getMainScoreboard();
    }

    /**
     * Entity entries in a team are UUID strings, so this finds the colour team holding the item;
     * null means the item is in no team.
     */
    private Team team(Item item) {
        return board().getEntryTeam(item.getUniqueId().toString());
    }

    /** Drops the talisman; its visuals come with the next tick (the entity joins the world after the spawn event). */
    private SItem drop(String id) {
        // Builds the stack with the same builder the plugin uses, so it carries the talisman's
        // data without going through a player or a command.
        ItemStack talisman = TalismanItemBuilder.build(plugin.getTalismanManager().getTalisman(id), plugin);
        SItem item = server.world().dropItem(server.world().getSpawnLocation(), talisman);
        server.tick();
        return item;
    }

    @Test
    void droppedTalismansShowNameAndGlowInTheirColourTeam() {
        boot();
        SPlayer steve = op("Steve");
        server.dispatch(steve, "ft give Steve gem");
        // Uses a real player drop rather than the helper, so the item given by command is covered
        // too; the tick after it lets the visuals land.
        Item gem = steve.drop(true);
        server.tick();
        assertTrue(gem.isCustomNameVisible());
        assertEquals("\u00a7aGem", LegacyComponentSerializer.legacySection().serialize(gem.customName()));
        assertTrue(gem.isGlowing());
        // Team names are expected to be FunT_ followed by the colour's enum name, and the team's
        // colour is the one the glow shows.
        assertEquals("FunT_GREEN", team(gem).getName());
        assertEquals(ChatColor.GREEN, team(gem).getColor());

        Item shard = drop("shard");
        assertFalse(shard.isCustomNameVisible());
        assertNull(shard.customName());
        assertTrue(shard.isGlowing());
        assertEquals(ChatColor.LIGHT_PURPLE, team(shard).getColor(), "the rarity's dropGlowColor");

        assertEquals(ChatColor.WHITE, team(drop("odd")).getColor(), "an unknown colour glows white");
        Item plain = drop("plain");
        assertFalse(plain.isGlowing());
        // A talisman without glowDrop gets no team at all rather than a white one.
        assertNull(team(plain));
    }

    @Test
    void despawnMergeAndDestructionClearTheVisuals() {
        boot();
        SItem first = drop("shard");
        SItem second = drop("shard");
        // mergeInto returns true when the merge happens; the absorbed entity's team entry must be
        // gone after the next tick.
        assertTrue(first.mergeInto(second));
        server.tick();
        assertNull(team(first));
        // Each drop was a single talisman, so the surviving stack holds 2 and keeps the rarity's
        // colour.
        assertEquals(2, second.getItemStack().getAmount());
        assertTrue(second.isGlowing());
        assertEquals(ChatColor.LIGHT_PURPLE, team(second).getColor());

        // Despawn clears the glow and the team entry at once, with no tick in between.
        assertTrue(second.despawn());
        assertFalse(second.isGlowing());
        assertNull(team(second));

        SItem gem = drop("gem");
        // Fire damage is expected to destroy the entity; the tick lets the removal be handled
        // before the team is checked.
        gem.damage(10, DamageCause.FIRE);
        server.tick();
        assertNull(team(gem));
    }

    @Test
    void reloadRecoloursChangedDropsAndClearsRemovedOnes() throws IOException {
        boot();
        SItem gem = drop("gem");
        SItem shard = drop("shard");
        // The new file recolours gem to RED and leaves shard out entirely.
        dataFile("talismans.conf", "talismans {\n gem { name = \"&aGem\", material = EMERALD, rarity = epic,"
                + " dropSettings { displayNameDrop = true, glowDrop = true, glowDropColor = RED } }\n}\n");
        server.dispatch(server.getConsoleSender(), "ft reload");
        // The checks run only after 20 ticks, so the reload may reach the dropped entities some
        // time after the command.
        server.tick(20);
        assertEquals(ChatColor.RED, team(gem).getColor());
        assertFalse(shard.isGlowing());
        assertNull(team(shard));
    }

    @Test
    void staleEntriesArePrunedOnStartAndVisualsClearedOnDisable() {
        // The server is started here instead of by boot() so the scoreboard can be seeded before
        // the plugin is loaded and enabled by hand below.
        server = StandInServer.start(root, false);
        ItemStack stone = new ItemStack(Material.EMERALD);
        ItemMeta meta = stone.getItemMeta();
        // A plain emerald tagged only with the talisman_id key is expected to be treated as a gem
        // lying on the ground once the plugin starts.
        meta.getPersistentDataContainer().set(new NamespacedKey("funtalismans", "talisman_id"), PersistentDataType.STRING, "gem");
        stone.setItemMeta(meta);
        SItem left = server.world().dropItem(server.world().getSpawnLocation(), stone);
        String gone = UUID.randomUUID().toString();
        // FunT_RED gets three entries: a UUID with no entity, a string that is not a UUID, and a
        // live talisman entity; all three must be gone after enable, and the live one moved to
        // gem's GREEN team.
        Team red = board().registerNewTeam("FunT_RED");
        red.addEntry(gone);
        red.addEntry("not-a-uuid");
        red.addEntry(left.getUniqueId().toString());
        // FT_GOLD uses the older prefix and is emptied; FT_custom is not a drop colour team and
        // keeps its entry.
        board().registerNewTeam("FT_GOLD").addEntry(gone + "1");
        board().registerNewTeam("FT_custom").addEntry(gone + "2");
        server.loadPlugin(Path.of("target", "classes"));
        server.enablePlugins();
        plugin = FunTalismans.getInstance();
        assertEquals(Set.of(), red.getEntries());
        assertEquals(Set.of(), board().getTeam("FT_GOLD").getEntries(), "the older team prefix");
        assertEquals(Set.of(gone + "2"), board().getTeam("FT_custom").getEntries(), "not a drop colour team");
        assertEquals(ChatColor.GREEN, team(left).getColor(), "a talisman still on the ground is reconciled");

        SItem gem = drop("gem");
        // Captured before stop, since the item can no longer be looked up by team once its entry
        // is removed.
        Team green = team(gem);
        server.stop();
        assertFalse(gem.isGlowing());
        assertFalse(gem.isCustomNameVisible());
        assertNull(gem.customName());
        assertEquals(Set.of(), green.getEntries());
    }
}

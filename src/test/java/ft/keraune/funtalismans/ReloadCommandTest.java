/*
 * Drives the /ft reload command on a booted server and checks what it reports and what it changes.
 * Each test edits the plug-in's data files on disk with edit, then runs the command through run,
 * which returns only the output lines printed after the dispatch began. The tests cover three
 * cases. The first is the step-by-step console report with its change summary, followed by the
 * later refresh of items and effects players already hold. The second is the extra maintenance
 * lines that config.conf switches on. The third is a rejected reload that leaves the loaded
 * talismans in place.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J6: /ft reload. */
class ReloadCommandTest extends ServerTest {

    /**
     * Serializes the display name with section-sign colour codes, so assertions can compare it
     * against strings such as "§5Cloak of Night".
     */
    private static String name(ItemStack item) {
        return LegacyComponentSerializer.legacySection().serialize(item.getItemMeta().displayName());
    }

    /** Replaces text in a data file. */
    private void edit(String file, String from, String to) throws IOException {
        // Files sit under plugins/FunTalismans in the per-test temporary root. The assertion below
        // fails loudly when the expected text is absent, so a changed default file cannot turn the
        // edit into a silent no-op. String.replace changes every occurrence.
        Path path = root.resolve("plugins/FunTalismans").resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), from);
        Files.writeString(path, text.replace(from, to));
    }

    /** The lines printed while the command ran. */
    private List<String> run(SPlayer sender, String command) {
        // The output list grows for the whole test, so its size is recorded first and the returned
        // sub-list holds only this command's lines. A null sender dispatches from the console.
        int before = output().size();
        server.dispatch(sender == null ? server.getConsoleSender() : sender, command);
        List<String> all = output();
        return all.subList(before, all.size());
    }

    @Test
    void reportsEachStepWithTheDiffAndRefreshesItemsAndEffects() throws IOException {
        // WorldGuard is booted here because the expected report includes the WorldGuard reload
        // step.
        boot(true);
        SPlayer steve = op("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve tal-mraka");
        server.tick(25);
        // After 25 ticks the carried talisman has applied night vision, and a duration of -1 is
        // the infinite duration.
        assertEquals(-1, steve.getPotionEffect(PotionEffectType.NIGHT_VISION).getDuration());
        edit("talismans.conf", "&5Talisman of Darkness", "&5Cloak of Night");
        edit("talismans.conf", "type = night_vision", "type = haste");
        // Renaming the totem-phoenix block yields a different id. The summary therefore counts one
        // talisman added and one removed, while the total stays at five.
        edit("talismans.conf", "totem-phoenix {", "totem-ash {");

        List<String> lines = run(null, "ft reload");
        assertEquals(List.of(
                "[FunTalismans] ----------------------------------------",
                "[FunTalismans] Reloading...",
                "[FunTalismans] Config, messages and rarities reloaded.",
                "[FunTalismans] Talisman definitions reloaded.",
                "[FunTalismans] Loaded 5 talismans.",
                "[FunTalismans] Loaded 4 rarities.",
                "[FunTalismans] WorldGuard integration reloaded.",
                "[FunTalismans] Changes: 2 items, 3 behaviours, 1 added, 1 removed, 3 unchanged.",
                "Reloaded 5 talismans."), lines.subList(0, lines.size() - 1));
        // The footer depends on elapsed time, so it is matched by pattern: sixteen dashes, a
        // millisecond count, sixteen dashes.
        assertTrue(lines.get(lines.size() - 1).matches("\\[FunTalismans] -{16} \\d+ ms -{16}"), lines.toString());

        // Held items and effects are refreshed after the command returns. The test therefore ticks
        // before checking the name in slot 0 and the swap from night vision to haste.
        server.tick(40);
        assertEquals("\u00a75Cloak of Night", name(steve.getInventory().getItem(0)));
        assertEquals(-1, steve.getPotionEffect(PotionEffectType.HASTE).getDuration());
        assertNull(steve.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertTrue(output().stream().anyMatch(line -> line.startsWith("[FunTalismans] Live update (reload) finished")));
    }

    @Test
    void maintenanceLinesOnlyWhenEnabled() throws IOException {
        boot();
        op("Steve");
        // With the default config, the "No item changed" maintenance line is absent.
        assertFalse(run(null, "ft reload").stream().anyMatch(line -> line.contains("No item changed")));

        edit("config.conf", "maintenance-logs = false", "maintenance-logs = true");
        // Nothing has been edited yet, so with maintenance logs on the reload reports that no item
        // changed.
        assertTrue(run(null, "ft reload").contains("[FunTalismans] No item changed; only loose items are refreshed."));

        edit("talismans.conf", "&5Talisman of Darkness", "&5Cloak of Night");
        List<String> lines = run(null, "ft reload");
        // Changing one display name makes the reload queue an item refresh for the single online
        // player instead.
        assertTrue(lines.contains("[FunTalismans] Item refresh queued for 1 online players."), lines.toString());
        assertFalse(lines.stream().anyMatch(line -> line.contains("No item changed")));
    }

    @Test
    void brokenDefinitionRejectsReloadTellsEveryErrorAndKeepsLiveDefinitions() throws IOException {
        boot();
        SPlayer steve = op("Steve");
        edit("talismans.conf", "&5Talisman of Darkness", "&5Cloak of Night");
        // bad.conf parses but gives maxStack a non-number, while broken.conf is not valid HOCON at
        // all. Together they cover a bad value and a failed parse.
        dataFile("talismans/bad.conf", "beta { material = STICK, maxStack = lots }\n");
        dataFile("talismans/broken.conf", "delta { material = \n");

        List<String> lines = run(steve, "ft reload");
        List<String> told = steve.messages();
        // The sender gets a header line plus one line per error. The console loses the definition
        // and change lines but keeps its footer.
        assertEquals(3, told.size(), told.toString());
        assertEquals("\u00a7cReload rejected: 2 definition error(s). The current talismans stay.", told.get(0));
        assertTrue(told.get(1).startsWith("\u00a7c- beta (talismans/bad.conf): \u00a77") && told.get(1).contains("maxStack"), told.get(1));
        assertTrue(told.get(2).startsWith("\u00a7c- talismans/broken.conf: \u00a77Could not parse this HOCON file"), told.get(2));
        assertFalse(lines.stream().anyMatch(line -> line.contains("definitions reloaded") || line.contains("Changes:")));
        assertTrue(lines.get(lines.size() - 1).contains(" ms "), "the footer still closes the report");

        // The ids are still the original five, and a newly given item still has the old name,
        // although talismans.conf was edited before the rejected reload.
        assertEquals(List.of("guardian-vest", "sphere-ikara", "tal-mraka", "tal-yarosti", "totem-phoenix"),
                plugin.getTalismanManager().getTalismanIds());
        server.dispatch(steve, "ft give Steve tal-mraka");
        assertEquals("\u00a75Talisman of Darkness", name(steve.getInventory().getItem(0)));
    }
}

/*
 * Tests for how talisman definitions load from talismans.conf and the talismans folder. Each test
 * writes data files, boots the plugin, and then checks the loaded ids, the log output or the items
 * that /ft give produces. Together they cover recursive folder loading, reporting of broken files
 * and entries, enchantment and attribute aliases, and resolution of legacy ids in both commands
 * and existing items.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.attribute.AttributeModifier.Operation;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J3: definitions from talismans.conf and talismans/**&#47;*.conf. */
class DefinitionLoadingTest extends ServerTest {

    /**
     * True when any captured output line contains the text as a substring, so the checks below
     * match parts of lines.
     */
    private boolean logged(String text) {
        return output().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void rootBlockAndSubFoldersLoadWhileBrokenFilesAndEntriesAreLogged() throws IOException {
        // In the root file, alpha is valid and beta fails because maxStack holds text.
        dataFile("talismans.conf", "talismans {\n alpha { material = FEATHER }\n"
                + " beta { material = STICK, maxStack = lots }\n}\n");
        // A nested file with an upper-case key, a stray non-block value and a second valid
        // talisman, showing that subfolders are searched and ids are lower-cased.
        dataFile("talismans/a/b/gamma.conf", "Gamma { material = BLAZE_ROD }\nstray = 5\nzeta { material = BONE }\n");
        // A file that does not parse; it is reported as a whole with no entry name.
        dataFile("talismans/broken.conf", "delta { material = \n");
        // A non-.conf file, expected to be ignored, since notes.txt never appears among the ids or
        // the errors.
        dataFile("talismans/notes.txt", "not { a = talisman }\n");
        boot();

        // Only the valid entries survive, so the invalid count of three covers beta, broken.conf
        // and stray.
        assertEquals(List.of("alpha", "gamma", "zeta"), plugin.getTalismanManager().getTalismanIds());
        assertTrue(logged("SEVERE: Talisman configuration contains 3 invalid definitions during startup."));
        assertTrue(logged("  - beta (talismans.conf)"));
        assertTrue(logged("maxStack"), "the entry's error is shown");
        assertTrue(logged("  - talismans/broken.conf"));
        assertTrue(logged("  - stray (talismans/a/b/gamma.conf)"));
        assertTrue(logged("Valid definitions were loaded."));

        SPlayer steve = server.join("Steve");
        // The upper-case GAMMA still gives the gamma item, so lookup by id ignores case.
        server.dispatch(server.getConsoleSender(), "ft give Steve GAMMA");
        assertEquals(Material.BLAZE_ROD, steve.getInventory().getItem(0).getType());
    }

    @Test
    void missingRootBlockIsReportedAndFolderFilesStillLoad() throws IOException {
        // Without the talismans { } wrapper, the whole root file is reported and skipped, while
        // the folder file still loads.
        dataFile("talismans.conf", "alpha { material = FEATHER }\n");
        dataFile("talismans/gamma.conf", "gamma { material = BLAZE_ROD }\n");
        boot();
        assertEquals(List.of("gamma"), plugin.getTalismanManager().getTalismanIds());
        assertTrue(logged("  - talismans.conf"));
        assertTrue(logged("Missing required root block `talismans { ... }`."));
    }

    @Test
    void enchantmentsAndAttributesAcceptAliasesAndSkipInvalidEntries() throws IOException {
        // The attributes list holds two valid entries and two that fail, one on an unknown type
        // and one on an unknown operation.
        dataFile("talismans.conf", "talismans.relic {\n material = DIAMOND_HELMET\n"
                + " enchantments { \"minecraft:unbreaking\" = 3, protection = 0, nonsense = 1 }\n"
                + " attributes = [\n"
                + "  { type = generic.max_health, amount = 2, slot = [head, chest] }\n"
                + "  { type = GENERIC_ARMOR, amount = 0.5, operation = add_multiplied_base }\n"
                + "  { type = flying_power, amount = 1 }\n"
                + "  { type = luck, amount = 1, operation = divide }\n ]\n}\n");
        boot();
        SPlayer steve = server.join("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve relic");
        ItemMeta meta = steve.getInventory().getItem(0).getItemMeta();

        // Only unbreaking remains: protection is refused for level 0 and nonsense is not a
        // registered enchantment.
        assertEquals(Map.of(Enchantment.UNBREAKING, 3), meta.getEnchants());
        assertTrue(logged("Invalid level 0 for enchantment 'protection'"));
        assertTrue(logged("Invalid enchantment 'nonsense'"));

        List<EquipmentSlotGroup> healthSlots = meta.getAttributeModifiers(Attribute.MAX_HEALTH).stream()
                .map(AttributeModifier::getSlotGroup).toList();
        // One attribute entry with two slots yields one modifier per slot, in their written order.
        assertEquals(List.of(EquipmentSlotGroup.HEAD, EquipmentSlotGroup.CHEST), healthSlots);
        AttributeModifier armor = meta.getAttributeModifiers(Attribute.ARMOR).iterator().next();
        // GENERIC_ARMOR resolves to ARMOR and add_multiplied_base to ADD_SCALAR, and with no slot
        // given the modifier applies in ANY.
        assertEquals(1, meta.getAttributeModifiers(Attribute.ARMOR).size(), "the custom armour replaces the default");
        assertEquals(Operation.ADD_SCALAR, armor.getOperation());
        assertEquals(0.5, armor.getAmount());
        assertEquals(EquipmentSlotGroup.ANY, armor.getSlotGroup());
        assertTrue(logged("Invalid attribute 'flying_power'"));
        assertTrue(logged("Invalid attribute operation 'divide'"));
        // The entry with the unknown operation adds nothing, so luck has no modifiers.
        assertTrue(meta.getAttributeModifiers(Attribute.LUCK) == null || meta.getAttributeModifiers(Attribute.LUCK).isEmpty());
    }

    @Test
    void legacyIdsResolveForCommandsAndOldItems() {
        // No data files are written, so the bundled default definitions are used.
        boot();
        SPlayer steve = server.join("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve TALI_DARKNESS");
        // A second legacy name for the same talisman, passed as escaped text.
        server.dispatch(server.getConsoleSender(), "ft give Steve \u043c\u0440\u0430\u043a\u0430");
        ItemStack given = steve.getInventory().getItem(0);
        // Both gives stacked into the first slot, showing that each legacy name resolved to the
        // tal-mraka item.
        assertEquals(2, given.getAmount(), "both legacy names gave tal-mraka");
        assertEquals("tal-mraka", given.getItemMeta().getPersistentDataContainer()
                .get(plugin.getConfigManager().talismansKey(), PersistentDataType.STRING));

        ItemStack old = new ItemStack(Material.FEATHER);
        ItemMeta meta = old.getItemMeta();
        // An item carrying an old stored id is placed in the off hand.
        meta.getPersistentDataContainer().set(plugin.getConfigManager().talismansKey(), PersistentDataType.STRING, "esferaicaro");
        old.setItemMeta(meta);
        steve.getInventory().setItemInOffHand(old);
        // After the server advances, the effect handler has run and applies the effect of the old
        // id's talisman.
        server.tick(100);
        assertNotNull(steve.getPotionEffect(PotionEffectType.SLOW_FALLING), "old sphere id still grants its effect");
    }
}

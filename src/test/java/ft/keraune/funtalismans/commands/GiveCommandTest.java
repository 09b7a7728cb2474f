/*
 * Exercises /ft give and the item builder behind it. It covers the finished meta of the default
 * guardian-vest and overflow dropped at the receiver's feet. It covers many optional builder
 * fields and the special meta for books, fireworks, horns, trims, heads, model strings and totems,
 * both taken from talismans.conf files written before boot. It also checks every reply to a
 * rejected command and the amount rules of GiveAmountValidator on their own. Given items are read
 * back from inventory slots in the order they were given.
 */
package ft.keraune.funtalismans.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import com.destroystokyo.paper.profile.ProfileProperty;
import io.papermc.paper.datacomponent.DataComponentTypes;

import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import ft.keraune.funtalismans.ServerTest;
import ft.keraune.funtalismans.commands.GiveAmountValidator.Error;
import standin.server.SItem;
import standin.server.SPlayer;

/** J4: /ft give builds the talisman item and gives it; its error paths. */
class GiveCommandTest extends ServerTest {

    private static String legacy(net.kyori.adventure.text.Component component) {
        // Converts an Adventure component to section-sign text, so names, lore and pages compare
        // as plain strings.
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    private static String last(List<String> messages) {
        // Returns the newest message, which is the reply to the command just dispatched.
        return messages.get(messages.size() - 1);
    }

    @Test
    void giveBuildsTheConfiguredItem() {
        boot();
        SPlayer steve = server.join("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve guardian-vest");
        // The console gets the confirmation, and the item lands in Steve's first empty slot, slot
        // 0.
        assertEquals("\u00a7aGave 1 x guardian-vest to Steve.", last(server.console().messages()));

        ItemStack vest = steve.getInventory().getItem(0);
        assertEquals(Material.LEATHER_CHESTPLATE, vest.getType());
        LeatherArmorMeta meta = (LeatherArmorMeta) vest.getItemMeta();
        assertEquals("\u00a79Guardian Vest", legacy(meta.displayName()));
        assertEquals(List.of("\u00a77Extra hearts and resistance while worn."), meta.lore().stream().map(GiveCommandTest::legacy).toList());
        // Protection 2, a +4 max-health modifier on the chest slot group and the leather colour
        // 3366FF are the values expected for the default guardian-vest.
        assertEquals(2, meta.getEnchantLevel(Enchantment.PROTECTION));
        AttributeModifier health = meta.getAttributeModifiers(Attribute.MAX_HEALTH).iterator().next();
        assertEquals(4.0, health.getAmount());
        assertEquals(EquipmentSlotGroup.CHEST, health.getSlotGroup());
        assertEquals(Color.fromRGB(0x3366FF), meta.getColor());
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The built item stores its talisman id and a definition hash in persistent data. The hash
        // is non-empty and equals the manager's current hash for that id.
        assertEquals("guardian-vest", pdc.get(plugin.getConfigManager().talismansKey(), PersistentDataType.STRING));
        String hash = pdc.get(plugin.getTalismanManager().getDefinitionHashKey(), PersistentDataType.STRING);
        assertFalse(hash.isEmpty());
        assertEquals(plugin.getTalismanManager().getDefinitionHash("guardian-vest"), hash);
    }

    @Test
    void whatDoesNotFitIsDroppedAtTheFeet() {
        boot();
        SPlayer steve = server.join("Steve");
        // Slots 1 to 35 are filled with full stone stacks, leaving only slot 0 free among the 36
        // storage slots.
        for (int slot = 1; slot < 36; slot++) steve.getInventory().setItem(slot, new ItemStack(Material.STONE, 64));
        server.dispatch(server.getConsoleSender(), "ft give Steve guardian-vest 3");

        // A leather chestplate stacks to one, so of three vests one fills slot 0 and two drop as
        // separate one-item entities at Steve's location.
        assertEquals(1, steve.getInventory().getItem(0).getAmount());
        List<SItem> dropped = server.world().entities().stream()
                .filter(SItem.class::isInstance).map(SItem.class::cast).toList();
        assertEquals(2, dropped.size());
        for (SItem item : dropped) {
            assertEquals(1, item.getItemStack().getAmount());
            assertTrue(plugin.getTalismanManager().getFromItem(item.getItemStack()) != null);
            assertEquals(steve.getLocation(), item.getLocation());
        }
    }

    @Test
    void builderBranchesForRarityNameFlagsPersistentDataStackAndDurability() throws IOException {
        // relic sets a rarity, one valid and one invalid flag, unbreakable, glow, model data, a
        // stack size above the limit and arbitrary nbt entries. worn sets the durability values.
        dataFile("talismans.conf", """
                talismans {
                  relic {
                    material = BLAZE_ROD, rarity = legendary, flags = [hide_enchants, bogus]
                    unbreakable = true, glow = true, custom_model_data = 7, maxStack = 150, useMaxStack = true
                    nbt { power = 5, owner = "x", on = true, entry { key = "my key", value = 1.5 }, talisman_id = forged, "minecraft:tag" = 3, "a.b" = y }
                  }
                  worn { material = IRON_SWORD, maxDurability = 100, durability = 40 }
                }
                """);
        boot();
        SPlayer steve = server.join("Steve");
        server.dispatch(server.getConsoleSender(), "ft give Steve relic 150");
        server.dispatch(server.getConsoleSender(), "ft give Steve worn");

        // maxStack 150 is clamped to 99, so giving 150 puts 99 in slot 0 and the remaining 51 in
        // slot 1. worn then lands in slot 2.
        assertEquals(99, steve.getInventory().getItem(0).getAmount(), "maxStack is clamped to 99");
        assertEquals(51, steve.getInventory().getItem(1).getAmount());
        ItemMeta meta = steve.getInventory().getItem(0).getItemMeta();
        // relic has no name, so the display name is the material's translation key, coloured GOLD
        // for the legendary rarity.
        TranslatableComponent name = (TranslatableComponent) meta.displayName();
        assertEquals(Material.BLAZE_ROD.translationKey(), name.key());
        assertEquals(NamedTextColor.GOLD, name.color(), "unnamed talisman takes its rarity colour");
        assertTrue(meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS));
        // The bogus flag is skipped with a logged warning instead of failing the build.
        assertTrue(output().stream().anyMatch(l -> l.contains("Ignoring invalid item flag 'bogus'")));
        assertTrue(meta.isUnbreakable());
        assertTrue(meta.getEnchantmentGlintOverride());
        assertEquals(7, meta.getCustomModelData());

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The nbt entry named talisman_id does not replace the stored id, which stays relic.
        assertEquals("relic", pdc.get(plugin.getConfigManager().talismansKey(), PersistentDataType.STRING),
                "an nbt entry cannot overwrite the talisman id");
        // Stored types follow the HOCON values: a whole number becomes INTEGER, text becomes
        // STRING and true becomes a BYTE of 1. An entry block supplies its own key and value,
        // giving a DOUBLE for 1.5.
        assertEquals(5, pdc.get(new NamespacedKey(plugin, "power"), PersistentDataType.INTEGER));
        assertEquals("x", pdc.get(new NamespacedKey(plugin, "owner"), PersistentDataType.STRING));
        assertEquals((byte) 1, pdc.get(new NamespacedKey(plugin, "on"), PersistentDataType.BYTE));
        // Characters a key cannot hold are written as u, their hex code and an underscore. The
        // space in "my key" becomes u20_ and the colon in minecraft:tag becomes u3a_.
        assertEquals(1.5, pdc.get(new NamespacedKey(plugin, "myu20_key"), PersistentDataType.DOUBLE));
        assertEquals(3, pdc.get(new NamespacedKey(plugin, "minecraftu3a_tag"), PersistentDataType.INTEGER));
        // The quoted "a.b" stays a single key rather than being read as a nested path.
        assertEquals("y", pdc.get(new NamespacedKey(plugin, "a.b"), PersistentDataType.STRING), "a quoted key is not a path");

        Damageable sword = (Damageable) steve.getInventory().getItem(2).getItemMeta();
        assertEquals(100, sword.getMaxDamage());
        // maxDurability 100 with 40 durability left gives a damage value of 100 - 40 = 60.
        assertEquals(60, sword.getDamage());
    }

    @Test
    void specialMetaForBooksFireworksHornsTrimsHeadsModelsAndTotems() throws IOException {
        // The Base64 texture is built in the test, so the head's profile property can be compared
        // with exactly the same string.
        String texture = Base64.getEncoder().encodeToString(
                "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/ab\"}}}".getBytes(StandardCharsets.UTF_8));
        dataFile("talismans.conf", """
                talismans {
                  book { material = WRITTEN_BOOK, bookData { title = "&6Tome", author = Me, pages = ["&aHi"] } }
                  rocket { material = FIREWORK_ROCKET
                    fireworkData { power = 2, effects = [{ type = ball_large, trail = true, colors = ["#FF0000", blue] }
                      { type = sparkle, colors = [red] }] } }
                  horn { material = GOAT_HORN, instrumentData { instrument = DREAM_GOAT_HORN } }
                  plate { material = DIAMOND_CHESTPLATE, armorTrim { material = GOLD, pattern = coast } }
                  head { material = PLAYER_HEAD, texture = "%s" }
                  bad1 { material = PLAYER_HEAD, texture = "bm90IGpzb24=" }
                  bad2 { material = PLAYER_HEAD, texture = "%%%%" }
                  model { material = STICK, custom_model_data = model_a }
                  totem { material = TOTEM_OF_UNDYING, totemPop { vanillaEffects = false } }
                }
                """.formatted(texture));
        boot();
        server.join("Steve");
        // bad1 and bad2 are not given, so storage indexes 0 to 6 hold the given items in list
        // order.
        for (String id : List.of("book", "rocket", "horn", "plate", "head", "model", "totem")) {
            server.dispatch(server.getConsoleSender(), "ft give Steve " + id);
        }
        ItemStack[] items = server.getPlayerExact("Steve").getInventory().getStorageContents();

        BookMeta book = (BookMeta) items[0].getItemMeta();
        assertEquals("\u00a76Tome", book.getTitle());
        assertEquals("Me", book.getAuthor());
        assertEquals(List.of("\u00a7aHi"), book.pages().stream().map(GiveCommandTest::legacy).toList());
        FireworkMeta rocket = (FireworkMeta) items[1].getItemMeta();
        assertEquals(2, rocket.getPower());
        FireworkEffect effect = rocket.getEffects().get(0);
        assertEquals(FireworkEffect.Type.BALL_LARGE, effect.getType());
        assertTrue(effect.hasTrail());
        assertEquals(List.of(Color.fromRGB(0xFF0000), Color.BLUE), effect.getColors());
        // sparkle is not a known firework type, so the second effect falls back to BALL, and its
        // missing trail reads as false.
        FireworkEffect unknownType = rocket.getEffects().get(1);
        assertEquals(List.of(FireworkEffect.Type.BALL, false), List.of(unknownType.getType(), unknownType.hasTrail()),
                "an unknown type and a missing trail fall back instead of failing the build");
        assertEquals(MusicInstrument.DREAM_GOAT_HORN, ((MusicInstrumentMeta) items[2].getItemMeta()).getInstrument());
        ArmorTrim trim = ((ArmorMeta) items[3].getItemMeta()).getTrim();
        assertEquals(List.of(TrimMaterial.GOLD, TrimPattern.COAST), List.of(trim.getMaterial(), trim.getPattern()));
        assertEquals(Set.of(new ProfileProperty("textures", texture)),
                ((SkullMeta) items[4].getItemMeta()).getPlayerProfile().getProperties());
        // Only one log line mentions an invalid player-head texture, though bad1 and bad2 both
        // define one and neither is given.
        assertEquals(1, output().stream().filter(l -> l.contains("Ignoring an invalid player-head texture")).count(),
                "invalid textures are reported once");
        // A custom_model_data written as text is stored in the component's string list rather than
        // as a number.
        assertEquals(List.of("model_a"), items[5].getData(DataComponentTypes.CUSTOM_MODEL_DATA).strings());
        // With vanillaEffects = false, the totem's death protection component carries no death
        // effects.
        assertEquals(List.of(), items[6].getData(DataComponentTypes.DEATH_PROTECTION).deathEffects());
    }

    @Test
    void errorPathsTellTheSender() throws IOException {
        // The give limit is lowered to 5, so the upper bound can be reached with small amounts.
        dataFile("config.conf", "commands.give.max-amount = 5\n");
        dataFile("talismans.conf", "talismans { relic { material = FEATHER } }\n");
        boot();
        SPlayer op = server.join("Op");
        op.setOp(true);
        SPlayer guest = server.join("Guest");

        server.dispatch(guest, "ft give Guest relic");
        // Guest has no permissions, so give is refused outright.
        assertEquals(List.of("\u00a7cYou do not have permission to use this command."), guest.messages());
        // With only the reload permission, give still does not run. The last reply is the reload
        // usage line, and no item appears.
        guest.setPermission("funtalismans.reload", true);
        server.dispatch(guest, "ft give Guest relic");
        assertEquals("\u00a77/ft reload", last(guest.messages()));
        assertEquals(null, guest.getInventory().getItem(0));

        // Each case pairs a command with the reply it must end with: missing arguments, an offline
        // player, an unknown id, a non-number, an amount below 1 and one above the configured 5.
        String[][] cases = {
                {"ft give Op", "\u00a77/ft give <player> <talisman> [amount]"},
                {"ft give Nobody relic", "\u00a7cPlayer Nobody is not online."},
                {"ft give Op nope", "\u00a7cUnknown talisman: nope"},
                {"ft give Op relic two", "\u00a7ctwo is not a whole number."},
                {"ft give Op relic 0", "\u00a7cThe amount must be at least 1."},
                {"ft give Op relic 6", "\u00a7cThe amount may be at most 5."}};
        for (String[] c : cases) {
            server.dispatch(op, c[0]);
            assertEquals(c[1], last(op.messages()), c[0]);
        }
        // None of the rejected commands gave anything, while the limit itself, 5, is accepted.
        assertEquals(null, op.getInventory().getItem(0));
        server.dispatch(op, "ft give Op relic 5");
        assertEquals(5, op.getInventory().getItem(0).getAmount());
    }

    @Test
    void amountValidatorRules() {
        // A decimal and a number beyond the int range both count as not an integer, rather than
        // overflowing.
        assertEquals(Error.NOT_INTEGER, GiveAmountValidator.validate("2.5", 10).error());
        assertEquals(Error.NOT_INTEGER, GiveAmountValidator.validate("99999999999", 10).error());
        assertEquals(Error.NOT_POSITIVE, GiveAmountValidator.validate("0", 10).error());
        assertEquals(Error.NOT_POSITIVE, GiveAmountValidator.validate("-3", 10).error());
        // 11 exceeds the maximum of 10, while 10 itself passes and is returned as the amount with
        // no error.
        assertEquals(Error.TOO_LARGE, GiveAmountValidator.validate("11", 10).error());
        assertEquals(new GiveAmountValidator.Result(10, Error.NONE), GiveAmountValidator.validate("10", 10));
        // With a maximum of 0, an amount of 1 still passes while 2 is too large.
        assertEquals(Error.NONE, GiveAmountValidator.validate("1", 0).error(), "a maximum below 1 still allows 1");
        assertEquals(Error.TOO_LARGE, GiveAmountValidator.validate("2", 0).error());
    }
}

/*
 * Tests talisman rule evaluation, both on a booted test server and through the pure parser and
 * evaluator helpers. The two server tests load one talisman per rule kind from TALISMANS and give
 * every player all of the EFFECTS talismans in their inventory. They then tick the server and use
 * EFFECTS to map each active potion effect back to the talisman whose rules passed. Per-talisman
 * rules are checked by changing a player's permission, game mode and world in turn; global world
 * lists and the global deny message are checked across three players. The last two tests call
 * evalResolved and RuleLocationParser directly.
 */
package ft.keraune.funtalismans.rules;

import static ft.keraune.funtalismans.rules.IfExpressionEvaluator.evalResolved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;

import ft.keraune.funtalismans.ServerTest;
import ft.keraune.funtalismans.items.TalismanItemBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J10: rule expressions, location lists, per-talisman and global rules. */
class RulesTest extends ServerTest {

    /**
     * Each rule-testing talisman grants a potion effect of its own, so the set of active effects
     * identifies exactly which talismans' rules pass; the totem is left out because it is handed
     * out separately.
     */
    private static final Map<String, PotionEffectType> EFFECTS = Map.of(
            "inworld", PotionEffectType.SPEED,
            "creative", PotionEffectType.HASTE,
            "perm", PotionEffectType.STRENGTH,
            "expr", PotionEffectType.RESISTANCE,
            "either", PotionEffectType.JUMP_BOOST,
            "pick", PotionEffectType.SLOW_FALLING,
            "both", PotionEffectType.LUCK,
            "netheronly", PotionEffectType.WATER_BREATHING);

    /**
     * Each talisman exercises one rule kind: world, gamemode, permission, an if-expression, or,
     * oneof with per-option actions, and, and allowedWorlds. The totem has only a totemPop block,
     * with regeneration and vanilla effects turned off.
     */
    private static final String TALISMANS = """
            talismans {
              inworld { material = PAPER, effects { slot = inventory, list = [{ type = speed }] }
                rules { world = world } }
              creative { material = PAPER, effects { slot = inventory, list = [{ type = haste }] }
                rules { gamemode = creative } }
              perm { material = PAPER, effects { slot = inventory, list = [{ type = strength }] }
                rules { permission = test.perm } }
              expr { material = PAPER, effects { slot = inventory, list = [{ type = resistance }] }
                rules { if = "%player_name% === steve && %player_world% == world" } }
              either { material = PAPER, effects { slot = inventory, list = [{ type = jump_boost }] }
                rules { or { gamemode = CREATIVE, permission = test.perm } } }
              pick { material = PAPER, effects { slot = inventory, list = [{ type = slow_falling }] }
                rules { oneof = [
                  { world = nether, actions { message = "&aoption nether" } }
                  { gamemode = SURVIVAL, actions { message = "&aoption survival" } } ] } }
              both { material = PAPER, effects { slot = inventory, list = [{ type = luck }] }
                rules { and = [{ gamemode = SURVIVAL }, { permission = test.perm }] } }
              netheronly { material = PAPER, effects { slot = inventory, list = [{ type = water_breathing }] }
                rules { allowedWorlds = [nether] } }
              totem { material = TOTEM_OF_UNDYING
                totemPop { vanillaEffects = false, effects = [{ type = regeneration, duration = 5 }] } }
            }
            """;

    /**
     * Starts at slot 9, past the hotbar, so none of the talismans is held in a hand; they rely on
     * their "slot = inventory" effects. Because Map.of has no fixed iteration order, which
     * talisman lands in which slot can vary, but only the resulting set of effects is asserted.
     */
    private SPlayer carrier(String name) {
        SPlayer player = server.join(name);
        int slot = 9;
        for (String id : EFFECTS.keySet()) {
            player.getInventory().setItem(slot++, TalismanItemBuilder.build(plugin.getTalismanManager().getTalisman(id), plugin));
        }
        return player;
    }

    /**
     * Returns the ids of the talismans whose effect the player currently has, found through the
     * EFFECTS map.
     */
    private static Set<String> active(SPlayer player) {
        return EFFECTS.entrySet().stream().filter(e -> player.getPotionEffect(e.getValue()) != null)
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    void talismanRulesDecideItsPassiveEffects() throws Exception {
        dataFile("talismans.conf", TALISMANS);
        boot();
        server.createWorld("nether");
        SPlayer steve = carrier("Steve");
        server.tick(12);
        // Steve is in "world", in survival mode and without the permission, so only world=world,
        // the case-insensitive name expression and the survival option of oneof pass.
        assertEquals(Set.of("inworld", "expr", "pick"), active(steve));
        // The chosen oneof option runs its own actions, and the & colour code arrives translated
        // to the section sign.
        assertTrue(steve.messages().contains("\u00a7aoption survival"));

        steve.setPermission("test.perm", true);
        server.tick(80);
        // Granting test.perm adds perm, the or rule (via its permission branch) and the and rule
        // (survival plus permission).
        assertEquals(Set.of("inworld", "expr", "pick", "perm", "either", "both"), active(steve));

        steve.setGameMode(GameMode.CREATIVE);
        server.tick(2);
        // In creative mode, creative is added, while both and pick drop out because neither of
        // them matches creative in "world"; either still passes through its gamemode branch.
        assertEquals(Set.of("inworld", "expr", "perm", "either", "creative"), active(steve));

        steve.teleport(server.getWorld("nether").getSpawnLocation());
        server.tick(2);
        // In the nether, inworld and expr stop matching the world, pick switches to its nether
        // option, and netheronly's allowedWorlds now passes.
        assertEquals(Set.of("perm", "either", "creative", "pick", "netheronly"), active(steve));
        assertTrue(steve.messages().contains("\u00a7aoption nether"));
        // No amplifier was configured for haste, so its level is 0.
        assertEquals(0, steve.getPotionEffect(PotionEffectType.HASTE).getAmplifier());
    }

    @Test
    void globalWorldListsBlockTalismansWithTheGlobalDenyMessage() throws Exception {
        dataFile("talismans.conf", TALISMANS);
        // The nether is on both global lists, and farm is on neither, so the three players cover
        // allowed, blocked-over-allowed and not-listed.
        dataFile("config.conf", """
                globalRules {
                  allowedWorlds = [world, nether]
                  blockedWorlds = [nether]
                  denyActions { message = "&cNot here." }
                }
                """);
        boot();
        server.createWorld("nether");
        server.createWorld("farm");
        SPlayer steve = carrier("Steve");
        SPlayer alex = carrier("Alex");
        SPlayer sam = carrier("Sam");
        alex.teleport(server.getWorld("nether").getSpawnLocation());
        sam.teleport(server.getWorld("farm").getSpawnLocation());
        // Alex holds the totem talisman in his main hand in the blocked nether, to check totemPop
        // under global rules.
        alex.getInventory().setItemInMainHand(TalismanItemBuilder.build(plugin.getTalismanManager().getTalisman("totem"), plugin));
        server.tick(12);
        assertEquals(Set.of("inworld", "expr", "pick"), active(steve));
        assertEquals(Set.of(), active(alex), "blocked world wins over allowed");
        assertEquals(Set.of(), active(sam), "not on the allowed list");

        alex.damage(100);
        server.tick(2);
        // Health left at 1 shows that the totem still prevented death, but the global deny message
        // is sent and the talisman's regeneration is withheld.
        assertEquals(1, alex.getHealth());
        assertTrue(alex.messages().contains("\u00a7cNot here."), alex.messages().toString());
        assertNull(alex.getPotionEffect(PotionEffectType.REGENERATION));
    }

    @Test
    void ifExpressionsCompareWithPrecedenceAndBadInputIsFalse() {
        // evalResolved works on strings whose placeholders are already replaced. Numbers compare
        // by value, so 1 <= 1.0 and 1.0 == 1 are true; === and !== ignore case, while == and !=
        // compare strings exactly.
        assertTrue(evalResolved("10 > 9 && 2 >= 2 && 1 <= 1.0 && 3 < 4 && 1.0 == 1 && 2 != 3"));
        assertTrue(evalResolved("Steve === steve && Steve !== alex && world == world && a != b"));
        assertFalse(evalResolved("Steve == steve"));
        // Ordering operators on non-numeric operands give false rather than comparing the text.
        assertFalse(evalResolved("b > a"), "strings are not ordered");
        assertTrue(evalResolved("true || false && false"), "&& binds tighter than ||");
        assertFalse(evalResolved("(true || false) && false"));
        // A bare token is read as a truth value: "yes" is true, while "0" and "FALSE" are false.
        assertTrue(evalResolved("yes"));
        assertFalse(evalResolved("0"));
        assertFalse(evalResolved("FALSE"));
        // Syntax errors, the unknown operator "=", an unbalanced parenthesis and the empty string
        // all evaluate to false instead of throwing.
        for (String bad : List.of("5 >", "(true", "true false", "a = b", ")", "", "&& true")) {
            assertFalse(evalResolved(bad), bad);
        }
    }

    @Test
    void locationListsReadLegacyKeysAndModeBlocks() {
        // The legacy kebab-case key and a white-list worlds block both feed the allowed worlds,
        // lower-cased and in order, giving lobby then arena; an exclude regions block read through
        // its "values" key feeds the blocked regions.
        RuleLocationLists lists = RuleLocationParser.parseRuleBlock(ConfigFactory.parseString("""
                allowed-worlds = lobby
                worlds { mode = white-list, list = [LOBBY, arena] }
                regions { mode = exclude, values = [pvp] }
                """));
        assertEquals(new RuleLocationLists(List.of("lobby", "arena"), List.of(), List.of(), List.of("pvp")), lists);
        // An unrecognised mode is treated as a block list, so "x" lands in the blocked worlds.
        assertEquals(new RuleLocationLists(List.of(), List.of("x"), List.of(), List.of()),
                RuleLocationParser.parseRuleBlock(ConfigFactory.parseString("worlds { mode = odd, list = [x] }")),
                "unknown mode blocks");
        // A block with enabled = false contributes nothing, so no list is set at all.
        assertFalse(RuleLocationParser.parseRuleBlock(
                ConfigFactory.parseString("worlds { enabled = false, list = [x] }")).hasAny());

        // In a global block, the top-level allowedRegions is ignored; allowed regions come from
        // the worldGuard block (its allowedRegions plus a regions list with mode ONLY), while a
        // top-level deny regions block still fills the blocked regions.
        RuleLocationLists global = RuleLocationParser.parseGlobalBlock(ConfigFactory.parseString("""
                blocked-worlds = [nether]
                allowedRegions = [ignored]
                worldGuard { allowedRegions = [spawn], regions { mode = ONLY, list = [shop] } }
                regions { mode = deny, list = [pvp] }
                """));
        assertEquals(new RuleLocationLists(List.of(), List.of("nether"), List.of("spawn", "shop"), List.of("pvp")), global);
    }
}

/*
 * Checks what happens when lethal damage is survived with a talisman totem, by comparing the
 * resulting potion effects with the packets the client received. A talisman pop can apply its own
 * effects instead of the vanilla ones, or keep the vanilla ones and add its own after a delay. A
 * deny rule can block the pop's effects with a message. Around the totem animation the talisman is
 * shown in the main hand, and the real hand is shown again afterwards. A plain totem pops the
 * vanilla way, and effect packets held back while a talisman totem is in hand are delivered once
 * no pop follows.
 */
package ft.keraune.funtalismans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.potion.PotionTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEffect;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;

import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.items.TalismanItemBuilder;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.server.SPlayer;

/** J11: talisman totem pops (TalismanTotemListener, TotemPacketBridge). */
class TotemPopTest extends ServerTest {

    private ItemStack phoenix() {
        // Builds a fresh item stack from the currently loaded totem-phoenix definition.
        return TalismanItemBuilder.build(plugin.getTalismanManager().getTalisman("totem-phoenix"), plugin);
    }

    private List<PacketWrapper<?>> packets(SPlayer player, int from) {
        // Returns the packets delivered from index from onward. Tests record the count before
        // acting, so only later packets are inspected.
        List<PacketWrapper<?>> all = player.user().getDeliveredPackets();
        return all.subList(from, all.size());
    }

    private static boolean effectPacket(PacketWrapper<?> packet, Object potionType) {
        return packet instanceof WrapperPlayServerEntityEffect effect && effect.getPotionType().equals(potionType);
    }

    private String mainHandTalisman(PacketWrapper<?> packet) {
        // Classifies an equipment packet by its first entry only. It returns null for a
        // non-equipment packet or a slot other than the main hand, an empty string for an empty
        // hand, the talisman id for a talisman, and "?" for any other item.
        if (!(packet instanceof WrapperPlayServerEntityEquipment equipment)) return null;
        Equipment slot = equipment.getEquipment().get(0);
        if (slot.getSlot() != EquipmentSlot.MAIN_HAND) return null;
        if (slot.getItem().isEmpty()) return "";
        Talisman talisman = plugin.getTalismanManager().getFromItem(slot.getItem().getBukkitCopy());
        return talisman == null ? "?" : talisman.getId();
    }

    private static boolean totemStatus(PacketWrapper<?> packet) {
        // Entity status 35 is the status these tests treat as the totem animation.
        return packet instanceof WrapperPlayServerEntityStatus status && status.getStatus() == 35;
    }

    @Test
    void talismanTotemAppliesItsOwnEffectsInsteadOfTheVanillaOnesAndShowsItself() {
        boot();
        SPlayer steve = server.join("Steve");
        steve.getInventory().setItemInMainHand(phoenix());
        steve.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 100, 0));
        steve.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 0));
        server.tick(12);
        // The count is taken after the ticks, so packets caused by joining and equipping are left
        // out of the later checks.
        int sent = steve.user().getDeliveredPackets().size();

        steve.damage(100);
        // Health 1 shows that the pop saved the player.
        assertEquals(1, steve.getHealth());
        assertTrue(steve.getInventory().getItemInMainHand().isEmpty(), "totem used up");
        assertNull(steve.getPotionEffect(PotionEffectType.ABSORPTION), "vanilla effects suppressed");
        // Speed surviving shows that, unlike a vanilla pop, this pop does not clear existing
        // effects.
        assertNotNull(steve.getPotionEffect(PotionEffectType.SPEED), "pre-pop effects stay");
        server.tick(1);
        PotionEffect regeneration = steve.getPotionEffect(PotionEffectType.REGENERATION);
        assertEquals(1, regeneration.getAmplifier());
        // The configured effects arrive one tick later: regeneration is set to 10 s, about 200
        // ticks, at amplifier 1.
        assertTrue(regeneration.getDuration() > 190 && regeneration.getDuration() <= 200, "SET 10 s: " + regeneration);
        int fireResistance = steve.getPotionEffect(PotionEffectType.FIRE_RESISTANCE).getDuration();
        // Fire resistance started at 100 ticks and 12 ticks had passed, leaving 88. Adding 30 s
        // (600 ticks) gives about 688, less the extra tick, which falls inside the checked range.
        assertTrue(fireResistance > 660 && fireResistance <= 700, "ADD 30 s to the remaining time: " + fireResistance);

        List<PacketWrapper<?>> client = packets(steve, sent);
        // Finds the first totem-animation packet. Some equipment packet before it must show
        // totem-phoenix in the main hand.
        int status = client.indexOf(client.stream().filter(TotemPopTest::totemStatus).findFirst().orElseThrow());
        assertTrue(client.subList(0, status).stream().anyMatch(p -> "totem-phoenix".equals(mainHandTalisman(p))),
                "talisman shown in hand before the pop: " + client);
        // The last main-hand equipment packet must show an empty hand, because the totem was
        // consumed.
        assertEquals("", mainHandTalisman(client.stream().filter(p -> mainHandTalisman(p) != null)
                .reduce((a, b) -> b).orElseThrow()), "real (empty) hand shown again afterwards");
        // No absorption packet reached the client, which matches the suppressed vanilla
        // absorption.
        assertFalse(client.stream().anyMatch(p -> effectPacket(p, PotionTypes.ABSORPTION)), client.toString());
    }

    @Test
    void plainTotemIsLeftAloneEvenWithATalismanTotemInTheOtherHand() {
        boot();
        SPlayer steve = server.join("Steve");
        steve.getInventory().setItemInMainHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        steve.getInventory().setItemInOffHand(phoenix());
        steve.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 0));
        server.tick(12);
        int sent = steve.user().getDeliveredPackets().size();

        steve.damage(100);
        server.tick(3);
        assertEquals(1, steve.getHealth());
        // The plain totem in the main hand is the one consumed, and the phoenix in the off hand is
        // still there.
        assertTrue(steve.getInventory().getItemInMainHand().isEmpty());
        assertEquals(plugin.getTalismanManager().getTalisman("totem-phoenix"),
                plugin.getTalismanManager().getFromItem(steve.getInventory().getItemInOffHand()));
        // The vanilla pop clears existing effects and grants absorption at amplifier 1 and
        // regeneration lasting longer than 800 ticks.
        assertNull(steve.getPotionEffect(PotionEffectType.SPEED), "vanilla pop clears effects");
        assertEquals(1, steve.getPotionEffect(PotionEffectType.ABSORPTION).getAmplifier());
        assertTrue(steve.getPotionEffect(PotionEffectType.REGENERATION).getDuration() > 800, "vanilla regeneration");
        List<PacketWrapper<?>> client = packets(steve, sent);
        assertTrue(client.stream().anyMatch(p -> effectPacket(p, PotionTypes.ABSORPTION)), client.toString());
        assertTrue(client.stream().anyMatch(TotemPopTest::totemStatus));
        // No equipment packet showed a talisman in the hand during a plain pop.
        assertFalse(client.stream().anyMatch(p -> mainHandTalisman(p) != null && !mainHandTalisman(p).isEmpty()));
    }

    @Test
    void delayedPopKeepingVanillaEffectsAddsItsOwnAfterTheDelay() throws Exception {
        // totemPop sets a 20-tick delay and does not turn vanilla effects off.
        dataFile("talismans.conf", """
                talismans { slow { material = TOTEM_OF_UNDYING
                  totemPop { delayTicks = 20, effects = [{ type = speed, duration = 5, amplifier = 1 }] } } }
                """);
        boot();
        SPlayer steve = server.join("Steve");
        steve.getInventory().setItemInMainHand(
                TalismanItemBuilder.build(plugin.getTalismanManager().getTalisman("slow"), plugin));
        server.tick(12);
        int sent = steve.user().getDeliveredPackets().size();

        steve.damage(100);
        // At 19 ticks after the damage, vanilla absorption is present but the configured speed is
        // not. One more tick reaches the 20-tick delay.
        server.tick(19);
        assertNotNull(steve.getPotionEffect(PotionEffectType.ABSORPTION), "vanilla effects kept");
        assertNull(steve.getPotionEffect(PotionEffectType.SPEED), "not before the delay");
        server.tick(1);
        assertEquals(1, steve.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertTrue(packets(steve, sent).stream().anyMatch(p -> "slow".equals(mainHandTalisman(p))));
    }

    @Test
    void denyRuleBlocksThePopEffectsWithItsMessage() {
        boot();
        // The End world is created so that the phoenix's rule for the End can match. The player
        // still survives, but receives the rule's message and neither regeneration nor absorption.
        server.createWorld("world_the_end");
        SPlayer steve = server.join("Steve");
        steve.teleport(server.getWorld("world_the_end").getSpawnLocation());
        steve.getInventory().setItemInOffHand(phoenix());
        server.tick(12);

        steve.damage(100);
        server.tick(3);
        assertEquals(1, steve.getHealth());
        assertTrue(steve.messages().contains("\u00a7cThe Phoenix Totem has no power in the End."), steve.messages().toString());
        assertNull(steve.getPotionEffect(PotionEffectType.REGENERATION));
        assertNull(steve.getPotionEffect(PotionEffectType.ABSORPTION));
    }

    @Test
    void effectPacketsHeldWhileATalismanTotemIsInHandAreReplayedWhenNoPopFollows() {
        boot();
        SPlayer steve = server.join("Steve");
        steve.getInventory().setItemInMainHand(phoenix());
        server.tick(12);
        int sent = steve.user().getDeliveredPackets().size();

        // With a talisman totem in hand, the regeneration effect packet is not delivered at once.
        // Three ticks later, with no pop, it has been delivered.
        steve.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 0));
        assertFalse(packets(steve, sent).stream().anyMatch(p -> effectPacket(p, PotionTypes.REGENERATION)));
        server.tick(3);
        assertTrue(packets(steve, sent).stream().anyMatch(p -> effectPacket(p, PotionTypes.REGENERATION)));
    }
}

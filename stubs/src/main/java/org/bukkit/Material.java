// Stand-in for the Paper API: item and block types (a selection) with stack size, durability and default attributes.
package org.bukkit;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Locale;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;

/**
 * Lists a small selection of types; a name Bukkit knows but absent here fails valueOf and gives
 * null from matchMaterial.
 */
public enum Material implements Keyed {
    AIR(64, 0, true), STONE(64, 0, true), DIRT(64, 0, true), COBBLESTONE(64, 0, true), OAK_LOG(64, 0, true),
    OAK_PLANKS(64, 0, true), GLASS(64, 0, true), TORCH(64, 0, true), BEACON(64, 0, true), CHEST(64, 0, true),
    BARREL(64, 0, true), SHULKER_BOX(1, 0, true), CARVED_PUMPKIN(64, 0, true), HEAVY_CORE(64, 0, true),
    PLAYER_HEAD(64, 0, true), ZOMBIE_HEAD(64, 0, true), CREEPER_HEAD(64, 0, true), PIGLIN_HEAD(64, 0, true),
    DRAGON_HEAD(64, 0, true), SKELETON_SKULL(64, 0, true), WITHER_SKELETON_SKULL(64, 0, true),

    STICK, PAPER, FEATHER, STRING, BONE, ARROW, TIPPED_ARROW, RABBIT_FOOT, BLAZE_ROD, BLAZE_POWDER, BREEZE_ROD,
    GHAST_TEAR, SLIME_BALL, SHULKER_SHELL, PHANTOM_MEMBRANE, AMETHYST_SHARD, ECHO_SHARD, PRISMARINE_SHARD,
    EMERALD, DIAMOND, LAPIS_LAZULI, QUARTZ, REDSTONE, GLOWSTONE_DUST, GOLD_INGOT, IRON_INGOT, NETHERITE_INGOT,
    NETHER_STAR, HEART_OF_THE_SEA, NAUTILUS_SHELL, ENDER_EYE, APPLE, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE,
    GOLDEN_CARROT, CLOCK, COMPASS, RECOVERY_COMPASS, BOOK, FIREWORK_ROCKET, ITEM_FRAME,
    ENDER_PEARL(16), EGG(16), SNOWBALL(16), BUCKET(16), ARMOR_STAND(16), WRITTEN_BOOK(16),
    TOTEM_OF_UNDYING(1), MILK_BUCKET(1), WATER_BUCKET(1), POTION(1), SPLASH_POTION(1), LINGERING_POTION(1),
    WRITABLE_BOOK(1), ENCHANTED_BOOK(1), GOAT_HORN(1), BUNDLE(1), SPYGLASS(1),
    SHIELD(1, 336), ELYTRA(1, 432), TRIDENT(1, 250), BOW(1, 384), CROSSBOW(1, 465), MACE(1, 500),
    FISHING_ROD(1, 64), SHEARS(1, 238), FLINT_AND_STEEL(1, 64),
    WOODEN_SWORD(1, 59), STONE_SWORD(1, 131), GOLDEN_SWORD(1, 32), IRON_SWORD(1, 250), DIAMOND_SWORD(1, 1561),
    NETHERITE_SWORD(1, 2031),
    TURTLE_HELMET(1, 275),
    LEATHER_HELMET(1, 55), LEATHER_CHESTPLATE(1, 80), LEATHER_LEGGINGS(1, 75), LEATHER_BOOTS(1, 65),
    CHAINMAIL_HELMET(1, 165), CHAINMAIL_CHESTPLATE(1, 240), CHAINMAIL_LEGGINGS(1, 225), CHAINMAIL_BOOTS(1, 195),
    GOLDEN_HELMET(1, 77), GOLDEN_CHESTPLATE(1, 112), GOLDEN_LEGGINGS(1, 105), GOLDEN_BOOTS(1, 91),
    IRON_HELMET(1, 165), IRON_CHESTPLATE(1, 240), IRON_LEGGINGS(1, 225), IRON_BOOTS(1, 195),
    DIAMOND_HELMET(1, 363), DIAMOND_CHESTPLATE(1, 528), DIAMOND_LEGGINGS(1, 495), DIAMOND_BOOTS(1, 429),
    NETHERITE_HELMET(1, 407), NETHERITE_CHESTPLATE(1, 592), NETHERITE_LEGGINGS(1, 555), NETHERITE_BOOTS(1, 481);

    private static final List<String> ARMOR_PIECES = List.of("HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS");
    private static final List<EquipmentSlotGroup> ARMOR_GROUPS = List.of(
            EquipmentSlotGroup.HEAD, EquipmentSlotGroup.CHEST, EquipmentSlotGroup.LEGS, EquipmentSlotGroup.FEET);

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    private final int maxStackSize;
    private final int maxDurability;
    private final boolean block;

    Material() {
        this(64, 0, false);
    }

    Material(int maxStackSize) {
        this(maxStackSize, 0, false);
    }

    Material(int maxStackSize, int maxDurability) {
        this(maxStackSize, maxDurability, false);
    }

    Material(int maxStackSize, int maxDurability, boolean block) {
        this.maxStackSize = maxStackSize;
        this.maxDurability = maxDurability;
        this.block = block;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return (short) maxDurability;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public String translationKey() {
        return (block ? "block." : "item.") + key.getNamespace() + "." + key.getKey();
    }

    /** Case-insensitive name or key, with or without the "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        // Unlike Bukkit, which neither trims nor matches the prefix ignoring case but strips every
        // non-word character, "stone!" gives null here and STONE there, while " Stone " gives
        // STONE here only.
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /** The vanilla attribute modifiers the item type carries (weapons, armour, heads). */
    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers() {
        // Modifiers come from the enum name rather than item components, and only swords, armour
        // and heads get any, so TRIDENT and MACE come back empty, though vanilla gives both attack
        // damage and attack speed modifiers.
        ImmutableSetMultimap.Builder<Attribute, AttributeModifier> out = ImmutableSetMultimap.builder();
        String name = name();
        int underscore = name.lastIndexOf('_');
        String tier = underscore < 0 ? "" : name.substring(0, underscore);
        String piece = name.substring(underscore + 1);
        if (piece.equals("SWORD")) {
            double damage = switch (tier) {
                case "WOODEN", "GOLDEN" -> 3;
                case "STONE" -> 4;
                case "IRON" -> 5;
                case "DIAMOND" -> 6;
                default -> 7;
            };
            out.put(Attribute.ATTACK_DAMAGE, modifier("base_attack_damage", damage, EquipmentSlotGroup.MAINHAND));
            out.put(Attribute.ATTACK_SPEED, modifier("base_attack_speed", -2.4, EquipmentSlotGroup.MAINHAND));
        } else if (ARMOR_PIECES.contains(piece)) {
            int index = ARMOR_PIECES.indexOf(piece);
            int[] armor = switch (tier) {
                case "LEATHER" -> new int[] {1, 3, 2, 1};
                case "CHAINMAIL" -> new int[] {2, 5, 4, 1};
                case "GOLDEN" -> new int[] {2, 5, 3, 1};
                case "IRON", "TURTLE" -> new int[] {2, 6, 5, 2};
                default -> new int[] {3, 8, 6, 3};
            };
            double toughness = switch (tier) {
                case "DIAMOND" -> 2;
                case "NETHERITE" -> 3;
                default -> 0;
            };
            String id = "armor." + piece.toLowerCase(Locale.ROOT);
            EquipmentSlotGroup group = ARMOR_GROUPS.get(index);
            out.put(Attribute.ARMOR, modifier(id, armor[index], group));
            out.put(Attribute.ARMOR_TOUGHNESS, modifier(id, toughness, group));
            if (tier.equals("NETHERITE")) out.put(Attribute.KNOCKBACK_RESISTANCE, modifier(id, 0.1, group));
        } else if (piece.equals("HEAD") || piece.equals("SKULL") || this == CARVED_PUMPKIN) {
            out.put(Attribute.WAYPOINT_TRANSMIT_RANGE, new AttributeModifier(
                    NamespacedKey.minecraft("waypoint_transmit_range_hide"), -1,
                    AttributeModifier.Operation.MULTIPLY_SCALAR_1, EquipmentSlotGroup.HEAD));
        }
        return out.build();
    }

    private static AttributeModifier modifier(String id, double amount, EquipmentSlotGroup group) {
        return new AttributeModifier(NamespacedKey.minecraft(id), amount, AttributeModifier.Operation.ADD_NUMBER, group);
    }
}

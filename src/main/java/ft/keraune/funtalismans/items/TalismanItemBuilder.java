/*
 * Turns a Talisman definition into a Bukkit ItemStack by resolving its material, filling one
 * ItemMeta step by step and then setting Paper data components on the finished stack. build writes
 * the name, lore, durability, color, flags, enchantments, glow, attribute modifiers, type-specific
 * meta and persistent data in that order, all on the same meta object. Only then is the meta
 * stored with setItemMeta. String custom model data, the death-protection override and max stack
 * size are set afterwards on the stack itself. Most optional steps catch their own exceptions, so
 * a bad field is either logged or skipped and the rest of the item is still built.
 */
package ft.keraune.funtalismans.items;

import com.google.common.collect.Multimap;
import com.typesafe.config.Config;

import ft.keraune.funtalismans.FunTalismans;
import ft.keraune.funtalismans.api.Talisman;
import ft.keraune.funtalismans.api.TalismanAttribute;
import ft.keraune.funtalismans.api.TalismanEnchantment;
import ft.keraune.funtalismans.api.TalismanRarity;
import ft.keraune.funtalismans.api.TalismanTotemPop;
import ft.keraune.funtalismans.config.ConfigManager;
import ft.keraune.funtalismans.manager.RarityManager;
import ft.keraune.funtalismans.utils.TextUtil;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;
import io.papermc.paper.datacomponent.item.DeathProtection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.MusicInstrument;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemRarity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MusicInstrumentMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Builds Bukkit ItemStacks from {@link Talisman} definitions, including the talisman's
 * custom NBT entries stored in the item's persistent data container.
 */
public class TalismanItemBuilder {
  /**
   * Every warning goes through the plugin singleton's logger, so these helpers need
   * FunTalismans.getInstance() to return a live instance.
   */
  private static Logger getLogger() {
    return FunTalismans.getInstance().getLogger();
  }

  /**
   * Returns true only for the attribute keyed minecraft:waypoint_transmit_range. A null attribute,
   * or any Throwable while reading its key, counts as no match.
   */
  private static boolean isImplicitUtilityDefaultAttribute(Attribute attribute) {
    if (attribute == null) {
      return false;
    }
    try {
      NamespacedKey key = attribute.getKey();
      return "minecraft".equals(key.getNamespace())
          && "waypoint_transmit_range".equals(key.getKey());
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Constructs and returns a new ItemStack based on the provided Talisman
   * configuration.
   *
   * @param talisman The Talisman object containing all configuration data.
   * @param plugin   The plugin instance providing managers and keys.
   * @return A viable ItemStack, fully populated or safely handled.
   */
  public static ItemStack build(Talisman talisman, FunTalismans plugin) {
    // Validate and resolve the material.
    // Default to STICK if material is missing or unparseable.
    String matName = (talisman.getMaterial() == null) ? "STICK"
        : talisman.getMaterial().toUpperCase(Locale.ROOT);
    // The name is upper-cased before matching. For example "diamond_sword" becomes
    // "DIAMOND_SWORD". A name with no matching material falls back to STICK, as a missing name
    // does.
    Material mat = Material.matchMaterial(matName);
    if (mat == null) {
      mat = Material.STICK;
    }

    ItemStack item = new ItemStack(mat, 1);
    ItemMeta meta = item.getItemMeta();

    if (meta == null) {
      // Meta is guaranteed to be non-null for standard items, but handle edge cases.
      return item;
    }

    // Apply custom display name and rarity
    RarityManager rarityManager = plugin.getRarityManager();
    // The rarity may be null for an unknown id. In that case an unnamed talisman takes the final
    // else branch and is marked COMMON.
    TalismanRarity rarity = rarityManager.getRarity(talisman.getRarityId());

    // There are three naming cases. An explicit name always wins. Without one, a non-common rarity
    // colors the vanilla name. Otherwise no display name is set.
    if (talisman.getName() != null && !talisman.getName().isBlank()) {
      // Process color codes in the item name.
      String processedName = TextUtil.color(talisman.getName());
      // Deserialize raw text (including Minecraft formatting codes) into an Adventure
      // Component.
      Component customName = LegacyComponentSerializer.legacySection().deserialize(processedName)
          .decoration(TextDecoration.ITALIC, false);
      meta.displayName(customName);
    } else if (rarity != null && !"common".equalsIgnoreCase(rarity.getId())) {
      // If no custom name is provided, but rarity is not common, use vanilla item
      // name with rarity color
      Component translatedName = net.kyori.adventure.text.Component
          .translatable(mat.translationKey());
      // The translatable key lets each client show the vanilla item name in its own language,
      // recolored with the rarity color.
      Component coloredName = translatedName.color(rarity.getColor()).decoration(TextDecoration.ITALIC,
          false);
      meta.displayName(coloredName);
    } else {
      // For common rarity with no name, rely on the client to show vanilla name.
      meta.displayName(null);
      // Clearing the display name drops any custom name from the meta. Forcing COMMON keeps the
      // vanilla name in the default color.
      meta.setRarity(org.bukkit.inventory.ItemRarity.COMMON);
    }

    // Process and apply item lore.
    List<Component> loreComponents = new ArrayList<>();
    // A missing lore list is treated as empty, so meta.lore is still called, with an empty list.
    List<String> loreLines = (talisman.getLore() == null) ? List.of() : talisman.getLore();
    for (String loreLine : loreLines) {
      if (loreLine == null) {
        continue;
      }
      // Null lines are dropped entirely, but blank lines are kept as empty components so they act
      // as spacer lines between lore entries.
      if (loreLine.isBlank()) {
        loreComponents.add(Component.empty());
        continue;
      }
      String processedLore = TextUtil.color(loreLine);
      Component loreComponent = LegacyComponentSerializer.legacySection().deserialize(processedLore)
          .decoration(TextDecoration.ITALIC, false);
      loreComponents.add(loreComponent);
    }
    meta.lore(loreComponents);

    // Apply base meta properties.
    meta.setUnbreakable(talisman.isUnbreakable());
    meta.setGlider(talisman.isGlider());

    // Apply optional armor trim if present
    if (talisman.getArmorTrim() != null && meta instanceof ArmorMeta armorMeta) {
      // The trim is only applied when the material's meta supports armor, for example a leather
      // chestplate. For other materials the trim config is silently ignored.
      applyArmorTrim(armorMeta, talisman.getArmorTrim(), talisman.getId());
    }

    // Durability handling (set max and current damage) - done before visual overrides
    if (meta instanceof Damageable damageable) {
      // The maximum is picked in priority order. A positive talisman max comes first, then a max
      // already on the meta, then the material's vanilla durability. Zero or less means no
      // durability at all.
      int max = -1;
      if (talisman.getMaxDurability() > 0) {
        max = talisman.getMaxDurability();
        try {
          damageable.setMaxDamage(max);
        } catch (Exception ignored) {
        }
      }
      try {
        // This step only runs when the talisman gave no positive max, so a max that the meta
        // already carries is kept instead of being overwritten.
        if (max <= 0 && damageable.hasMaxDamage()) {
          max = damageable.getMaxDamage();
        }
      } catch (Exception ignored) {
      }
      // Fallback to vanilla item type max durability if none provided
      if (max <= 0) {
        // Vanilla durability is copied onto the meta only when it has no max yet. For example, a
        // diamond sword without a configured max takes the sword's own vanilla maximum.
        int vanilla = mat.getMaxDurability();
        if (vanilla > 0) {
          max = vanilla;
          try {
            if (!damageable.hasMaxDamage()) {
              damageable.setMaxDamage(max);
            }
          } catch (Exception ignored) {
          }
        }
      }
      if (max > 0) {
        int dmg = -1;
        // With a configured max, the talisman's durability is the remaining uses, so damage is the
        // difference. Max 100 with durability 30 gives damage 70. Without a configured max, an
        // explicit non-negative damage value is used as is.
        if (talisman.getMaxDurability() > 0) {
          dmg = max - talisman.getDurability();
        } else if (talisman.getDamage() >= 0) {
          dmg = talisman.getDamage();
        }
        if (dmg >= 0) {
          // Damage is forced into 0..max. Max 100 with a computed damage of 150 stores 100, and a
          // negative difference such as 100 - 120 stores 0.
          int clamped = Math.max(0, Math.min(dmg, max));
          try {
            if (!damageable.hasMaxDamage()) {
              damageable.setMaxDamage(max);
            }
            damageable.setDamage(clamped);
          } catch (Exception ignored) {
          }
        }
      }
    }

    // Apply the optional configured color
    if (talisman.getColor() != null) {
      try {
        // ColorApplier returns the meta to keep using, and it replaces the local reference. If it
        // throws, the previous meta and everything already written to it stays in use.
        meta = ColorApplier.apply(meta, talisman.getColor());
      } catch (Exception ignored) {
      }
    }

    // Apply item flags; invalid flag names are logged and skipped.
    for (String flagName : talisman.getFlags()) {
      try {
        // Flag names are case-insensitive, so "hide_enchants" resolves to HIDE_ENCHANTS. Unknown
        // names throw from valueOf and are only logged.
        meta.addItemFlags(ItemFlag.valueOf(flagName.toUpperCase(Locale.ROOT)));
      } catch (Exception exception) {
        getLogger().warning("Ignoring invalid item flag '" + flagName + "' for talisman '"
            + talisman.getId() + "'.");
      }
    }

    // Apply standard vanilla enchantments.
    for (TalismanEnchantment enchant : talisman.getEnchantments()) {
      if (enchant.getEnchantment() != null) {
        // The last argument ignores level restrictions, so levels above the enchantment's vanilla
        // maximum are kept. Entries whose enchantment did not resolve are skipped.
        meta.addEnchant(enchant.getEnchantment(), enchant.getLevel(), true);
      }
    }

    // Apply custom enchantment glow
    applyGlow(meta, talisman);

    // Apply default Minecraft attributes if enabled.
    if (!talisman.isIgnoreKeepDefaultAttributesFeature() && talisman.isKeepDefaultAttributes()) {
      // Default modifiers are copied only when the talisman keeps defaults and does not ignore
      // that feature. Without copying, adding any custom modifier would hide the material's base
      // stats such as attack damage.
      Multimap<Attribute, AttributeModifier> defaultModifiers = mat
          .getDefaultAttributeModifiers();
      for (var entry : defaultModifiers.asMap().entrySet()) {
        Attribute attrType = entry.getKey();
        // The implicit waypoint transmit range modifier is not copied.
        if (isImplicitUtilityDefaultAttribute(attrType)) {
          continue;
        }
        for (AttributeModifier mod : entry.getValue()) {
          // Avoid overriding modifiers that we are about to explicitly define
          boolean willBeCustomized = talisman.getAttributes().stream()
              .anyMatch(custom -> attrType.equals(custom.getType()) && custom.getSlotGroup() != null
                  && custom.getSlotGroup().test(mod.getSlotGroup().getExample()));

          // A default modifier is dropped when a custom attribute of the same type has a slot
          // group that accepts the default modifier's example slot. That way the custom value
          // replaces it rather than stacking with it.
          if (!willBeCustomized) {
            meta.addAttributeModifier(attrType, mod);
          }
        }
      }
    }

    // Apply custom attributes.
    for (TalismanAttribute attr : talisman.getAttributes()) {
      if (attr.getType() != null && attr.getSlotGroup() != null) {
        // Attributes with no type or no slot group are skipped entirely.
        double finalAmount = attr.getAmount();

        // If summing is enabled, add vanilla default value
        if (talisman.isSumDefaultAttributes()) {
          Multimap<Attribute, AttributeModifier> defaultModifiers = mat
              .getDefaultAttributeModifiers();
          // This sums every vanilla default for the same attribute whose slot fits the custom slot
          // group. A custom 5 on a material with a default of 6 gives a final amount of 11.
          double baseAmount = defaultModifiers.get(attr.getType()).stream()
              .filter(defaultMod -> attr.getSlotGroup().test(defaultMod.getSlotGroup().getExample()))
              .mapToDouble(AttributeModifier::getAmount)
              .sum();
          finalAmount += baseAmount;
        }

        // Create a stable namespaced key for this attribute modifier from the talisman id,
        // attribute key (colons replaced) and slot group; the path is then sanitized.
        String modifierPath = "attr_" + talisman.getId() + "_" +
            attr.getType().getKey().getKey().replace(":", "_") + "_" +
            attr.getSlotGroup().toString();

        // The path is sanitized, so upper case, spaces or other characters in the talisman id
        // still yield a valid key. The same talisman and attribute always produce the same key.
        NamespacedKey modifierKey = createSafeNamespacedKey(plugin, modifierPath);

        // Remove existing modifier with the same key before adding the new one.
        Collection<AttributeModifier> currentModifiers = meta.getAttributeModifiers(attr.getType());
        // Only the first modifier with the same key is removed. This keeps the key unique on the
        // meta before the new modifier is added.
        if (currentModifiers != null) {
          for (AttributeModifier existing : currentModifiers) {
            if (existing.getKey().equals(modifierKey)) {
              meta.removeAttributeModifier(attr.getType(), existing);
              break;
            }
          }
        }

        AttributeModifier modifier = new AttributeModifier(
            modifierKey,
            finalAmount,
            attr.getOperation(),
            attr.getSlotGroup());
        meta.addAttributeModifier(attr.getType(), modifier);
      }
    }

    // Skull, book, instrument and firework data are applied after attributes. Each part only takes
    // effect when the meta has the matching type.
    applySpecialMeta(meta, talisman);

    // The talisman id and definition hash are written after all visible properties, on the same
    // meta that setItemMeta stores below.
    applyPersistentData(meta, talisman, plugin);

    // Standard CustomModelData (Integer)
    Object customModelData = talisman.getCustomModelData();
    // Integer model data uses the meta's numeric setter, while a String value is handled below as
    // a data component. Any other type is ignored.
    if (customModelData instanceof Integer intValue) {
      try {
        meta.setCustomModelData(intValue);
      } catch (Throwable ignored) {
      }
    }

    // Everything written to meta up to here only reaches the stack at this call.
    item.setItemMeta(meta);

    // Data components are set after the ItemMeta has been applied
    if (customModelData instanceof String stringValue) {
      try {
        item.setData(
            io.papermc.paper.datacomponent.DataComponentTypes.CUSTOM_MODEL_DATA,
            io.papermc.paper.datacomponent.item.CustomModelData.customModelData()
                .addString(stringValue)
                .build());
      } catch (Throwable t) {
        getLogger().warning("Failed to apply String CMD for " + talisman.getId());
      }
    }

    TalismanTotemPop totemPop = talisman.getTotemPop();
    if (totemPop != null && totemPop.enabled() && !totemPop.vanillaEffects()) {
      try {
        // Replace the vanilla death-protection effects with an empty list.
        if (item.hasData(
            io.papermc.paper.datacomponent.DataComponentTypes.DEATH_PROTECTION)) {
          // The component is only replaced when the material already carries death protection. It
          // keeps the protection but with an empty effect list, so none of the vanilla
          // death-protection effects are applied.
          item.setData(
              io.papermc.paper.datacomponent.DataComponentTypes.DEATH_PROTECTION,
              io.papermc.paper.datacomponent.item.DeathProtection.deathProtection(
                  java.util.List.of()));
        }
      } catch (LinkageError | RuntimeException ex) {
        getLogger().warning("Could not override vanilla death-protection effects for talisman '" +
            talisman.getId() + "'; compatibility fallback will be used: " + ex.getMessage());
      }
    }

    // Max stack size component - allow stacking in inventory when explicitly enabled.
    if (talisman.isUseMaxStack() && talisman.getMaxStack() > 0) {
      try {
        // Clamp max stack between 1 and 99
        int stackSize = Math.max(1, Math.min(99, talisman.getMaxStack()));
        // A configured max stack of 150 is stored as 99. The whole block is skipped for values of
        // 0 or less, or when useMaxStack is off.
        item.setData(io.papermc.paper.datacomponent.DataComponentTypes.MAX_STACK_SIZE, stackSize);
      } catch (Throwable t) {
        getLogger().warning("Could not apply maxStack component to " + talisman.getId()
            + ". Ensure you are running Paper 1.20.5+");
      }
    }

    return item;
  }

  // Fallback for usages where FunTalismans instance is not readily available.
  public static ItemStack build(Talisman talisman) {
    // This uses the plugin singleton, so it behaves exactly like the two-argument build once the
    // plugin is loaded.
    return build(talisman, FunTalismans.getInstance());
  }

  /**
   * Material and pattern are looked up in the minecraft namespace after lower-casing. For example
   * "GOLD" and "Coast" become minecraft:gold and minecraft:coast.
   */
  private static void applyArmorTrim(ArmorMeta meta, Config config, String talismanId) {
    try {
      // An unknown id returns null and is logged below. A missing config path throws and is caught
      // by the outer handler, which logs the exception message.
      TrimMaterial mat = Registry.TRIM_MATERIAL
          .get(NamespacedKey.minecraft(config.getString("material").toLowerCase(Locale.ROOT)));
      TrimPattern pat = Registry.TRIM_PATTERN
          .get(NamespacedKey.minecraft(config.getString("pattern").toLowerCase(Locale.ROOT)));
      if (mat != null && pat != null) {
        meta.setTrim(new ArmorTrim(mat, pat));
      } else {
        getLogger()
            .warning("Ignoring invalid armor trim for talisman '" + talismanId + "'.");
      }
    } catch (Exception exception) {
      getLogger().warning("Ignoring invalid armor trim for talisman '" + talismanId + "': "
          + exception.getMessage());
    }
  }

  private static void applySpecialMeta(ItemMeta meta, Talisman talisman) {
    // The "texture" entry is read from the same NBT map that applyPersistentData later copies. It
    // is therefore also stored as an ordinary persistent-data entry.
    if (meta instanceof org.bukkit.inventory.meta.SkullMeta skullMeta
        && talisman.getNbt().containsKey("texture")) {
      try {
        SkullUtil.applyTexture(skullMeta, talisman.getNbt().get("texture").toString());
      } catch (Exception ignored) {
      }
    }

    if (talisman.getBookData() != null && meta instanceof org.bukkit.inventory.meta.BookMeta book) {
      // Title and author go through the same color processing as names and lore before being set
      // on the book.
      String title = TextUtil.color(talisman.getBookData().getString("title"));
      String author = TextUtil.color(talisman.getBookData().getString("author"));
      book.setTitle(title);
      book.setAuthor(author);
      List<String> pageStrings = talisman.getBookData().getStringList("pages");
      // Pages are first set as Adventure components. If that throws, the same pages are stored
      // again as colored legacy strings.
      try {
        List<Component> pages = new ArrayList<>();
        for (String page : pageStrings) {
          String processedPage = TextUtil.color(page);
          pages.add(LegacyComponentSerializer.legacySection().deserialize(processedPage));
        }
        book.pages(pages);
      } catch (Throwable t) {
        List<String> legacyPages = new ArrayList<>();
        for (String page : pageStrings) {
          legacyPages.add(TextUtil.color(page));
        }
        book.setPages(legacyPages);
      }
    }

    // The instrument id is lower-cased into the minecraft namespace. An id the registry does not
    // know leaves the instrument unchanged.
    if (talisman.getInstrumentData() != null && meta instanceof MusicInstrumentMeta instrumentMeta) {
      NamespacedKey key = NamespacedKey
          .minecraft(talisman.getInstrumentData().getString("instrument").toLowerCase(Locale.ROOT));
      MusicInstrument instrument = Registry.INSTRUMENT.get(key);
      if (instrument != null) {
        instrumentMeta.setInstrument(instrument);
      }
    }

    if (talisman.getFireworkData() != null && meta instanceof FireworkMeta fireMeta) {
      Config fireworkData = talisman.getFireworkData();
      // A missing "power" value means power 1.
      fireMeta.setPower(fireworkData.hasPath("power") ? fireworkData.getInt("power") : 1);
      if (fireworkData.hasPath("effects")) {
        for (Config effect : fireworkData.getConfigList("effects")) {
          // Each entry under "effects" becomes one FireworkEffect, built from type, trail, colors
          // and optional fade colors, and appended to the meta.
          org.bukkit.FireworkEffect.Builder builder = org.bukkit.FireworkEffect.builder();
          try {
            builder.with(org.bukkit.FireworkEffect.Type.valueOf(effect.getString("type").toUpperCase(Locale.ROOT)));
          } catch (IllegalArgumentException unknownType) {
            // An unknown type keeps the builder's default shape.
          }
          builder.trail(effect.hasPath("trail") && effect.getBoolean("trail"));
          List<org.bukkit.Color> colors = new ArrayList<>();
          // Each color name goes through parseColor, so an unreadable entry becomes white instead
          // of failing the effect.
          for (String colorName : effect.getStringList("colors")) {
            colors.add(parseColor(colorName));
          }
          builder.withColor(colors);
          if (effect.hasPath("fadeColors")) {
            List<org.bukkit.Color> fade = new ArrayList<>();
            for (String fadeColor : effect.getStringList("fadeColors")) {
              fade.add(parseColor(fadeColor));
            }
            builder.withFade(fade);
          }
          fireMeta.addEffect(builder.build());
        }
      }
    }
  }

  /**
   * Accepts either "#RRGGBB" or the name of a static Color field. Any failure, including a short
   * hex string or an unknown name, yields WHITE.
   */
  private static org.bukkit.Color parseColor(String value) {
    try {
      // The hex pairs are read in order. "#FF8800" gives fromRGB(255, 136, 0).
      if (value.startsWith("#")) {
        return org.bukkit.Color.fromRGB(
            Integer.valueOf(value.substring(1, 3), 16),
            Integer.valueOf(value.substring(3, 5), 16),
            Integer.valueOf(value.substring(5, 7), 16));
      }
      // The name is upper-cased and looked up by reflection on Color, so "red" resolves to
      // Color.RED.
      return (org.bukkit.Color) org.bukkit.Color.class
          .getField(value.toUpperCase(Locale.ROOT))
          .get(null);
    } catch (Exception ignored) {
      return org.bukkit.Color.WHITE;
    }
  }

  /**
   * The talisman id marker and definition hash are written first. Then the talisman's NBT entries
   * are copied, each with a matching persistent data type.
   */
  private static void applyPersistentData(ItemMeta meta, Talisman talisman, FunTalismans plugin) {
    PersistentDataContainer pdc = meta.getPersistentDataContainer();
    ConfigManager cfg = plugin.getConfigManager();
    // The id stored under talismansKey is what marks this stack as a talisman.
    pdc.set(cfg.talismansKey(), PersistentDataType.STRING, talisman.getId());

    NamespacedKey legacyReloadVersionKey = plugin.getTalismanManager().getReloadVersionKey();
    // Remove the legacy reload-version value.
    pdc.remove(legacyReloadVersionKey);

    // The stored hash is taken from the talisman manager for this id. It records which definition
    // the item was built from.
    pdc.set(plugin.getTalismanManager().getDefinitionHashKey(),
        PersistentDataType.STRING,
        plugin.getTalismanManager().getDefinitionHash(talisman.getId()));

    // Keys are compared after sanitization, so any NBT entry whose normalized path equals one of
    // these three keys is refused.
    Set<NamespacedKey> reservedKeys = Set.of(
        cfg.talismansKey(),
        legacyReloadVersionKey,
        plugin.getTalismanManager().getDefinitionHashKey());
    Set<NamespacedKey> customKeys = new HashSet<>();
    // Copy the talisman's NBT map into the item PDC.
    talisman.getNbt().forEach((key, value) -> {
      try {
        NamespacedKey nKey = createSafeNamespacedKey(plugin, key);
        // A custom NBT key must not overwrite the Talisman marker, reload-version key
        // or definition-hash key. Duplicate normalized paths are also ambiguous, so
        // only the first entry is persisted.
        if (reservedKeys.contains(nKey)) {
          getLogger().warning("Ignoring reserved persistent-data key '" + key
              + "' in talisman '" + talisman.getId() + "'.");
          return;
        }
        if (!customKeys.add(nKey)) {
          getLogger().warning("Ignoring duplicate persistent-data key '" + key
              + "' after normalization in talisman '" + talisman.getId() + "'.");
          return;
        }
        // Supported value types are String, Integer, Long, Double and Boolean. Booleans are stored
        // as a byte, 1 for true and 0 for false.
        if (value instanceof String stringValue) {
          pdc.set(nKey, PersistentDataType.STRING, stringValue);
        } else if (value instanceof Integer intValue) {
          pdc.set(nKey, PersistentDataType.INTEGER, intValue);
        } else if (value instanceof Long longValue) {
          pdc.set(nKey, PersistentDataType.LONG, longValue);
        } else if (value instanceof Double doubleValue) {
          pdc.set(nKey, PersistentDataType.DOUBLE, doubleValue);
        } else if (value instanceof Boolean booleanValue) {
          pdc.set(nKey, PersistentDataType.BYTE, (byte) (booleanValue ? 1 : 0));
        } else {
          getLogger().warning("Ignoring unsupported persistent-data value for key '"
              + key + "' in talisman '" + talisman.getId() + "'.");
        }
      } catch (Exception exception) {
        // A failing entry is logged and not stored; the remaining entries continue.
        getLogger().warning("Failed to store persistent-data key '" + key
            + "' in talisman '" + talisman.getId() + "': " + exception.getMessage());
      }
    });
  }

  /**
   * Every generated key uses the plugin's namespace with a sanitized path. This keeps attribute
   * modifier keys and NBT keys valid for NamespacedKey.
   */
  private static NamespacedKey createSafeNamespacedKey(FunTalismans plugin, String rawPath) {
    return new NamespacedKey(plugin, sanitizeNamespacedKeyPath(rawPath));
  }

  /**
   * Paper validates NamespacedKey paths strictly. Generic talisman PDC paths can
   * contain Unicode or spaces, so create a deterministic and valid path when
   * needed.
   */
  private static String sanitizeNamespacedKeyPath(String rawPath) {
    // Null or blank paths all map to "unnamed", so two such entries in one talisman end up as
    // duplicates.
    if (rawPath == null || rawPath.isBlank()) {
      return "unnamed";
    }

    String normalized = rawPath.toLowerCase(Locale.ROOT);
    StringBuilder safe = new StringBuilder(normalized.length());
    // The path is walked by code point, so a character outside the Basic Multilingual Plane is
    // encoded once rather than as two surrogate halves.
    for (int offset = 0; offset < normalized.length();) {
      int codePoint = normalized.codePointAt(offset);
      offset += Character.charCount(codePoint);
      if ((codePoint >= 'a' && codePoint <= 'z') ||
          (codePoint >= '0' && codePoint <= '9') ||
          codePoint == '_' ||
          codePoint == '-' ||
          codePoint == '.' ||
          codePoint == '/') {
        safe.appendCodePoint(codePoint);
      } else {
        // A disallowed character becomes "u" plus its lower-case hex code point plus "_". "Fire
        // Ring" lower-cases to "fire ring", and the space becomes u20_, giving "fireu20_ring".
        safe.append('u').append(Integer.toHexString(codePoint)).append('_');
      }
    }
    return safe.isEmpty() ? "unnamed" : safe.toString();
  }

  /**
   * Disabling glow takes priority over enabling it. Setting the override to false hides the glint
   * even on items with real enchantments.
   */
  private static void applyGlow(ItemMeta meta, Talisman talisman) {
    if (talisman.isDisableEnchantGlow()) {
      meta.setEnchantmentGlintOverride(false);
      return;
    }

    // When glow is requested, the glint override is used first. The enchantment fallback runs only
    // if that call throws.
    if (talisman.isGlow()) {
      try {
        meta.setEnchantmentGlintOverride(true);
      } catch (Throwable ignored) {
        applySpigotFallbackGlow(meta);
      }
    }
  }

  /**
   * This makes the item glow by adding a hidden Luck of the Sea level 1. Any failure leaves the
   * item without glow.
   */
  private static void applySpigotFallbackGlow(ItemMeta meta) {
    try {
      meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
      meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
    } catch (Throwable ignored) {
    }
  }
}

/*
 * Holds the settings of one talisman as a single immutable value. The constructor copies every
 * list and the map into unmodifiable collections and fills in defaults for a missing totem pop and
 * rules fingerprint; after that each getter just returns its field. Since nothing changes after
 * construction, one instance can be shared by all readers, and the returned collections need no
 * defensive copies. hasEffect looks up the stored potion effects.
 */
package ft.keraune.funtalismans.api;

import com.typesafe.config.Config;

import ft.keraune.funtalismans.rules.TalismanRules;

import java.util.List;
import java.util.Map;

import org.bukkit.potion.PotionEffectType;

public final class Talisman {
    private final String id;
    private final String name;
    private final String material;
    private final boolean glow;
    private final boolean unbreakable;
    private final List<String> lore;
    /**
     * Typed as Object, so any value, including null, is accepted and passed through unchanged;
     * readers must check its runtime type.
     */
    private final Object customModelData;
    private final List<TalismanAttribute> attributes;
    private final Map<String, Object> nbt;
    private final String color;
    private final int damage;
    private final List<String> flags;
    private final List<TalismanEffect> effects;
    private final List<TalismanEnchantment> enchantments;
    private final TalismanTotemPop totemPop;
    private final int maxStack;
    private final boolean useMaxStack;
    private final String rarityId;
    private final boolean disableEnchantGlow;
    private final boolean keepItemOnDeath;
    private final int maxDurability;
    private final int durability;
    private final boolean durabilityUsage;
    /**
     * The five Config sections are kept as the references passed in, not copied, and may be null
     * because the constructor does not check them.
     */
    private final Config armorTrim;
    private final Config dropSettings;
    private final Config fireworkData;
    private final Config instrumentData;
    private final Config bookData;
    private final boolean glider;
    private final boolean keepDefaultAttributes;
    private final boolean ignoreKeepDefaultAttributesFeature;
    private final boolean sumDefaultAttributes;
    private final String rulesFingerprint;
    private final TalismanRules rules;

    /**
     * Argument order differs from field order (customModelData and rarityId follow enchantments,
     * totemPop sits near the end), so positional calls must follow this signature. The six
     * collection arguments must be non-null and hold no null elements, or the copies below throw
     * NullPointerException.
     */
    public Talisman(String id, String name, String material, boolean glow, boolean unbreakable,
                    List<String> lore, List<TalismanAttribute> attributes,
                    Map<String, Object> nbt, String color, int damage,
                    List<String> flags, List<TalismanEffect> effects,
                    List<TalismanEnchantment> enchantments, Object customModelData, String rarityId,
                    boolean disableEnchantGlow, boolean keepItemOnDeath,
                    int maxDurability, int durability,
                    boolean durabilityUsage, Config armorTrim,
                    Config dropSettings, Config fireworkData, Config instrumentData,
                    Config bookData, boolean glider,
                    boolean keepDefaultAttributes, boolean ignoreKeepDefaultAttributesFeature,
                    boolean sumDefaultAttributes, TalismanTotemPop totemPop,
                    int maxStack, boolean useMaxStack,
                    String rulesFingerprint,
                    TalismanRules rules) {
        this.id = id;
        this.name = name;
        this.material = material;
        this.glow = glow;
        this.unbreakable = unbreakable;
        // List.copyOf gives an unmodifiable snapshot: later changes to the caller's list do not
        // show here, and trying to modify what getLore returns throws
        // UnsupportedOperationException.
        this.lore = List.copyOf(lore);
        this.attributes = List.copyOf(attributes);
        // Map.copyOf also rejects null keys and values, and the copy's iteration order is
        // unspecified, so code must not rely on the order the nbt entries were supplied in.
        this.nbt = Map.copyOf(nbt);
        this.color = color;
        this.damage = damage;
        this.flags = List.copyOf(flags);
        this.effects = List.copyOf(effects);
        this.enchantments = List.copyOf(enchantments);
        this.customModelData = customModelData;
        this.rarityId = rarityId;
        this.disableEnchantGlow = disableEnchantGlow;
        this.keepItemOnDeath = keepItemOnDeath;
        this.maxDurability = maxDurability;
        this.durability = durability;
        this.durabilityUsage = durabilityUsage;
        this.armorTrim = armorTrim;
        this.dropSettings = dropSettings;
        this.fireworkData = fireworkData;
        this.instrumentData = instrumentData;
        this.bookData = bookData;
        this.glider = glider;
        this.keepDefaultAttributes = keepDefaultAttributes;
        this.ignoreKeepDefaultAttributesFeature = ignoreKeepDefaultAttributesFeature;
        this.sumDefaultAttributes = sumDefaultAttributes;
        // A null totem pop becomes the disabled block (not enabled, delay 1, vanilla effects on,
        // no effects), for which hasEffects and hasBehavior both return false, so getTotemPop
        // never returns null.
        this.totemPop = totemPop == null ? TalismanTotemPop.disabled() : totemPop;
        this.maxStack = maxStack;
        this.useMaxStack = useMaxStack;
        // Null becomes the empty string, so getRulesFingerprint can be compared without a null
        // check; rules is stored as given and may be null.
        this.rulesFingerprint = rulesFingerprint == null ? "" : rulesFingerprint;
        this.rules = rules;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getMaterial() { return material; }
    public boolean isGlow() { return glow; }
    public boolean isUnbreakable() { return unbreakable; }
    public List<String> getLore() { return lore; }
    public List<TalismanAttribute> getAttributes() { return attributes; }
    public Map<String, Object> getNbt() { return nbt; }
    public String getColor() { return color; }
    public int getDamage() { return damage; }
    public List<String> getFlags() { return flags; }
    public List<TalismanEffect> getEffects() { return effects; }
    public List<TalismanEnchantment> getEnchantments() { return enchantments; }
    public Object getCustomModelData() { return customModelData; }
    public String getRarityId() { return rarityId; }
    public boolean isDisableEnchantGlow() { return disableEnchantGlow; }
    public boolean isKeepItemOnDeath() { return keepItemOnDeath; }
    public int getMaxDurability() { return maxDurability; }
    public int getDurability() { return durability; }
    public boolean isDurabilityUsage() { return durabilityUsage; }
    public Config getArmorTrim() { return armorTrim; }
    public Config getDropSettings() { return dropSettings; }
    public Config getFireworkData() { return fireworkData; }
    public Config getInstrumentData() { return instrumentData; }
    public Config getBookData() { return bookData; }
    public boolean isGlider() { return glider; }
    public boolean isKeepDefaultAttributes() { return keepDefaultAttributes; }
    public boolean isIgnoreKeepDefaultAttributesFeature() { return ignoreKeepDefaultAttributesFeature; }
    public boolean isSumDefaultAttributes() { return sumDefaultAttributes; }
    public TalismanTotemPop getTotemPop() { return totemPop; }
    public int getMaxStack() { return maxStack; }
    public boolean isUseMaxStack() { return useMaxStack; }
    public String getRulesFingerprint() { return rulesFingerprint; }
    public TalismanRules getRules() { return rules; }

    /**
     * Scans the effects in stored order and stops at the first whose type equals the argument; an
     * empty effect list gives false.
     */
    public boolean hasEffect(PotionEffectType type) {
        for (TalismanEffect effect : effects) {
            if (effect.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Shows only the id and rarity id: id "ring" with rarity "rare" prints Talisman{id='ring',
        // rarity='rare'}, and a null rarity id prints as null.
        return "Talisman{id='%s', rarity='%s'}".formatted(id, rarityId);
    }
}

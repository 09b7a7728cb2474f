// Stand-in for PacketEvents: the vanilla effect types and lookup by key.
package com.github.retrooper.packetevents.protocol.potion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike the PacketEvents registry, this stub looks types up only by key and gives them no numeric
 * protocol ids for each client version.
 */
public final class PotionTypes {
    private static final Map<String, PotionType> BY_NAME = new ConcurrentHashMap<>();

    public static final PotionType SPEED = define("speed");
    public static final PotionType SLOWNESS = define("slowness");
    public static final PotionType HASTE = define("haste");
    public static final PotionType MINING_FATIGUE = define("mining_fatigue");
    public static final PotionType STRENGTH = define("strength");
    public static final PotionType INSTANT_HEALTH = define("instant_health");
    public static final PotionType INSTANT_DAMAGE = define("instant_damage");
    public static final PotionType JUMP_BOOST = define("jump_boost");
    public static final PotionType NAUSEA = define("nausea");
    public static final PotionType REGENERATION = define("regeneration");
    public static final PotionType RESISTANCE = define("resistance");
    public static final PotionType FIRE_RESISTANCE = define("fire_resistance");
    public static final PotionType WATER_BREATHING = define("water_breathing");
    public static final PotionType INVISIBILITY = define("invisibility");
    public static final PotionType BLINDNESS = define("blindness");
    public static final PotionType NIGHT_VISION = define("night_vision");
    public static final PotionType HUNGER = define("hunger");
    public static final PotionType WEAKNESS = define("weakness");
    public static final PotionType POISON = define("poison");
    public static final PotionType WITHER = define("wither");
    public static final PotionType HEALTH_BOOST = define("health_boost");
    public static final PotionType ABSORPTION = define("absorption");
    public static final PotionType SATURATION = define("saturation");
    public static final PotionType GLOWING = define("glowing");
    public static final PotionType LEVITATION = define("levitation");
    public static final PotionType LUCK = define("luck");
    public static final PotionType UNLUCK = define("unluck");
    public static final PotionType SLOW_FALLING = define("slow_falling");
    public static final PotionType CONDUIT_POWER = define("conduit_power");
    public static final PotionType DOLPHINS_GRACE = define("dolphins_grace");
    public static final PotionType BAD_OMEN = define("bad_omen");
    public static final PotionType HERO_OF_THE_VILLAGE = define("hero_of_the_village");
    public static final PotionType DARKNESS = define("darkness");
    public static final PotionType TRIAL_OMEN = define("trial_omen");
    public static final PotionType RAID_OMEN = define("raid_omen");
    public static final PotionType WIND_CHARGED = define("wind_charged");
    public static final PotionType WEAVING = define("weaving");
    public static final PotionType OOZING = define("oozing");
    public static final PotionType INFESTED = define("infested");

    private PotionTypes() {
    }

    private static PotionType define(String name) {
        PotionType type = new PotionType("minecraft:" + name);
        BY_NAME.put(type.getName(), type);
        return type;
    }

    /** By key, with or without the minecraft: namespace, any case; null when unknown. */
    public static PotionType getByName(String name) {
        if (name == null) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        return BY_NAME.get(key.indexOf(':') < 0 ? "minecraft:" + key : key);
    }
}

// Stand-in for Minecraft's Potions: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

/**
 * The game also defines potions such as luck that are absent here.
 */
public class Potions {
    public static final Holder<Potion> WATER = register("water", false);
    public static final Holder<Potion> MUNDANE = register("mundane", false);
    public static final Holder<Potion> THICK = register("thick", false);
    public static final Holder<Potion> AWKWARD = register("awkward", false);
    public static final Holder<Potion> NIGHT_VISION = register("night_vision", true);
    public static final Holder<Potion> LONG_NIGHT_VISION = register("long_night_vision", true);
    public static final Holder<Potion> INVISIBILITY = register("invisibility", true);
    public static final Holder<Potion> LONG_INVISIBILITY = register("long_invisibility", true);
    public static final Holder<Potion> LEAPING = register("leaping", true);
    public static final Holder<Potion> LONG_LEAPING = register("long_leaping", true);
    public static final Holder<Potion> STRONG_LEAPING = register("strong_leaping", true);
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance", true);
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance", true);
    public static final Holder<Potion> SWIFTNESS = register("swiftness", true);
    public static final Holder<Potion> LONG_SWIFTNESS = register("long_swiftness", true);
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness", true);
    public static final Holder<Potion> SLOWNESS = register("slowness", true);
    public static final Holder<Potion> LONG_SLOWNESS = register("long_slowness", true);
    public static final Holder<Potion> STRONG_SLOWNESS = register("strong_slowness", true);
    public static final Holder<Potion> TURTLE_MASTER = register("turtle_master", true);
    public static final Holder<Potion> LONG_TURTLE_MASTER = register("long_turtle_master", true);
    public static final Holder<Potion> STRONG_TURTLE_MASTER = register("strong_turtle_master", true);
    public static final Holder<Potion> WATER_BREATHING = register("water_breathing", true);
    public static final Holder<Potion> LONG_WATER_BREATHING = register("long_water_breathing", true);
    public static final Holder<Potion> HEALING = register("healing", true);
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing", true);
    public static final Holder<Potion> HARMING = register("harming", true);
    public static final Holder<Potion> STRONG_HARMING = register("strong_harming", true);
    public static final Holder<Potion> POISON = register("poison", true);
    public static final Holder<Potion> LONG_POISON = register("long_poison", true);
    public static final Holder<Potion> STRONG_POISON = register("strong_poison", true);
    public static final Holder<Potion> REGENERATION = register("regeneration", true);
    public static final Holder<Potion> LONG_REGENERATION = register("long_regeneration", true);
    public static final Holder<Potion> STRONG_REGENERATION = register("strong_regeneration", true);
    public static final Holder<Potion> STRENGTH = register("strength", true);
    public static final Holder<Potion> LONG_STRENGTH = register("long_strength", true);
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength", true);
    public static final Holder<Potion> WEAKNESS = register("weakness", true);
    public static final Holder<Potion> LONG_WEAKNESS = register("long_weakness", true);
    public static final Holder<Potion> SLOW_FALLING = register("slow_falling", true);
    public static final Holder<Potion> LONG_SLOW_FALLING = register("long_slow_falling", true);
    public static final Holder<Potion> WIND_CHARGED = register("wind_charged", true);
    public static final Holder<Potion> WEAVING = register("weaving", true);
    public static final Holder<Potion> OOZING = register("oozing", true);
    public static final Holder<Potion> INFESTED = register("infested", true);

    /**
     * Each potion is a direct holder with no registry entry, and its effects are reduced to a
     * given flag. The game registers every potion in the potion registry and derives hasEffects
     * from its effect list.
     */
    private static Holder<Potion> register(String name, boolean hasEffects) { return Holder.direct(new Potion(name, hasEffects)); }
}

// Stand-in for Minecraft's MobEffects: only what this mod calls; the game itself is not served here.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", true, 0x33EBFF);
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", false, 0x8BAFE0);
    public static final Holder<MobEffect> DIG_SPEED = register("haste", true, 0xD9C043);
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", false, 0x4A4217);
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", true, 0xFFC700);
    public static final Holder<MobEffect> JUMP = register("jump_boost", true, 0xFDFF84);
    public static final Holder<MobEffect> CONFUSION = register("nausea", false, 0x551D4A);
    public static final Holder<MobEffect> REGENERATION = register("regeneration", true, 0xCD5CAB);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", true, 0x9146F0);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", true, 0xF6F6F6);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", false, 0x1F1F23);
    public static final Holder<MobEffect> HUNGER = register("hunger", false, 0x587653);
    public static final Holder<MobEffect> WEAKNESS = register("weakness", false, 0x484D48);
    public static final Holder<MobEffect> WITHER = register("wither", false, 0x736156);
    public static final Holder<MobEffect> GLOWING = register("glowing", false, 0x94A061);

    /**
     * Wraps each effect in an unregistered direct holder, while Minecraft registers each effect in
     * the mob effect registry and hands out its registry holder.
     */
    private static Holder<MobEffect> register(String name, boolean beneficial, int color) {
        return Holder.direct(new MobEffect("effect.minecraft." + name, beneficial, color));
    }
}

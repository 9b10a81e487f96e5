/*
 * Holds client-side animation state for held guns in static fields. triggerRecoil and
 * triggerReload set recoil, reload and gun-type values, and move the renderer's state machine to
 * FIRE or RELOAD. tick advances every value by one client tick, and the getters blend each value
 * between its previous and current tick using the partial tick. Each blended value keeps a prev
 * copy that is written at the start of tick, so tick must run once per client tick for the
 * blending to be smooth. All gun stacks share this state, except for the stack identity kept for a
 * reload.
 */
package com.fenravan.iv.client.renderer.weapon;

import com.fenravan.iv.client.renderer.weapon.bone.GunAnimState;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimStateMachine;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Tracks recoil, reload, sway and aim values for gun rendering.
 * Values are updated once per tick and interpolated with the partial tick when read.
 */
@OnlyIn(Dist.CLIENT)
public class GunAnimationTracker {

    // ─── RECOIL STATE ────────────────────────────────
    private static float recoilProgress = 0.0f;     // 1 = full snap, 0 = rest
    /**
     * Previous-tick copies like this one are the start point of the partial-tick lerp in the
     * getters, and tick writes them before the current value changes.
     */
    private static float prevRecoilProgress = 0.0f;
    private static float horizontalRecoil = 0.0f;
    private static float prevHorizontalRecoil = 0.0f;
    /**
     * triggerRecoil resets these rates on each shot: recoilDecayRate is subtracted linearly each
     * tick, while horizontalDecayRate is a fraction of the value lost each tick.
     */
    private static float recoilDecayRate = 0.15f;
    private static float horizontalDecayRate = 0.12f;

    // ─── RELOAD STATE ────────────────────────────────
    private static float reloadProgress = 0.0f;
    private static float prevReloadProgress = 0.0f;
    private static boolean isReloading = false;
    /**
     * The total is kept alongside the countdown so that progress can be computed as a fraction.
     */
    private static int reloadTotalTicks = 0;
    private static int reloadTicksRemaining = 0;
    private static ItemStack reloadStack = ItemStack.EMPTY;
    /**
     * Counts up on every tick, is never reset, and drives the sway sine and cosine.
     */
    private static int swayTick = 0;
    /**
     * The last gun type set by a trigger or by setCurrentGunType; null selects the default sway
     * amplitudes.
     */
    private static GunType currentGunType = null;

    // ─── SCOPE / AIM STATE ───────────────────────────
    private static float aimProgress = 0.0f;
    private static float prevAimProgress = 0.0f;
    /**
     * Multiplied by 0.05 in tick, so each tick closes 0.3 of the remaining gap.
     */
    private static final float AIM_SPEED = 6.0f;

    // ─── PUBLIC API ──────────────────────────────────

    public static void triggerRecoil(ItemStack stack) {
        // Recoil always restarts at full kick, even if the previous shot has not settled.
        recoilProgress = 1.0f;

        GunType type = null;
        if (stack.getItem() instanceof GunItem gun) {
            type = gun.getGunType();
        }
        // Stored even when null, so firing a non-gun stack returns sway to the default amplitudes.
        currentGunType = type;

        if (type != null) {
            switch (type) {
                case RIFLE -> {
                    recoilDecayRate = 0.11f;
                    // nextFloat lies in [0, 1), so the offset is centred on zero: the rifle's
                    // range is [-0.075, 0.075), and the pistol's 0.3 factor gives [-0.15, 0.15).
                    horizontalRecoil = (Minecraft.getInstance().player.getRandom().nextFloat() - 0.5f) * 0.15f;
                    horizontalDecayRate = 0.12f;
                }
                case PISTOL -> {
                    // Snappy kick — fast snap up, gone quick
                    recoilDecayRate = 0.18f;
                    horizontalRecoil = (Minecraft.getInstance().player.getRandom().nextFloat() - 0.5f) * 0.3f;
                    horizontalDecayRate = 0.15f;
                }
                case STAR_THROWER -> {
                    // Violent launcher kick — slow, heavy recovery
                    recoilDecayRate = 0.07f;
                    horizontalRecoil = (Minecraft.getInstance().player.getRandom().nextFloat() - 0.5f) * 0.8f;
                    horizontalDecayRate = 0.06f;
                }
                case SHOTGUN -> {
                    // Heavy push back — big rise then slow settle
                    recoilDecayRate = 0.10f;
                    horizontalRecoil = (Minecraft.getInstance().player.getRandom().nextFloat() - 0.5f) * 0.5f;
                    horizontalDecayRate = 0.08f;
                }
                case BLAZE_CROSSBOW -> {
                    // Springy bolt chambering bounce
                    recoilDecayRate = 0.13f;
                    horizontalRecoil = (Minecraft.getInstance().player.getRandom().nextFloat() - 0.5f) * 0.6f;
                    horizontalDecayRate = 0.10f;
                }
            }
        } else {
            // Non-gun stacks get only a vertical kick, with the default decay.
            recoilDecayRate = 0.15f;
            horizontalRecoil = 0.0f;
            horizontalDecayRate = 0.12f;
        }

        // Notify BEWLR state machine
        GunAnimStateMachine sm = GunItemBEWLR.getInstance().getStateMachine(stack);
        // The state machine is notified only when the renderer returns one for this stack.
        if (sm != null) {
            sm.transitionTo(GunAnimState.FIRE);
        }
    }

    public static void triggerReload(ItemStack stack) {
        if (stack.getItem() instanceof GunItem gun) {
            // Only GunItem stacks start a reload; any other stack leaves the reload state
            // untouched.
            isReloading = true;
            reloadTotalTicks = gun.getGunType().reloadTicks;
            reloadTicksRemaining = reloadTotalTicks;
            // Triggering again mid-reload restarts the countdown from the full duration.
            reloadProgress = 0.0f;
            reloadStack = stack;
            currentGunType = gun.getGunType();

            // Notify BEWLR state machine
            GunAnimStateMachine sm = GunItemBEWLR.getInstance().getStateMachine(stack);
            if (sm != null) {
                sm.transitionTo(GunAnimState.RELOAD);
            }
        }
    }

    /**
     * Advances all animation state by one client tick.
     */
    public static void tick() {
        // Recoil decay
        prevRecoilProgress = recoilProgress;
        // Clamped so the value never goes negative and the lerp in getRecoilProgress stays between
        // 0 and 1.
        if (recoilProgress > 0) {
            recoilProgress -= recoilDecayRate;
            if (recoilProgress < 0) recoilProgress = 0.0f;
        }

        // Horizontal recoil settle
        prevHorizontalRecoil = horizontalRecoil;
        if (Math.abs(horizontalRecoil) > 0.001f) {
            // Geometric decay: a pistol offset of 0.15 becomes 0.1275, then about 0.108, and is
            // snapped to zero once it falls below 0.001 so the multiplying stops.
            horizontalRecoil *= (1.0f - horizontalDecayRate);
            if (Math.abs(horizontalRecoil) < 0.001f) horizontalRecoil = 0.0f;
        }

        // Reload progress
        prevReloadProgress = reloadProgress;
        // The division below runs only after a positive countdown, so reloadTotalTicks is at least
        // 1 at that point.
        if (isReloading && reloadTicksRemaining > 0) {
            reloadTicksRemaining--;
            // With 40 total ticks, the first tick gives 1 - 39/40 = 0.025, and progress then
            // climbs toward 1.
            reloadProgress = 1.0f - (float) reloadTicksRemaining / (float) reloadTotalTicks;

            if (reloadTicksRemaining <= 0) {
                isReloading = false;
                // On the final tick progress is reset to 0 instead of being left at 1, so during
                // that tick getReloadProgress falls from the previous value toward 0.
                reloadProgress = 0.0f;
                reloadStack = ItemStack.EMPTY;
            }
        }

        // Aim / scope lerp
        prevAimProgress = aimProgress;
        Minecraft mc = Minecraft.getInstance();
        boolean wantsAim = false;
        // The aim target is read from the main hand each tick, independent of the stacks passed to
        // the triggers.
        if (mc.player != null) {
            ItemStack mainHand = mc.player.getMainHandItem();
            if (mainHand.getItem() instanceof GunItem && GunDataHelper.isAiming(mainHand)) {
                wantsAim = true;
            }
        }
        float targetAim = wantsAim ? 1.0f : 0.0f;
        // An exponential approach: starting from 0 while aiming, the values run 0.3, 0.51, 0.657
        // and so on. The remaining gap 0.7^15 drops below 0.005 on the 15th tick, and the snap
        // below then sets the value to 1.
        aimProgress += (targetAim - aimProgress) * AIM_SPEED * 0.05f;
        aimProgress = Mth.clamp(aimProgress, 0.0f, 1.0f);
        // The snaps cut off the tail of the curve, which would otherwise never reach exactly 0 or
        // 1.
        if (aimProgress < 0.005f) aimProgress = 0.0f;
        if (aimProgress > 0.995f) aimProgress = 1.0f;

        swayTick++;
    }

    /**
     * Get recoil progress (1=full kick, 0=rested). Independent of item — single source.
     */
    public static float getRecoilProgress(ItemStack stack) {
        // The stack argument is unused, so every caller reads the same shared recoil value.
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        return Mth.lerp(pt, prevRecoilProgress, recoilProgress);
    }

    /**
     * Get horizontal recoil value (random jitter that decays each tick).
     */
    public static float getHorizontalRecoil(ItemStack stack) {
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        return Mth.lerp(pt, prevHorizontalRecoil, horizontalRecoil);
    }

    /**
     * Get X-axis weapon sway (constant idle motion).
     * Different per gun type. Lower when aiming.
     */
    public static float getSwayX() {
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Adding the partial tick makes sway continuous between ticks instead of stepping once per
        // tick.
        float t = (swayTick + pt);
        float amplitude = 0.003f; // default
        if (currentGunType != null) {
            // This switch expression has no default, so it has to cover every GunType constant.
            amplitude = switch (currentGunType) {
                case PISTOL -> 0.0020f;
                case RIFLE -> 0.0025f;
                case SHOTGUN -> 0.0040f;
                case STAR_THROWER -> 0.0050f;
                case BLAZE_CROSSBOW -> 0.0030f;
            };
        }
        amplitude *= getAimSwayMultiplier();
        // The period is about 126 ticks (2π / 0.05). The Y axis uses a cosine at 0.07, about 90
        // ticks, so the two axes drift in and out of phase.
        return Mth.sin(t * 0.05f) * amplitude;
    }

    /**
     * Get Y-axis weapon sway (constant idle motion).
     * Different per gun type. Lower when aiming.
     */
    public static float getSwayY() {
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float t = (swayTick + pt);
        float amplitude = 0.002f; // default
        if (currentGunType != null) {
            amplitude = switch (currentGunType) {
                case PISTOL -> 0.0015f;
                case RIFLE -> 0.0018f;
                case SHOTGUN -> 0.0030f;
                case STAR_THROWER -> 0.0040f;
                case BLAZE_CROSSBOW -> 0.0020f;
            };
        }
        amplitude *= getAimSwayMultiplier();
        return Mth.cos(t * 0.07f) * amplitude;
    }

    /**
     * Reads the main hand, not the last triggered type. It returns 1 unless a gun is being aimed,
     * 0.15 with a scope and 0.35 without one; for example, a scoped pistol's X amplitude becomes
     * 0.002 × 0.15 = 0.0003.
     */
    private static float getAimSwayMultiplier() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 1.0f;
        ItemStack mainHand = mc.player.getMainHandItem();
        if (!(mainHand.getItem() instanceof GunItem)) return 1.0f;
        if (!GunDataHelper.isAiming(mainHand)) return 1.0f;
        // Scoped guns hold incredibly still, iron sights reduce sway by ~65%
        if (GunDataHelper.hasScope(mainHand)) return 0.15f;
        return 0.35f;
    }

    /**
     * Get reload progress (0=start of reload, 1=complete).
     */
    public static float getReloadProgress(ItemStack stack) {
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Returns 0 when no reload is running, because tick resets progress when the countdown
        // ends.
        return Mth.lerp(pt, prevReloadProgress, reloadProgress);
    }

    public static boolean isReloading() {
        return isReloading;
    }

    public static boolean isReloading(ItemStack stack) {
        // Uses reference equality, so a copy of the reloading stack, or any other stack, reports
        // false.
        return isReloading && !stack.isEmpty() && stack == reloadStack;
    }

    public static GunType getCurrentGunType() {
        return currentGunType;
    }

    /**
     * Changes the sway profile without firing or reloading.
     */
    public static void setCurrentGunType(GunType type) {
        currentGunType = type;
    }

    /**
     * Get the current ADS (aim down sights) progress.
     * 0.0 = hipfire, 1.0 = fully aimed.
     * Interpolated between ticks for smooth rendering.
     */
    public static float getAimProgress() {
        float pt = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        return Mth.lerp(pt, prevAimProgress, aimProgress);
    }
}

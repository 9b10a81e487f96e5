/*
 * Computes rotations for a villager model's right arm, left arm, body and head while it holds a
 * work tool, and places the held item. sample returns a fixed carry pose when idle, or a looping
 * animation driven by tick time. Each animation is built from cycle (looping progress), smoothstep
 * easing and the strikeCurve or pulse windows. samplePrecise takes its shovel and axe timing from
 * PreciseToolStrokeTiming instead. apply writes a Pose onto ModelParts, and applyItemTransform
 * adjusts a PoseStack before the stack from getSyntheticItemForKind is drawn.
 */
package com.fenravan.iv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class VillagerToolPose {
    /**
     * Angles are assigned straight to ModelPart xRot, yRot and zRot, so they use the same units as
     * those fields.
     */
    public record Rotation(float x, float y, float z) {
        /**
         * One shared instance is enough because records are immutable; it is private but still
         * reachable from the enclosing class.
         */
        private static final Rotation ZERO = new Rotation(0.0F, 0.0F, 0.0F);
    }

    public record Pose(Rotation rightArm, Rotation leftArm, Rotation body, Rotation head) {
    }

    private VillagerToolPose() {
    }

    /**
     * Builds a new stack on each call. HAMMER and SAW are drawn as a stone button and an iron
     * trapdoor, and any other kind, including HAND and NONE, yields ItemStack.EMPTY. A null kind
     * makes the switch throw NullPointerException.
     */
    public static ItemStack getSyntheticItemForKind(WorkToolAnimator.ToolKind toolKind) {
        return switch (toolKind) {
            case PICKAXE -> new ItemStack(Items.IRON_PICKAXE);
            case SHOVEL -> new ItemStack(Items.IRON_SHOVEL);
            case AXE -> new ItemStack(Items.IRON_AXE);
            case HOE -> new ItemStack(Items.IRON_HOE);
            case SHEARS -> new ItemStack(Items.SHEARS);
            case SWORD -> new ItemStack(Items.IRON_SWORD);
            case HAMMER -> new ItemStack(Items.STONE_BUTTON);
            case SAW -> new ItemStack(Items.IRON_TRAPDOOR);
            case BRUSH -> new ItemStack(Items.BRUSH);
            case BUCKET -> new ItemStack(Items.BUCKET);
            default -> ItemStack.EMPTY;
        };
    }

    /**
     * Returns false for null and for every kind not listed, such as SHEARS, SWORD, BRUSH or
     * BUCKET.
     */
    public static boolean usesTwoHands(WorkToolAnimator.ToolKind toolKind) {
        return toolKind == WorkToolAnimator.ToolKind.PICKAXE
                || toolKind == WorkToolAnimator.ToolKind.AXE
                || toolKind == WorkToolAnimator.ToolKind.SHOVEL
                || toolKind == WorkToolAnimator.ToolKind.HOE
                || toolKind == WorkToolAnimator.ToolKind.SAW;
    }

    /**
     * The null and NONE check must come before the switch, because a switch on null throws
     * NullPointerException. When working is false the tick time is ignored and the pose does not
     * move.
     */
    public static Pose sample(WorkToolAnimator.ToolKind toolKind, boolean working, float ageInTicks) {
        if (toolKind == null || toolKind == WorkToolAnimator.ToolKind.NONE) {
            return new Pose(Rotation.ZERO, Rotation.ZERO, Rotation.ZERO, Rotation.ZERO);
        }
        if (!working) {
            return staticCarry(toolKind);
        }

        return switch (toolKind) {
            case PICKAXE -> pickaxe(ageInTicks);
            case SHOVEL -> shovel(ageInTicks);
            case AXE -> axe(ageInTicks);
            case HOE -> hoe(ageInTicks);
            case SHEARS -> shears(ageInTicks);
            case SWORD -> sword(ageInTicks);
            case HAMMER -> hammer(ageInTicks);
            case SAW -> saw(ageInTicks);
            case BRUSH -> brush(ageInTicks);
            case BUCKET -> bucket(ageInTicks);
            case HAND -> handWork(ageInTicks);
            default -> staticCarry(toolKind);
        };
    }

    /**
     * Unlike sample, this has no null guard, so toolKind must be non-null. Kinds other than SHOVEL
     * and AXE fall through to the normal working animation, with localTicks used as the age.
     */
    public static Pose samplePrecise(WorkToolAnimator.ToolKind toolKind, float localTicks) {
        return switch (toolKind) {
            case SHOVEL -> preciseShovel(localTicks);
            case AXE -> preciseAxe(localTicks);
            default -> sample(toolKind, true, localTicks);
        };
    }

    /**
     * pose must be non-null. Null arms are ignored by the private overload. Arms and body are
     * overwritten, while the head is offset.
     */
    public static void apply(Pose pose, ModelPart rightArm, ModelPart leftArm, ModelPart body, ModelPart head) {
        apply(pose.rightArm(), rightArm);
        apply(pose.leftArm(), leftArm);
        if (body != null) {
            apply(pose.body(), body);
        }
        // The head pose is added on top of the existing look rotation.
        if (head != null) {
            // Because these are additions, calling apply twice on a head that was not reset in
            // between doubles the offset.
            head.xRot += pose.head().x();
            head.yRot += pose.head().y();
            head.zRot += pose.head().z();
        }
    }

    /**
     * PoseStack operations multiply onto the current matrix, so each step acts in the frame left
     * by the previous one. Reordering the translate, rotations and scale moves the item. For
     * PICKAXE in the left hand, side is -1, so the item shifts -0.015 on x and rolls -43 degrees.
     * BUCKET, HAND and NONE use no side term, so both hands get the same transform.
     */
    public static void applyItemTransform(PoseStack poseStack, WorkToolAnimator.ToolKind toolKind, boolean leftHand) {
        // Sideways offsets and roll are mirrored for the left hand.
        float side = leftHand ? -1.0F : 1.0F;
        // This base lift is applied for every kind, before the per-tool offsets.
        poseStack.translate(0.0D, 0.625D, 0.0D);
        switch (toolKind) {
            case PICKAXE -> {
                poseStack.translate(side * 0.015D, -0.015D, -0.020D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-92.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(43.0F * side));
                poseStack.scale(0.62F, 0.62F, 0.62F);
            }
            case SHOVEL -> {
                poseStack.translate(side * 0.020D, -0.005D, -0.010D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-95.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(34.0F * side));
                poseStack.scale(0.61F, 0.61F, 0.61F);
            }
            case AXE -> {
                poseStack.translate(side * 0.025D, -0.010D, -0.025D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-88.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(178.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(50.0F * side));
                poseStack.scale(0.64F, 0.64F, 0.64F);
            }
            case HOE -> {
                poseStack.translate(side * 0.018D, 0.000D, -0.020D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-91.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(39.0F * side));
                poseStack.scale(0.60F, 0.60F, 0.60F);
            }
            case SHEARS -> {
                poseStack.translate(side * -0.035D, -0.020D, -0.115D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-72.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(8.0F * side));
                poseStack.scale(0.53F, 0.53F, 0.53F);
            }
            case SWORD -> {
                poseStack.translate(side * 0.020D, -0.020D, -0.030D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-96.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(38.0F * side));
                poseStack.scale(0.62F, 0.62F, 0.62F);
            }
            case HAMMER -> {
                poseStack.translate(side * 0.020D, -0.015D, -0.025D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-94.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(44.0F * side));
                poseStack.scale(0.60F, 0.60F, 0.60F);
            }
            case SAW -> {
                poseStack.translate(side * 0.010D, -0.040D, -0.105D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-73.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(88.0F * side));
                poseStack.scale(0.55F, 0.55F, 0.55F);
            }
            case BRUSH -> {
                poseStack.translate(side * -0.035D, -0.015D, -0.130D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-78.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.mulPose(Axis.ZP.rotationDegrees(12.0F * side));
                poseStack.scale(0.48F, 0.48F, 0.48F);
            }
            case BUCKET -> {
                poseStack.translate(0.0D, 0.020D, -0.020D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.scale(0.42F, 0.42F, 0.42F);
            }
            case HAND, NONE -> {
                poseStack.translate(0.0D, 0.0D, -0.080D);
                poseStack.mulPose(Axis.XP.rotationDegrees(-90.0F));
                poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                poseStack.scale(0.56F, 0.56F, 0.56F);
            }
        }
    }

    /**
     * Assigns all three angles, replacing whatever rotation the part had. A null part is skipped.
     */
    private static void apply(Rotation rotation, ModelPart part) {
        if (part == null) {
            return;
        }
        part.xRot = rotation.x();
        part.yRot = rotation.y();
        part.zRot = rotation.z();
    }

    /**
     * Arguments follow pose(): right arm xyz, left arm xyz, body xy, head xy. For example, SWORD
     * holds the right arm at x -1.15 and turns the body by -0.06 on y. Kinds not listed, such as
     * NONE, get all zeros.
     */
    private static Pose staticCarry(WorkToolAnimator.ToolKind toolKind) {
        return switch (toolKind) {
            case AXE -> pose(-0.88F, -0.18F, -0.18F, -0.68F, 0.12F, 0.16F, 0.04F, 0.0F, 0.0F, 0.0F);
            case PICKAXE, SHOVEL, HOE, HAMMER -> pose(-0.82F, 0.18F, -0.08F, -0.62F, -0.14F, 0.14F, 0.05F, 0.0F, 0.0F, 0.0F);
            case SHEARS, BRUSH -> pose(-0.98F, 0.24F, -0.10F, -0.35F, -0.10F, 0.04F, 0.06F, 0.0F, 0.08F, 0.0F);
            case SWORD -> pose(-1.15F, -0.18F, -0.28F, -0.42F, 0.12F, 0.18F, 0.02F, -0.06F, 0.0F, 0.0F);
            case SAW -> pose(-1.02F, 0.38F, -0.10F, -0.92F, -0.38F, 0.10F, 0.12F, 0.0F, 0.12F, 0.0F);
            case BUCKET -> pose(-0.38F, 0.10F, -0.08F, 0.06F, -0.03F, 0.04F, 0.0F, 0.0F, 0.0F, 0.0F);
            case HAND -> pose(-0.58F, 0.18F, -0.08F, -0.45F, -0.18F, 0.08F, 0.05F, 0.0F, 0.08F, 0.0F);
            default -> new Pose(Rotation.ZERO, Rotation.ZERO, Rotation.ZERO, Rotation.ZERO);
        };
    }

    /**
     * 18-tick loop: lift until p 0.50, strike window 0.50 to 0.66, then recover. At p 0.58 the
     * strike is 1, so x is -0.54, the body leans 0.38 and the head 0.28. The left arm trails the
     * right by 0.18 on x.
     */
    private static Pose pickaxe(float t) {
        float p = cycle(t, 18.0F);
        float strike = strikeCurve(p, 0.50F, 0.66F);
        float lift = smoothstep(clamp01(p / 0.50F));
        float recover = smoothstep(clamp01((p - 0.66F) / 0.34F));
        float x = Mth.lerp(lift, -0.85F, -2.58F);
        x = Mth.lerp(strike, x, -0.54F);
        x = Mth.lerp(recover, x, -0.85F);
        return pose(x, 0.12F, -0.12F, x + 0.18F, -0.18F, 0.14F, 0.16F + strike * 0.22F, 0.0F, 0.18F + strike * 0.10F, 0.0F);
    }

    /**
     * 18-tick loop. The wind-up pulls the right arm back and turns it to y -0.78, the hit peaks at
     * p 0.57 with y 0.62, then recover eases back to the start. The body y swings from -0.28 to
     * 0.30 at full hit. The left arm roll is the right's, negated and scaled by 0.75.
     */
    private static Pose axe(float t) {
        float p = cycle(t, 18.0F);
        float wind = smoothstep(clamp01(p / 0.48F));
        float hit = strikeCurve(p, 0.48F, 0.66F);
        float recover = smoothstep(clamp01((p - 0.66F) / 0.34F));
        float rightX = Mth.lerp(wind, -0.90F, -2.15F);
        float rightY = Mth.lerp(wind, -0.12F, -0.78F);
        float rightZ = Mth.lerp(wind, -0.12F, -0.34F);
        rightX = Mth.lerp(hit, rightX, -0.48F);
        rightY = Mth.lerp(hit, rightY, 0.62F);
        rightZ = Mth.lerp(hit, rightZ, 0.24F);
        rightX = Mth.lerp(recover, rightX, -0.90F);
        rightY = Mth.lerp(recover, rightY, -0.12F);
        rightZ = Mth.lerp(recover, rightZ, -0.12F);
        return pose(rightX, rightY, rightZ, rightX + 0.20F, rightY + 0.34F, -rightZ * 0.75F, 0.10F + hit * 0.12F, -0.28F + hit * 0.58F, 0.08F, hit * 0.10F);
    }

    /**
     * Uses the same targets as axe, but progress and hit strength come from
     * PreciseToolStrokeTiming. The wind-up ends at p 0.38 and recovery starts at 0.62.
     */
    private static Pose preciseAxe(float t) {
        float p = PreciseToolStrokeTiming.progress(t);
        float wind = smoothstep(clamp01(p / 0.38F));
        float hit = PreciseToolStrokeTiming.contact(t);
        float recover = smoothstep(clamp01((p - 0.62F) / 0.38F));
        float rightX = Mth.lerp(wind, -0.90F, -2.15F);
        float rightY = Mth.lerp(wind, -0.12F, -0.78F);
        float rightZ = Mth.lerp(wind, -0.12F, -0.34F);
        rightX = Mth.lerp(hit, rightX, -0.48F);
        rightY = Mth.lerp(hit, rightY, 0.62F);
        rightZ = Mth.lerp(hit, rightZ, 0.24F);
        rightX = Mth.lerp(recover, rightX, -0.90F);
        rightY = Mth.lerp(recover, rightY, -0.12F);
        rightZ = Mth.lerp(recover, rightZ, -0.12F);
        return pose(rightX, rightY, rightZ, rightX + 0.20F, rightY + 0.34F, -rightZ * 0.75F,
                0.10F + hit * 0.12F, -0.28F + hit * 0.58F, 0.08F, hit * 0.10F);
    }

    /**
     * 20-tick loop with three phases in a row: push over p 0 to 0.38, scoop over 0.38 to 0.62,
     * pull over 0.62 to 1. Each phase blends from the previous value, so x goes -0.82, then -1.34,
     * then -0.52, and is back at -0.82 at p 1. Once p passes 0.62, scoop stays at 1, holding y at
     * -0.08 until the loop wraps.
     */
    private static Pose shovel(float t) {
        float p = cycle(t, 20.0F);
        float push = smoothstep(clamp01(p / 0.38F));
        float scoop = smoothstep(clamp01((p - 0.38F) / 0.24F));
        float pull = smoothstep(clamp01((p - 0.62F) / 0.38F));
        float x = Mth.lerp(push, -0.82F, -1.34F);
        x = Mth.lerp(scoop, x, -0.52F);
        x = Mth.lerp(pull, x, -0.82F);
        float y = 0.18F - scoop * 0.26F;
        return pose(x, y, -0.06F, x + 0.20F, -0.20F + scoop * 0.18F, 0.10F, 0.18F + scoop * 0.18F, 0.0F, 0.22F, 0.0F);
    }

    /**
     * Same shape as shovel, but the scoop weight is the contact value from PreciseToolStrokeTiming
     * rather than a fixed window.
     */
    private static Pose preciseShovel(float t) {
        float p = PreciseToolStrokeTiming.progress(t);
        float push = smoothstep(clamp01(p / 0.38F));
        float scoop = PreciseToolStrokeTiming.contact(t);
        float pull = smoothstep(clamp01((p - 0.62F) / 0.38F));
        float x = Mth.lerp(push, -0.82F, -1.34F);
        x = Mth.lerp(scoop, x, -0.52F);
        x = Mth.lerp(pull, x, -0.82F);
        float y = 0.18F - scoop * 0.26F;
        return pose(x, y, -0.06F, x + 0.20F, -0.20F + scoop * 0.18F, 0.10F,
                0.18F + scoop * 0.18F, 0.0F, 0.22F, 0.0F);
    }

    /**
     * 18-tick loop. Preparing raises x to -1.72 by p 0.42, the chop peaks at p 0.52 with x -0.44
     * and the head tilted 0.36, then the arm recovers to -0.84.
     */
    private static Pose hoe(float t) {
        float p = cycle(t, 18.0F);
        float down = strikeCurve(p, 0.42F, 0.62F);
        float prepare = smoothstep(clamp01(p / 0.42F));
        float recover = smoothstep(clamp01((p - 0.62F) / 0.38F));
        float x = Mth.lerp(prepare, -0.84F, -1.72F);
        x = Mth.lerp(down, x, -0.44F);
        x = Mth.lerp(recover, x, -0.84F);
        return pose(x, 0.18F - down * 0.12F, -0.10F, x + 0.24F, -0.18F, 0.12F, 0.20F + down * 0.14F, 0.0F, 0.22F, 0.0F);
    }

    /**
     * Fast 8-tick loop. The snip is a half-sine hump from p 0.18 to 0.48 that peaks at 0.33. The
     * wrist wobbles plus or minus 0.08 on y across the full cycle.
     */
    private static Pose shears(float t) {
        float p = cycle(t, 8.0F);
        float snip = pulse(p, 0.18F, 0.48F);
        float wrist = Mth.sin(p * Mth.TWO_PI) * 0.08F;
        return pose(-1.08F - snip * 0.18F, 0.28F + wrist, -0.16F + snip * 0.14F, -0.72F, -0.30F, 0.12F, 0.10F, 0.0F, 0.18F, 0.0F);
    }

    /**
     * Only the right arm moves; the left arm is fixed. The slash peaks at p 0.51 with the right
     * arm at y 0.68, and the body y turns from -0.32 to 0.30.
     */
    private static Pose sword(float t) {
        float p = cycle(t, 12.0F);
        float wind = smoothstep(clamp01(p / 0.40F));
        float slash = strikeCurve(p, 0.40F, 0.62F);
        float recover = smoothstep(clamp01((p - 0.62F) / 0.38F));
        float x = Mth.lerp(wind, -1.10F, -1.88F);
        float y = Mth.lerp(wind, -0.18F, -0.74F);
        float z = Mth.lerp(wind, -0.22F, -0.40F);
        x = Mth.lerp(slash, x, -0.35F);
        y = Mth.lerp(slash, y, 0.68F);
        z = Mth.lerp(slash, z, 0.26F);
        x = Mth.lerp(recover, x, -1.10F);
        y = Mth.lerp(recover, y, -0.18F);
        z = Mth.lerp(recover, z, -0.22F);
        return pose(x, y, z, -0.45F, 0.16F, 0.18F, 0.06F, -0.32F + slash * 0.62F, 0.04F, slash * 0.08F);
    }

    /**
     * 16-tick loop with a long lift, to -2.34 by p 0.52. The hit window runs from 0.52 to 0.70 and
     * brings x to -0.40 at p 0.61. The left arm stays fixed.
     */
    private static Pose hammer(float t) {
        float p = cycle(t, 16.0F);
        float lift = smoothstep(clamp01(p / 0.52F));
        float hit = strikeCurve(p, 0.52F, 0.70F);
        float recover = smoothstep(clamp01((p - 0.70F) / 0.30F));
        float x = Mth.lerp(lift, -0.86F, -2.34F);
        x = Mth.lerp(hit, x, -0.40F);
        x = Mth.lerp(recover, x, -0.86F);
        return pose(x, 0.16F, -0.12F, -0.48F, -0.12F, 0.12F, 0.12F + hit * 0.16F, 0.0F, 0.14F + hit * 0.08F, 0.0F);
    }

    /**
     * The arms move in opposite directions on x (plus and minus 0.10) but together on y, so each
     * 12-tick cycle gives one back-and-forth stroke.
     */
    private static Pose saw(float t) {
        float p = cycle(t, 12.0F);
        float stroke = Mth.sin(p * Mth.TWO_PI);
        return pose(-1.06F + stroke * 0.10F, 0.40F + stroke * 0.16F, -0.10F, -0.96F - stroke * 0.10F, -0.40F + stroke * 0.16F, 0.10F, 0.15F, stroke * 0.08F, 0.16F, 0.0F);
    }

    /**
     * The stroke is a full sine over 10 ticks. The dab is a single hump from 0 to 0.06 at p 0.5,
     * so the right arm dips once per cycle.
     */
    private static Pose brush(float t) {
        float p = cycle(t, 10.0F);
        float stroke = Mth.sin(p * Mth.TWO_PI);
        float dab = Mth.sin(p * Mth.PI) * 0.06F;
        return pose(-1.18F + dab, 0.34F + stroke * 0.14F, -0.12F + stroke * 0.08F, -0.34F, -0.12F, 0.06F, 0.06F, stroke * 0.035F, 0.02F, stroke * 0.025F);
    }

    /**
     * Uses raw ticks rather than cycle. The sway repeats every 2π/0.09, about 69.8 ticks, and
     * stays within plus or minus 0.04.
     */
    private static Pose bucket(float t) {
        float sway = Mth.sin(t * 0.09F) * 0.04F;
        return pose(-0.42F + sway, 0.10F, -0.10F, 0.08F, -0.04F, 0.05F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * The left arm moves half as far as the right, in the opposite direction.
     */
    private static Pose handWork(float t) {
        float p = cycle(t, 12.0F);
        float reach = Mth.sin(p * Mth.TWO_PI) * 0.16F;
        return pose(-0.72F + reach, 0.22F, -0.10F, -0.58F - reach * 0.5F, -0.22F, 0.10F, 0.08F, 0.0F, 0.10F, 0.0F);
    }

    private static Pose pose(float rightX, float rightY, float rightZ,
                             float leftX, float leftY, float leftZ,
                             float bodyX, float bodyY, float headX, float headY) {
        // Body and head roll (z) are always 0 for poses built here.
        return new Pose(
                new Rotation(rightX, rightY, rightZ),
                new Rotation(leftX, leftY, leftZ),
                new Rotation(bodyX, bodyY, 0.0F),
                new Rotation(headX, headY, 0.0F)
        );
    }

    // Normalised progress (0..1) through a repeating cycle of the given length in ticks.
    private static float cycle(float time, float duration) {
        // Java % keeps the sign of the dividend, so negative time gives a negative remainder.
        // Adding duration maps it into range: time -3 with duration 18 gives 15, so the result is
        // about 0.833.
        float value = time % duration;
        if (value < 0.0F) {
            value += duration;
        }
        return value / duration;
    }

    // Rises smoothly to 1 at the middle of [start, end] and falls back to 0; zero outside.
    private static float strikeCurve(float p, float start, float end) {
        // Returns 0 at and outside both ends, so no step happens outside the window.
        if (p <= start || p >= end) {
            return 0.0F;
        }
        // Example: p 0.55 in a window of 0.50 to 0.66 gives local 0.3125. That is below 0.5, so
        // the result is smoothstep(0.625), about 0.684. The peak of 1 is reached at local 0.5.
        float local = (p - start) / (end - start);
        return local < 0.5F ? smoothstep(local * 2.0F) : 1.0F - smoothstep((local - 0.5F) * 2.0F);
    }

    /**
     * A half-sine window: 0 at both ends and 1 at the midpoint, with gentler shoulders than
     * strikeCurve.
     */
    private static float pulse(float p, float start, float end) {
        if (p <= start || p >= end) {
            return 0.0F;
        }
        float local = (p - start) / (end - start);
        return Mth.sin(local * Mth.PI);
    }

    /**
     * Clamps first, so inputs outside 0 to 1 give 0 or 1. It then applies 3t² − 2t³, which maps
     * 0.5 to 0.5 and has zero slope at both ends.
     */
    private static float smoothstep(float t) {
        t = clamp01(t);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float clamp01(float value) {
        return Mth.clamp(value, 0.0F, 1.0F);
    }
}

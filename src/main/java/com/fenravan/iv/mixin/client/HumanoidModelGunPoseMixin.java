package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.renderer.weapon.GunAnimationTracker;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-gun-type arm poses.
 * Weapon categories: Pistol (one-hand), Shoulder (rifle/crossbow), Shotgun, Panzerfaust (star thrower).
 * Arm angles use -HALF_PI (pointing forward) as the base direction.
 */
@Mixin(HumanoidModel.class)
public class HumanoidModelGunPoseMixin<T extends LivingEntity> {

    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;
    @Shadow @Final public ModelPart body;
    @Shadow @Final public ModelPart head;

    /**
     * This is pi/2 as a float. With xRot = -HALF_PI the arm points straight forward.
     */
    @Unique private static final float HALF_PI = 1.5707964F;

    /**
     * Runs at TAIL so these arm angles replace the vanilla walk and hold pose for this frame.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void iv$applyGunArmPose(T entityIn, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo ci) {

        if (!(entityIn instanceof Player player)) return;

        // Don't override own first-person arms that vanilla sets
        if (ageInTicks == 0 && Minecraft.getInstance().options.getCameraType().isFirstPerson()
                && Minecraft.getInstance().player == player) return;

        Pose pose = player.getPose();
        // Sleeping, gliding, swimming and climbing keep their vanilla poses, because the gun pose
        // would fight those animations.
        if (pose == Pose.SLEEPING || pose == Pose.FALL_FLYING || player.isSwimming() || player.onClimbable()) return;

        ItemStack mainHand = player.getMainHandItem();
        if (!(mainHand.getItem() instanceof GunItem gunItem)) return;

        GunType type = gunItem.getGunType();
        boolean aiming = GunDataHelper.isAiming(mainHand);
        // Reload poses are only shown for the local player
        boolean reloading = player == Minecraft.getInstance().player && GunAnimationTracker.isReloading(mainHand);
        // Only the reload pose methods use this value, and they are reached only when reloading is
        // true.
        float reloadP = GunAnimationTracker.getReloadProgress(mainHand);

        // Head pitch and yaw come in degrees. They are converted to radians so the arms follow
        // where the player looks.
        float pitchRad = headPitch * (float)(Math.PI / 180.0);
        float yawRad = netHeadYaw * (float)(Math.PI / 180.0);

        switch (type) {
            case PISTOL -> iv$applyPistolPose(aiming, reloading, reloadP, pitchRad, yawRad);
            case RIFLE, BLAZE_CROSSBOW -> iv$applyShoulderPose(reloading, reloadP, pitchRad, yawRad);
            case SHOTGUN -> iv$applyShotgunPose(aiming, reloading, reloadP, pitchRad, yawRad);
            case STAR_THROWER -> iv$applyPanzerfaustPose(reloading, reloadP, pitchRad, yawRad);
        }

        // Applied after every pose, including reload poses, so the kick stacks on whatever xRot
        // was just set.
        iv$applyRecoil(mainHand);
    }

    /**
     * Smoothstep easing for fluid arm animations (ease-in-out cubic).
     */
    @Unique
    private float iv$smoothStep(float t) {
        // Clamping keeps the output in 0..1 even when a phase ratio goes slightly out of range.
        // Example: t = 0.5 gives 0.25 * 2 = 0.5.
        t = Mth.clamp(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    // ====================================================================================
    // PISTOL — Right hand pointing forward + pitch only
    // ====================================================================================
    @Unique
    private void iv$applyPistolPose(boolean aiming, boolean reloading, float reloadP, float pitchRad, float yawRad) {
        if (reloading) {
            iv$applyPistolReloadPose(reloadP);
            return;
        }

        // Right arm pointing forward
        rightArm.xRot = -HALF_PI + pitchRad;
        // Only the right arm is set here, so the left arm keeps the vanilla pose while holding a
        // pistol.
        rightArm.yRot = -0.05F + yawRad;
        rightArm.zRot = 0F;
    }

    @Unique
    private void iv$applyPistolReloadPose(float p) {
        // Right arm: steady aiming pose
        rightArm.xRot = -1.2F;
        // The reload ignores head pitch and yaw, so the arms stay fixed relative to the body
        // during it.
        rightArm.yRot = -0.15F;
        rightArm.zRot = 0.10F;

        // Each phase maps its part of p onto t in 0..1, and each phase starts at the values where
        // the previous one ended, so the motion has no jumps.
        if (p < 0.15F) {
            // Left hand unholsters magazine
            float t = iv$smoothStep(p / 0.15F);
            leftArm.xRot = Mth.lerp(t, 0F, -0.7F);
            leftArm.yRot = Mth.lerp(t, 0F, 0.3F);
            leftArm.zRot = Mth.lerp(t, -0.05F, 0.12F);
        } else if (p < 0.35F) {
            // Grabbing magazine and bringing it forward
            float t = iv$smoothStep((p - 0.15F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, -0.7F, 0.2F);
            leftArm.yRot = Mth.lerp(t, 0.3F, 0.4F);
            leftArm.zRot = Mth.lerp(t, 0.12F, -0.08F);
        } else if (p < 0.55F) {
            // Inserting magazine into pistol
            float t = iv$smoothStep((p - 0.35F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, 0.2F, -0.3F);
            leftArm.yRot = Mth.lerp(t, 0.4F, 0.35F);
            leftArm.zRot = Mth.lerp(t, -0.08F, 0.04F);
        } else if (p < 0.75F) {
            // Slapping magazine in place (subtle impact motion)
            float t = iv$smoothStep((p - 0.55F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, -0.3F, -0.9F);
            leftArm.yRot = Mth.lerp(t, 0.35F, 0.2F);
            leftArm.zRot = Mth.lerp(t, 0.04F, 0.16F);
        } else if (p < 0.90F) {
            // Simulating slide rack motion (pulling slide back)
            float t = iv$smoothStep((p - 0.75F) / 0.15F);
            leftArm.xRot = Mth.lerp(t, -0.9F, -1.1F);
            leftArm.yRot = Mth.lerp(t, 0.2F, 0.1F);
            leftArm.zRot = Mth.lerp(t, 0.16F, -0.08F);
        } else {
            // Return to aiming forward
            float t = iv$smoothStep((p - 0.90F) / 0.10F);
            // At p = 1 the left arm comes back to 0, 0, -0.05.
            leftArm.xRot = Mth.lerp(t, -1.1F, 0.0F);
            leftArm.yRot = Mth.lerp(t, 0.1F, 0.0F);
            leftArm.zRot = Mth.lerp(t, -0.08F, -0.05F);
        }
    }

    // ====================================================================================
    // SHOULDER (RIFLE / CROSSBOW) — Both at shoulder, left behind, gun forward-left
    // ====================================================================================
    @Unique
    private void iv$applyShoulderPose(boolean reloading, float reloadP, float pitchRad, float yawRad) {
        if (reloading) {
            iv$applyShoulderReloadPose(reloadP);
            return;
        }

        // Right arm: forward, rotated slightly so it doesn't pop through the torso
        rightArm.xRot = -HALF_PI + pitchRad; // Horizontal forward
        // Unlike the vanilla pose, both arms track head yaw and pitch here.
        rightArm.yRot = -0.2F + yawRad;      // Rotated left to not pop through torso
        rightArm.zRot = 0F;

        // Left arm: forward toward gun handle, also offset left
        leftArm.xRot = -HALF_PI + pitchRad;
        leftArm.yRot = 0.50F + yawRad;
        leftArm.zRot = -0.15F;
    }

    @Unique
    private void iv$applyShoulderReloadPose(float p) {
        // Right arm: steady forward under weight, slightly offset left to avoid torso popping
        rightArm.xRot = -1.2F;
        // The reload ignores head pitch and yaw, so the arms stay fixed relative to the body
        // during it.
        rightArm.yRot = -0.15F;
        rightArm.zRot = 0.05F;

        if (p < 0.15F) {
            // Left hand opens receiver / unlatches
            float t = iv$smoothStep(p / 0.15F);
            leftArm.xRot = Mth.lerp(t, -1.3F, -0.8F);
            leftArm.yRot = Mth.lerp(t, 0.3F, 0.25F);
            leftArm.zRot = Mth.lerp(t, -0.15F, -0.05F);
        } else if (p < 0.35F) {
            // Inserting new magazine into receiver
            float t = iv$smoothStep((p - 0.15F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, -0.8F, -0.2F);
            leftArm.yRot = Mth.lerp(t, 0.25F, 0.35F);
            leftArm.zRot = Mth.lerp(t, -0.05F, 0.12F);
        } else if (p < 0.50F) {
            // Pushing magazine firmly into gun
            float t = iv$smoothStep((p - 0.35F) / 0.15F);
            leftArm.xRot = Mth.lerp(t, -0.2F, 0.1F);
            leftArm.yRot = Mth.lerp(t, 0.35F, 0.4F);
            leftArm.zRot = Mth.lerp(t, 0.12F, 0.0F);
        } else if (p < 0.70F) {
            // Simulating charging handle (sliding back under the heavy weapon)
            float t = iv$smoothStep((p - 0.50F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, 0.1F, -0.8F);
            leftArm.yRot = Mth.lerp(t, 0.4F, 0.3F);
            leftArm.zRot = Mth.lerp(t, 0.0F, -0.1F);
        } else if (p < 0.85F) {
            // Slapping charging handle forward
            float t = iv$smoothStep((p - 0.70F) / 0.15F);
            leftArm.xRot = Mth.lerp(t, -0.8F, -1.0F);
            leftArm.yRot = Mth.lerp(t, 0.3F, 0.25F);
            leftArm.zRot = Mth.lerp(t, -0.1F, -0.16F);
        } else {
            // Return to aiming forward slightly left
            float t = iv$smoothStep((p - 0.85F) / 0.15F);
            // It ends at -1.3, 0.30, -0.15, close to the non-reloading left-arm pose, which keeps
            // the handoff smooth.
            leftArm.xRot = Mth.lerp(t, -1.0F, -1.3F);
            leftArm.yRot = Mth.lerp(t, 0.25F, 0.30F);
            leftArm.zRot = Mth.lerp(t, -0.16F, -0.15F);
        }
    }

    // ====================================================================================
    // SHOTGUN — Two-hand like rifle but supporting arm on tubular fore-end (no handle)
    // ====================================================================================
    @Unique
    private void iv$applyShotgunPose(boolean aiming, boolean reloading, float reloadP, float pitchRad, float yawRad) {
        if (reloading) {
            iv$applyShotgunReloadPose(reloadP);
            return;
        }

        if (aiming) {
            // Two-hand similar to rifle
            rightArm.xRot = -HALF_PI + pitchRad;
            rightArm.yRot = -0.20F + yawRad;
            rightArm.zRot = 0F;
            leftArm.xRot = -HALF_PI + pitchRad;
            leftArm.yRot = 0.50F + yawRad;
            leftArm.zRot = -0.10F;
        } else {
            // Stabilized far-extension hold.
            // xRot: -1.4 rad raises the arm ~10 degrees above horizontal (HALF_PI - 1.4).
            rightArm.xRot = -1.4F + pitchRad;
            rightArm.yRot = -0.10F + yawRad;
            rightArm.zRot = 0F;
            // Supporting hand reaches far toward the pump
            leftArm.xRot = -1.45F + pitchRad;
            leftArm.yRot = 0.40F + yawRad;
            leftArm.zRot = -0.10F;
        }
    }

    @Unique
    private void iv$applyShotgunReloadPose(float p) {
        // Right arm: holding the shotgun
        rightArm.xRot = -0.9F;
        rightArm.yRot = -0.15F;
        rightArm.zRot = 0.05F;

        if (p < 0.55F) {
            // Phase: 2-shell cycle
            float cycleP = (p / 0.55F) * 2.0F;
            float shellP = cycleP % 1.0F;

            if (shellP < 0.5F) {
                // Opening shell chamber and inserting shell into magazine tube
                float t = iv$smoothStep(shellP / 0.5F);
                leftArm.xRot = Mth.lerp(t, 0.1F, -0.7F);
                leftArm.yRot = Mth.lerp(t, 0.5F, 0.3F);
                leftArm.zRot = Mth.lerp(t, 0F, -0.12F);
            } else {
                // Sliding shell forward and pumping fore-end to chamber it
                float t = iv$smoothStep((shellP - 0.5F) / 0.5F);
                leftArm.xRot = Mth.lerp(t, -0.7F, 0.1F);
                leftArm.yRot = Mth.lerp(t, 0.3F, 0.5F);
                leftArm.zRot = Mth.lerp(t, -0.12F, 0F);
            }
        } else if (p < 0.82F) {
            // Pump / rack shotgun between cycles (pulling back and shoving forward)
            float t = iv$smoothStep((p - 0.55F) / 0.27F);
            // t has already been eased, and it is eased again within each half, so each half
            // accelerates and settles on its own.
            if (t < 0.5F) {
                // Pull back
                float pt = iv$smoothStep(t / 0.5F);
                leftArm.xRot = Mth.lerp(pt, -0.7F, -0.4F);
                leftArm.yRot = 0.35F;
                // This starts at xRot -0.7, but the shell cycle ends at 0.1, so the left arm jumps
                // at p = 0.55.
                leftArm.zRot = Mth.lerp(pt, 0F, -0.1F);
            } else {
                // Push forward
                float pt = iv$smoothStep((t - 0.5F) / 0.5F);
                leftArm.xRot = Mth.lerp(pt, -0.4F, -0.9F);
                leftArm.yRot = 0.35F;
                leftArm.zRot = Mth.lerp(pt, -0.1F, 0F);
            }
        } else {
            // Return to hold position
            float t = iv$smoothStep((p - 0.82F) / 0.18F);
            // xRot starts and ends at -0.9, so only yRot changes in this phase.
            leftArm.xRot = Mth.lerp(t, -0.9F, -0.9F);
            leftArm.yRot = Mth.lerp(t, 0.35F, 0.40F);
            leftArm.zRot = 0F;
        }
    }

    // ====================================================================================
    // PANZERFAUST — Two-hand similar to rifle, arms on sides of tube
    // ====================================================================================
    @Unique
    private void iv$applyPanzerfaustPose(boolean reloading, float reloadP, float pitchRad, float yawRad) {
        if (reloading) {
            iv$applyPanzerfaustReloadPose(reloadP);
            return;
        }

        // Both arms on sides of the tube, similar to rifle. Pushed slightly left to avoid clipping the body.
        rightArm.xRot = -HALF_PI + pitchRad;
        rightArm.yRot = -0.15F + yawRad;
        rightArm.zRot = 0F;
        leftArm.xRot = -HALF_PI + pitchRad;
        leftArm.yRot = 0.45F + yawRad;
        leftArm.zRot = -0.15F;
    }

    @Unique
    private void iv$applyPanzerfaustReloadPose(float p) {
        // Right arm: bracing tube
        rightArm.xRot = -1.1F;
        // zRot is never set during this reload, so it keeps whatever value it had before.
        rightArm.yRot = -0.10F;

        if (p < 0.30F) {
            // Lift heavy rocket from back-loading port
            float t = iv$smoothStep(p / 0.30F);
            leftArm.xRot = Mth.lerp(t, -1.4F, 0.1F);
            leftArm.yRot = Mth.lerp(t, 0.35F, 0.40F);
            leftArm.zRot = Mth.lerp(t, -0.15F, 0F);
        } else if (p < 0.55F) {
            // Pushing rocket into tube
            float t = iv$smoothStep((p - 0.30F) / 0.25F);
            leftArm.xRot = Mth.lerp(t, 0.1F, -0.5F);
            leftArm.yRot = Mth.lerp(t, 0.40F, 0.10F);
            leftArm.zRot = 0F;
        } else if (p < 0.75F) {
            // Slapping breech port closed
            float t = iv$smoothStep((p - 0.55F) / 0.20F);
            leftArm.xRot = Mth.lerp(t, -0.5F, -0.8F);
            leftArm.yRot = 0.10F;
            leftArm.zRot = 0F;
        } else if (p < 0.90F) {
            // Verifying lock (tapping)
            float t = iv$smoothStep((p - 0.75F) / 0.15F);
            leftArm.xRot = Mth.lerp(t, -0.8F, -1.4F);
            leftArm.yRot = Mth.lerp(t, 0.10F, 0.35F);
            leftArm.zRot = Mth.lerp(t, 0F, -0.15F);
        } else {
            // Return to forward grip
            leftArm.xRot = -1.4F;
            leftArm.yRot = 0.35F;
            leftArm.zRot = -0.15F;
        }
    }

    // ====================================================================================
    // RECOIL — Kick right arm backward after shooting
    // ====================================================================================
    @Unique
    private void iv$applyRecoil(ItemStack stack) {
        float recoil = GunAnimationTracker.getRecoilProgress(stack);
        // The small threshold skips tiny leftover recoil values.
        if (recoil > 0.01F) {
            rightArm.xRot -= recoil * 0.3F; // Kick backward (arm rises + rotates back)
            // The body leans back slightly with the arm kick.
            body.xRot -= recoil * 0.05F;
        }
    }
}

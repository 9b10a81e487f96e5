/*
 * Builds the stone golem each frame out of noisy ellipsoids and tapered cylinders, textured with
 * block-atlas sprites and written straight into one entity vertex buffer. render reads walk and
 * attack progress from the entity and turns the walk phase into joint angles. renderAnimatedBody
 * then walks a nested pose-stack hierarchy: hips to legs, torso to arms to hands and fingers, and
 * neck to head. Each level pushes before its own transforms and pops afterwards, so a child part
 * inherits every parent rotation. The attack type picks the pose: 0 is a right-arm thrust, 1 is a
 * left-arm uppercut and 2 is a crouching throw. In the throw the right hand can carry a block,
 * which is drawn by the game's block renderer through the buffer source.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.StoneGolemEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class StoneGolemRenderer extends EntityRenderer<StoneGolemEntity> {

    /**
     * Sprite paths inside the block atlas; getSprite resolves them each frame, and renderQuad maps
     * every quad onto the whole sprite.
     */
    private static final ResourceLocation STONE = ResourceLocation.withDefaultNamespace("block/stone");
    private static final ResourceLocation MOSSY_COBBLESTONE = ResourceLocation.withDefaultNamespace("block/mossy_cobblestone");
    private static final ResourceLocation GLOWSTONE = ResourceLocation.withDefaultNamespace("block/glowstone");

    /**
     * Taken from the client instance once and used only to draw the held block, because that block
     * needs its own render types instead of the shared vertex consumer.
     */
    private final BlockRenderDispatcher blockRenderer;

    public StoneGolemRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A wide shadow radius to match the golem's broad stance; the legs alone sit 0.35 to each
        // side of centre.
        this.shadowRadius = 1.5f;
        this.blockRenderer = Minecraft.getInstance().getBlockRenderer();
    }

    /**
     * The whole pose is derived from entity getters sampled at partialTick, so the golem animates
     * smoothly between ticks without the renderer keeping any state of its own.
     */
    @Override
    public void render(StoneGolemEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();
        // Turns the model so it faces the entity's yaw; in model space the golem's front points
        // along -Z, where the toes and glowing eyes are placed.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - entityYaw));

        float walkPhase = entity.getWalkPhase(partialTick);
        float walkSpeed = entity.getWalkSpeed(partialTick);
        boolean isAttacking = entity.isAttacking();
        float windupProgress = entity.getWindupProgress(partialTick);
        float strikeProgress = entity.getStrikeProgress(partialTick);
        float recoveryProgress = entity.getRecoveryProgress(partialTick);
        float fistClench = entity.getFistClench(partialTick);

        // Get attack type
        int attackType = entity.getAttackType();

        // Get throwing animation values
        float bendProgress = entity.getBendProgress(partialTick);
        float throwWindup = entity.getThrowWindupProgress(partialTick);
        float throwRelease = entity.getThrowReleaseProgress(partialTick);
        boolean hasBlock = entity.hasBlock();
        BlockState heldBlock = entity.getHeldBlockState();

        // Every part shares this one consumer; the no-cull type means the winding order of the
        // generated quads does not matter, and the sprites come from the same block atlas that
        // this type binds.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // The two legs are half a cycle (PI) apart and each arm follows the opposite leg's phase,
        // giving a contralateral gait; every amplitude is scaled by walkSpeed, so a standing golem
        // gets zero for all of them.
        float legSwingL = (float) Math.sin(walkPhase) * 35.0f * walkSpeed;
        float legSwingR = (float) Math.sin(walkPhase + Math.PI) * 35.0f * walkSpeed;
        float armSwingL = (float) Math.sin(walkPhase + Math.PI) * 25.0f * walkSpeed;
        float armSwingR = (float) Math.sin(walkPhase) * 25.0f * walkSpeed;
        // Doubling the phase gives two hip sways per stride, one for each footfall.
        float hipSway = (float) Math.sin(walkPhase * 2) * 3.0f * walkSpeed;
        float torsoTwist = (float) Math.sin(walkPhase) * 5.0f * walkSpeed;
        // Math.abs keeps the bob nonnegative, so the head only rises; it peaks twice per stride at
        // 0.05 times walkSpeed.
        float headBob = (float) Math.abs(Math.sin(walkPhase * 2)) * 0.05f * walkSpeed;
        float shoulderRoll = (float) Math.sin(walkPhase) * 4.0f * walkSpeed;
        // Clamping at zero lets the knee bend only one way, lagging the hip by 0.5 rad; at
        // walkPhase = PI/2 + 0.5 and walkSpeed 1 the left knee reaches 30 degrees, and for half of
        // each cycle it stays straight.
        float kneeBendL = Math.max(0, (float) Math.sin(walkPhase - 0.5f)) * 30.0f * walkSpeed;
        float kneeBendR = Math.max(0, (float) Math.sin(walkPhase + Math.PI - 0.5)) * 30.0f * walkSpeed;

        renderAnimatedBody(poseStack, consumer, bufferSource, packedLight, walkPhase, walkSpeed,
                headBob, torsoTwist, hipSway, shoulderRoll,
                legSwingL, legSwingR, kneeBendL, kneeBendR,
                armSwingL, armSwingR, isAttacking, windupProgress, strikeProgress, recoveryProgress, fistClench,
                attackType, bendProgress, throwWindup, throwRelease, hasBlock, heldBlock);

        // Popped before super.render so the base renderer works in the unrotated entity frame.
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private void renderAnimatedBody(PoseStack poseStack, VertexConsumer consumer, MultiBufferSource bufferSource, int light,
                                    float walkPhase, float walkSpeed, float headBob, float torsoTwist,
                                    float hipSway, float shoulderRoll,
                                    float legSwingL, float legSwingR, float kneeBendL, float kneeBendR,
                                    float armSwingL, float armSwingR, boolean isAttacking,
                                    float windupProgress, float strikeProgress, float recoveryProgress, float fistClench,
                                    int attackType, float bendProgress, float throwWindup, float throwRelease,
                                    boolean hasBlock, BlockState heldBlock) {
        // Sprites are fetched on every body render instead of being stored in fields.
        TextureAtlasSprite stone = getSprite(STONE);
        TextureAtlasSprite mossy = getSprite(MOSSY_COBBLESTONE);
        TextureAtlasSprite glow = getSprite(GLOWSTONE);

        poseStack.pushPose();
        // Lifts the origin to hip height. With the hip pivot 0.1 lower and the knee and ankle 1.15
        // and 1.05 below it, a straight leg puts the ankle 0.3 above the entity origin and the
        // foot boulders below that.
        poseStack.translate(0, 2.7f, 0);

        // Handle different attack types for crouch
        float attackCrouch = 0;
        if (isAttacking) {
            if (attackType == 2) {
                // Throw attack - crouch down as we bend
                attackCrouch = bendProgress * 0.8f;
            } else {
                // Melee attacks
                attackCrouch = windupProgress * 0.15f + strikeProgress * 0.4f - recoveryProgress * 0.3f;
            }
            // The lowering happens before the legs are drawn, so the whole body including the legs
            // moves down. For example, melee with windup 1, strike 1 and recovery 0 lowers it by
            // 0.15 + 0.4 = 0.55; a full throw bend lowers it by 0.8.
            poseStack.translate(0, -attackCrouch, 0);
        }

        // Hip sway is applied after the crouch and before any part, so both the legs and the torso
        // turn with it.
        poseStack.mulPose(Axis.YP.rotationDegrees(hipSway));

        // This hip cluster is drawn in the hip frame, so torso lean does not move it.
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.15f, 0f, 0.5f, 0.3f, 0.35f, 14, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, -0.4f, 0.1f, -0.05f, 0.2f, 0.2f, 0.18f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0.4f, 0.1f, -0.05f, 0.2f, 0.2f, 0.18f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, mossy, 0.3f, 0.25f, 0.2f, 0.1f, 0.08f, 0.08f, 6, 4, light);

        // ATTACK VARIATIONS:
        // 0 = THRUST - right arm swings
        // 1 = UPPERCUT - left arm swings
        // 2 = THROW - bend down, grab, throw
        float attackSide = attackType == 0 ? 1.0f : -1.0f; // 1.0 for the right-arm thrust, -1.0 otherwise

        // Calculate leg attack animations separately for left and right
        // LEFT leg - only melee attacks (0 and 1) move it here
        float leftLegAttackSwing = 0f;
        float leftKneeAttackBend = 0f;
        if (isAttacking && attackType != 2) { // Leg animation only applies for punches (0 and 1), not throws
            if (attackType == 1) {
                // UPPERCUT: left leg drives the strike
                leftLegAttackSwing = windupProgress * 15f + strikeProgress * 25f - recoveryProgress * 20f;
                leftKneeAttackBend = windupProgress * 20f + strikeProgress * 35f - recoveryProgress * 25f;
            } else {
                // THRUST: left leg braces
                leftLegAttackSwing = -windupProgress * 10f - strikeProgress * 5f + recoveryProgress * 8f;
                leftKneeAttackBend = windupProgress * 15f + strikeProgress * 20f - recoveryProgress * 15f;
            }
        }

        // RIGHT leg - only melee attacks (0 and 1) move it here
        float rightLegAttackSwing = 0f;
        float rightKneeAttackBend = 0f;
        if (isAttacking && attackType != 2) { // Leg animation only applies for punches (0 and 1), not throws
            if (attackType == 0) {
                // THRUST: right leg drives the strike
                rightLegAttackSwing = windupProgress * 15f + strikeProgress * 25f - recoveryProgress * 20f;
                rightKneeAttackBend = windupProgress * 20f + strikeProgress * 35f - recoveryProgress * 25f;
            } else {
                // UPPERCUT: right leg braces
                rightLegAttackSwing = -windupProgress * 10f - strikeProgress * 5f + recoveryProgress * 8f;
                rightKneeAttackBend = windupProgress * 15f + strikeProgress * 20f - recoveryProgress * 15f;
            }
        }

        // THROW STANCE: Both legs bend way down to grab the block
        if (isAttacking && attackType == 2) {
            // Both knees are overwritten with the same value and leg swing stays at walk only;
            // bend 1 with no windup or release gives 40 degrees, and a full windup takes 20 of
            // that back.
            float throwKneeBend = bendProgress * 40f - throwWindup * 20f + throwRelease * 10f;
            leftKneeAttackBend = throwKneeBend;
            rightKneeAttackBend = throwKneeBend;
        }

        // Pass separate attack animations to each leg
        renderAnimatedLeg(poseStack, consumer, stone, mossy, light, true, legSwingL + leftLegAttackSwing, kneeBendL + leftKneeAttackBend);
        renderAnimatedLeg(poseStack, consumer, stone, mossy, light, false, legSwingR + rightLegAttackSwing, kneeBendR + rightKneeAttackBend);

        // Opens the torso frame. Arms and head are drawn inside it, so torso twist and lean carry
        // them too. It stays open until the final pops.
        poseStack.pushPose();
        poseStack.translate(0, 0.5f, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(torsoTwist));

        // TORSO ATTACK ANIMATION
        if (isAttacking) {
            if (attackType == 2) {
                // THROW: Bend forward and down to grab, then throw forward
                float forwardBend = bendProgress * 45f; // Lean forward
                float throwLean = throwWindup * -30f; // Pull back
                float releaseSnap = throwRelease * 40f; // Snap forward
                // The three throw terms are summed into one pitch; bend 1 plus windup 1 with no
                // release gives 45 - 30 = 15 degrees forward.
                poseStack.mulPose(Axis.XP.rotationDegrees(forwardBend + throwLean + releaseSnap));
            } else {
                // MELEE: Standard attack animation
                float forwardLean = -windupProgress * 8f + strikeProgress * 20f - recoveryProgress * 12f;
                poseStack.mulPose(Axis.XP.rotationDegrees(forwardLean));
                float sideLean = (-windupProgress * 8f + strikeProgress * 12f) * attackSide;
                // Side lean and yaw are flipped by attackSide, so the uppercut mirrors the thrust
                // toward the left arm.
                poseStack.mulPose(Axis.ZP.rotationDegrees(sideLean));
                poseStack.mulPose(Axis.YP.rotationDegrees(strikeProgress * 15f * attackSide));
            }
        }

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.9f, -0.1f, 0.6f, 0.7f, 0.45f, 16, 12, light);
        renderOrganicBoulder(poseStack, consumer, stone, -0.25f, 1.2f, -0.25f, 0.35f, 0.35f, 0.25f, 12, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0.25f, 1.2f, -0.25f, 0.35f, 0.35f, 0.25f, 12, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.50f, 0f, 0.55f, 0.4f, 0.4f, 14, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.1f, -0.05f, 0.5f, 0.35f, 0.38f, 12, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, -0.2f, 0.9f, 0.25f, 0.3f, 0.5f, 0.2f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0.2f, 0.9f, 0.25f, 0.3f, 0.5f, 0.2f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, mossy, -0.45f, 0.3f, 0.2f, 0.18f, 0.25f, 0.15f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, mossy, 0.35f, 0.6f, 0.28f, 0.15f, 0.2f, 0.12f, 8, 6, light);

        // LEFT ARM: uppercut, otherwise walk swing
        float leftArmAngle = armSwingL;
        if (isAttacking && attackType == 1) {
            // Overrides the walk swing entirely while attacking. Full windup alone gives -60
            // degrees, which raises the arm back; adding a full strike brings it to +90.
            leftArmAngle = -windupProgress * 60f + strikeProgress * 150f - recoveryProgress * 90f;
        }
        // Left arm never throws or holds a block
        renderAnimatedArm(poseStack, consumer, stone, mossy, light, true, leftArmAngle, isAttacking && attackType == 1,
                windupProgress, strikeProgress, recoveryProgress,
                attackType == 1 ? fistClench : 0f, shoulderRoll,
                false, 0, 0, 0, false, null, bufferSource);

        // RIGHT ARM: Thrust punch OR block throw
        float rightArmAngle = armSwingR;
        // During a throw the right arm keeps its walk swing as a base angle, and the throw
        // rotations inside renderAnimatedArm are stacked on top of it.
        boolean isThrowingArm = isAttacking && attackType == 2;
        if (isAttacking && attackType == 0) {
            // Thrust punch - same swing as the uppercut
            rightArmAngle = -windupProgress * 60f + strikeProgress * 150f - recoveryProgress * 90f;
        }
        // Pass throw animation info to right arm
        renderAnimatedArm(poseStack, consumer, stone, mossy, light, false, rightArmAngle, isAttacking && attackType == 0,
                windupProgress, strikeProgress, recoveryProgress,
                attackType == 0 ? fistClench : (isThrowingArm ? fistClench : 0f), -shoulderRoll,
                isThrowingArm, bendProgress, throwWindup, throwRelease, hasBlock, heldBlock, bufferSource);

        poseStack.pushPose();
        // Neck frame, 1.65 above the torso origin, holding the neck and jaw boulders; the head
        // frame below is nested inside it.
        poseStack.translate(0, 1.65f, 0);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.25f, 0f, 0.35f, 0.4f, 0.32f, 14, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.0f, 0f, 0.4f, 0.25f, 0.35f, 12, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.5f, 0f, 0.32f, 0.2f, 0.28f, 12, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, -0.2f, 0.3f, -0.18f, 0.12f, 0.35f, 0.1f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0.2f, 0.3f, -0.18f, 0.12f, 0.35f, 0.1f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, mossy, 0.18f, 0.4f, 0.15f, 0.08f, 0.1f, 0.06f, 6, 4, light);

        poseStack.pushPose();
        poseStack.translate(0, 0.65f, 0);
        // Head bob is added separately from the fixed neck offset so that it only lifts the head
        // boulders.
        poseStack.translate(0, headBob, 0);

        // HEAD ATTACK ANIMATION
        if (isAttacking) {
            if (attackType == 2) {
                float headPitch = bendProgress * 35f - throwWindup * 25f + throwRelease * 15f;
                poseStack.mulPose(Axis.XP.rotationDegrees(headPitch));
            } else {
                // MELEE
                float headTurn = strikeProgress * 12f * attackSide;
                // Melee head pitch follows the attack forward; windup 1 and strike 1 with no
                // recovery tilt it 20 degrees.
                float headPitch = windupProgress * 5f + strikeProgress * 15f - recoveryProgress * 10f;
                poseStack.mulPose(Axis.XP.rotationDegrees(headPitch));
                poseStack.mulPose(Axis.YP.rotationDegrees(headTurn));
            }
        }

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, 0.55f, 0.50f, 0.50f, 16, 12, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.25f, 0.05f, 0.45f, 0.35f, 0.40f, 14, 10, light);
        renderOrganicBoulder(poseStack, consumer, mossy, 0f, 0.10f, 0.25f, 0.40f, 0.38f, 0.35f, 12, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, -0.35f, 0.10f, 0f, 0.25f, 0.30f, 0.35f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0.35f, 0.10f, 0f, 0.25f, 0.30f, 0.35f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0.20f, -0.45f, 0.50f, 0.12f, 0.08f, 10, 6, light);
        renderOrganicBoulder(poseStack, consumer, stone, -0.28f, -0.05f, -0.35f, 0.18f, 0.15f, 0.12f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0.28f, -0.05f, -0.35f, 0.18f, 0.15f, 0.12f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.05f, -0.52f, 0.10f, 0.18f, 0.12f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.35f, -0.15f, 0.40f, 0.20f, 0.35f, 12, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.45f, -0.30f, 0.15f, 0.12f, 0.15f, 8, 6, light);
        // The eyes are drawn with packed full block and sky light (0xF000F0) instead of the world
        // light, so they stay bright in darkness.
        renderOrganicBoulder(poseStack, consumer, glow, -0.20f, 0.08f, -0.48f, 0.10f, 0.07f, 0.04f, 8, 6, 0xF000F0);
        renderOrganicBoulder(poseStack, consumer, glow, 0.20f, 0.08f, -0.48f, 0.10f, 0.07f, 0.04f, 8, 6, 0xF000F0);
        renderOrganicBoulder(poseStack, consumer, mossy, -0.30f, 0.35f, 0.15f, 0.15f, 0.10f, 0.12f, 6, 4, light);

        // Four pops match the pushes for the hips, torso, neck and head, in reverse order, which
        // leaves the stack as render found it.
        poseStack.popPose();
        poseStack.popPose();
        poseStack.popPose();
        poseStack.popPose();
    }

    /**
     * Draws one leg as a three-joint chain of hip, knee and ankle; each joint translates down to
     * the next pivot and rotates there, so later segments inherit the earlier rotations.
     */
    private void renderAnimatedLeg(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite stone, TextureAtlasSprite mossy,
                                   int light, boolean isLeft, float hipSwing, float kneeBend) {
        poseStack.pushPose();
        // Left legs take -1, which mirrors the hip offset and the side boulders.
        float side = isLeft ? -1 : 1;
        poseStack.translate(side * 0.35f, -0.1f, 0f);
        poseStack.mulPose(Axis.XP.rotationDegrees(hipSwing));

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, 0.22f, 0.18f, 0.20f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.50f, -0.12f, 0.28f, 0.50f, 0.25f, 12, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.55f, 0.10f, 0.25f, 0.45f, 0.22f, 12, 10, light);
        // The thigh cylinder hangs from the hip pivot down to y = -1.10, just short of the knee
        // pivot set next.
        renderTaperedCylinder(poseStack, consumer, stone, 0.28f, 0.22f, -1.10f, 12, light);

        poseStack.translate(0f, -1.15f, 0f);
        poseStack.mulPose(Axis.XP.rotationDegrees(kneeBend));

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, -0.12f, 0.18f, 0.15f, 0.12f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0.02f, 0.20f, 0.15f, 0.16f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.35f, 0.10f, 0.20f, 0.35f, 0.18f, 10, 8, light);
        renderTaperedCylinder(poseStack, consumer, stone, 0.22f, 0.15f, -1.00f, 10, light);
        renderOrganicBoulder(poseStack, consumer, mossy, side * 0.1f, -0.60f, 0.08f, 0.10f, 0.15f, 0.08f, 6, 4, light);

        poseStack.translate(0f, -1.05f, 0f);
        // Counter-rotates the foot by half the knee bend so it tilts less than the shin; a
        // 30-degree knee gives the foot -15.
        poseStack.mulPose(Axis.XP.rotationDegrees(-kneeBend * 0.5f));

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, 0.14f, 0.12f, 0.13f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.12f, -0.15f, 0.22f, 0.12f, 0.35f, 12, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.10f, 0.18f, 0.15f, 0.12f, 0.18f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.10f, -0.32f, 0.20f, 0.10f, 0.15f, 10, 6, light);

        float[] toeX = {-0.10f, -0.03f, 0.04f, 0.11f};
        // Toes fan slightly backward in depth, from z = -0.48 for the first to -0.54 for the
        // fourth, giving a staggered toe line at the front of the foot.
        for (int t = 0; t < 4; t++) {
            renderOrganicBoulder(poseStack, consumer, stone, toeX[t], -0.08f, -0.48f - t * 0.02f, 0.055f, 0.05f, 0.07f, 6, 4, light);
        }
        renderOrganicBoulder(poseStack, consumer, stone, side * 0.15f, -0.09f, -0.45f, 0.07f, 0.06f, 0.1f, 6, 4, light);

        poseStack.popPose();
    }

    /**
     * Builds one arm from shoulder to hand in a single pushed frame, with a second push at the
     * elbow; a throwing arm can also carry the held block.
     */
    private void renderAnimatedArm(PoseStack poseStack, VertexConsumer consumer,
                                   TextureAtlasSprite stone, TextureAtlasSprite mossy, int light,
                                   boolean isLeft, float shoulderSwing, boolean isAttackingArm,
                                   float windupProgress, float strikeProgress, float recoveryProgress,
                                   float fistClench, float shoulderRoll,
                                   boolean isThrowingArm, float bendProgress, float throwWindup,
                                   float throwRelease, boolean hasBlock, BlockState heldBlock,
                                   MultiBufferSource bufferSource) {
        poseStack.pushPose();
        float side = isLeft ? -1 : 1;
        poseStack.translate(side * 0.75f, 1.4f, 0f);
        // Roll is applied before swing, so the arm pitches about an axis already tilted by the
        // roll.
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * shoulderRoll));
        poseStack.mulPose(Axis.XP.rotationDegrees(shoulderSwing));

        // THROW MODE: Bend down, grab, then throw
        if (isThrowingArm) {
            // Bend forward to grab
            float reachDown = bendProgress * 80f;
            // The three throw rotations stack about X; with bend, windup and release all at 1 the
            // net added pitch is 80 - 120 + 150 = 110 degrees.
            poseStack.mulPose(Axis.XP.rotationDegrees(reachDown));
            // Throw back
            float throwBack = throwWindup * -120f;
            poseStack.mulPose(Axis.XP.rotationDegrees(throwBack));
            // Snap forward to release
            float throwForward = throwRelease * 150f;
            poseStack.mulPose(Axis.XP.rotationDegrees(throwForward));
        } else if (isAttackingArm) {
            // Melee windup also pulls the arm inward and twists it, mirrored by side; both terms
            // fall back to zero once windup is zero.
            poseStack.mulPose(Axis.ZP.rotationDegrees(-side * windupProgress * 20f));
            poseStack.mulPose(Axis.YP.rotationDegrees(-side * windupProgress * 15f));
        }

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, 0.35f, 0.30f, 0.30f, 12, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, side * 0.1f, -0.15f, -0.08f, 0.25f, 0.25f, 0.20f, 10, 8, light);

        poseStack.pushPose();
        poseStack.translate(0f, -0.3f, 0f);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.30f, -0.10f, 0.25f, 0.40f, 0.22f, 12, 10, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.35f, 0.10f, 0.20f, 0.35f, 0.18f, 10, 8, light);
        renderTaperedCylinder(poseStack, consumer, stone, 0.22f, 0.18f, -0.90f, 10, light);
        // Moves from the upper-arm frame to the elbow pivot, 1.25 below the shoulder in total
        // counting the earlier 0.3.
        poseStack.translate(0f, -0.95f, 0f);

        // THROW MODE: Elbow bends to grab the block
        float elbowBend = 0f;
        if (isThrowingArm) {
            // Bend elbow to grab block at ground level
            float grabBend = bendProgress * 60f;
            float throwBend = throwWindup * -40f;
            float releaseBend = throwRelease * 30f;
            elbowBend = grabBend + throwBend + releaseBend;
        } else if (isAttackingArm) {
            // Melee: elbow bends during windup and straightens on the strike
            elbowBend = windupProgress * 70f - strikeProgress * 60f - recoveryProgress * 10f;
        }
        // Rotates by the negative of the computed bend, so the forearm folds opposite to the
        // positive X direction used for shoulder swing.
        poseStack.mulPose(Axis.XP.rotationDegrees(-elbowBend));

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0.05f, 0.18f, 0.15f, 0.18f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.25f, -0.05f, 0.20f, 0.30f, 0.18f, 10, 8, light);
        renderTaperedCylinder(poseStack, consumer, stone, 0.18f, 0.12f, -1.10f, 10, light);
        renderOrganicBoulder(poseStack, consumer, mossy, side * 0.1f, -0.5f, 0.1f, 0.08f, 0.12f, 0.06f, 6, 4, light);

        // Moves to the wrist pivot, 1.15 below the elbow. The wrist, hand and held block are all
        // placed from here.
        poseStack.translate(0f, -1.15f, 0f);

        // THROW MODE: Wrist position to grip the block
        if (isThrowingArm) {
            float grabWrist = bendProgress * 30f;
            float throwWrist = throwWindup * -20f;
            float releaseWrist = throwRelease * 40f;
            poseStack.mulPose(Axis.XP.rotationDegrees(grabWrist + throwWrist + releaseWrist));
        } else if (isAttackingArm) {
            // Wrist cocks back 20 degrees at full windup and snaps forward by up to 35 on the
            // strike.
            float wristAngle = -windupProgress * 20f + strikeProgress * 35f - recoveryProgress * 15f;
            poseStack.mulPose(Axis.XP.rotationDegrees(wristAngle));
        }

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, 0.12f, 0.10f, 0.10f, 8, 6, light);

        // renderAnimatedHand returns with the pose unchanged, which is what lets the held block
        // below use the same wrist frame.
        renderAnimatedHand(poseStack, consumer, stone, mossy, light, isLeft, fistClench);

        // Render the held block in the hand (only the right arm is given one)
        if (hasBlock && heldBlock != null && bufferSource != null) {
            poseStack.pushPose();
            poseStack.translate(0f, -0.4f, -0.15f);
            poseStack.scale(0.4f, 0.4f, 0.4f);
            poseStack.mulPose(Axis.XP.rotationDegrees(15f));
            // renderSingleBlock draws a unit cube spanning 0 to 1. Translating by -0.5 after
            // scaling centres it, giving a 0.4-wide block centred 0.4 below and 0.15 in front of
            // the wrist pivot.
            poseStack.translate(-0.5, -0.5, -0.5);
            // Drawn through the buffer source, not the shared consumer, so the block can use its
            // own render types.
            blockRenderer.renderSingleBlock(heldBlock, poseStack, bufferSource, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }

        // Closes the elbow push and then the shoulder push, in that order.
        poseStack.popPose();
        poseStack.popPose();
    }

    /**
     * Draws the palm, four three-jointed fingers and a two-jointed thumb, relative to the wrist
     * frame the caller leaves open. It pushes only around the fingers and the thumb, so the
     * caller's pose is unchanged afterwards.
     */
    private void renderAnimatedHand(PoseStack poseStack, VertexConsumer consumer,
                                    TextureAtlasSprite stone, TextureAtlasSprite mossy, int light,
                                    boolean isLeft, float fistClench) {
        float side = isLeft ? -1 : 1;
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.18f, 0f, 0.20f, 0.15f, 0.12f, 10, 8, light);
        renderOrganicBoulder(poseStack, consumer, stone, side * 0.12f, -0.15f, 0.02f, 0.10f, 0.12f, 0.10f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, stone, -side * 0.10f, -0.16f, 0.02f, 0.08f, 0.10f, 0.08f, 8, 6, light);
        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.28f, -0.02f, 0.18f, 0.05f, 0.08f, 10, 6, light);

        float[] fingerX = {-0.12f, -0.04f, 0.04f, 0.12f};
        // Per-finger lengths, with the second finger longest and the fourth shortest; they are
        // indexed together with fingerX by the loop.
        float[] fingerLen = {0.28f, 0.32f, 0.30f, 0.24f};

        for (int f = 0; f < 4; f++) {
            poseStack.pushPose();
            poseStack.translate(fingerX[f], -0.32f, 0f);

            float totalLen = fingerLen[f];
            // Segments take 40, 35 and 25 percent of the finger length; the second finger, at
            // 0.32, splits into 0.128, 0.112 and 0.08.
            float seg1 = totalLen * 0.40f;
            float seg2 = totalLen * 0.35f;
            float seg3 = totalLen * 0.25f;
            // Fingers get thinner across the hand, from 0.040 for the first to 0.031 for the
            // fourth.
            float radius = 0.04f - f * 0.003f;

            float baseCurl = -12 - f * 3;
            // Full clench adds 70 degrees at the base joint. The middle and tip joints scale it by
            // 1.2 and 1.5, so the first finger reaches -82, -102 and -120 degrees at its three
            // joints.
            float clenchCurl = fistClench * 70f;

            // Each joint's rotation accumulates on the previous one inside the finger's pushed
            // frame, so the tip's orientation is the sum of all three joint angles.
            poseStack.mulPose(Axis.XP.rotationDegrees(baseCurl - clenchCurl));
            renderFingerSegment(poseStack, consumer, stone, radius, seg1, light);
            poseStack.translate(0f, -seg1, 0f);
            // A slightly wider knuckle boulder at each joint hides the seam between segments.
            renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, radius * 1.15f, radius * 0.90f, radius * 1.10f, 6, 4, light);

            poseStack.mulPose(Axis.XP.rotationDegrees(-18 - f * 4 - clenchCurl * 1.2f));
            renderFingerSegment(poseStack, consumer, stone, radius * 0.9f, seg2, light);
            poseStack.translate(0f, -seg2, 0f);
            renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, radius * 1.0f, radius * 0.80f, radius * 1.00f, 6, 4, light);

            poseStack.mulPose(Axis.XP.rotationDegrees(-15 - f * 3 - clenchCurl * 1.5f));
            renderFingerSegment(poseStack, consumer, stone, radius * 0.8f, seg3, light);
            poseStack.translate(0f, -seg3, 0f);
            renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.02f, 0f, radius * 0.9f, radius * 0.70f, radius * 0.85f, 6, 4, light);

            poseStack.popPose();
        }

        poseStack.pushPose();
        poseStack.translate(side * 0.18f, -0.12f, -0.06f);

        // Clenching draws the thumb in and forward; at full clench spread drops from 55 to 25,
        // forward rises from 20 to 45 and curl goes from -25 to -65.
        float thumbSpread = 55f - fistClench * 30f;
        float thumbForward = 20f + fistClench * 25f;
        float thumbCurl = -25f - fistClench * 40f;

        // Spread and forward are mirrored by side, so the thumb sits on the outer edge of either
        // hand.
        poseStack.mulPose(Axis.ZP.rotationDegrees(side * thumbSpread));
        poseStack.mulPose(Axis.YP.rotationDegrees(side * thumbForward));
        poseStack.mulPose(Axis.XP.rotationDegrees(thumbCurl));

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, 0.06f, 0.08f, 0.055f, 8, 6, light);
        renderFingerSegment(poseStack, consumer, stone, 0.050f, 0.12f, light);
        poseStack.translate(0f, -0.12f, 0f);

        renderOrganicBoulder(poseStack, consumer, stone, 0f, 0f, 0f, 0.055f, 0.045f, 0.05f, 6, 4, light);
        poseStack.mulPose(Axis.XP.rotationDegrees(-20f - fistClench * 35f));
        renderFingerSegment(poseStack, consumer, stone, 0.045f, 0.10f, light);
        poseStack.translate(0f, -0.10f, 0f);

        renderOrganicBoulder(poseStack, consumer, stone, 0f, -0.015f, 0f, 0.05f, 0.04f, 0.045f, 6, 4, light);

        poseStack.popPose();

        renderOrganicBoulder(poseStack, consumer, mossy, -side * 0.08f, -0.20f, 0.08f, 0.06f, 0.05f, 0.04f, 6, 4, light);
    }

    /**
     * A finger bone is a short tapered cylinder running downward by length, narrowing to 85
     * percent of its starting radius.
     */
    private void renderFingerSegment(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, float radius, float length, int light) {
        renderTaperedCylinder(poseStack, consumer, sprite, radius, radius * 0.85f, -length, 8, light);
    }

    /**
     * Draws a lumpy ellipsoid centred at the offset, as rings from the top pole (phi 0, +Y) to the
     * bottom (phi PI) crossed by segments around Y; a 16 by 12 boulder emits 192 quads.
     */
    private void renderOrganicBoulder(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                      float offX, float offY, float offZ,
                                      float radiusX, float radiusY, float radiusZ, int segments, int rings, int light) {
        poseStack.pushPose();
        poseStack.translate(offX, offY, offZ);
        Matrix4f matrix = poseStack.last().pose();
        for (int ring = 0; ring < rings; ring++) {
            float phi1 = (float) Math.PI * (float) ring / (float) rings;
            float phi2 = (float) Math.PI * (float) (ring + 1) / (float) rings;
            for (int seg = 0; seg < segments; seg++) {
                float theta1 = (float) (2 * Math.PI * (double) seg / (double) segments);
                float theta2 = (float) (2 * Math.PI * (double) (seg + 1) / (double) segments);
                // The same angle inputs always give the same noise, so each boulder keeps its
                // shape from frame to frame; since the noise lies strictly between -1 and 1, radii
                // vary by less than 10 percent.
                float noise1 = 1.0f + noise(theta1 * 2f + phi1 * 3f) * 0.10f;
                float noise2 = 1.0f + noise(theta2 * 2f + phi1 * 3f) * 0.10f;
                float noise3 = 1.0f + noise(theta2 * 2f + phi2 * 3f) * 0.10f;
                float noise4 = 1.0f + noise(theta1 * 2f + phi2 * 3f) * 0.10f;

                // Scaling all three radii by one noise factor moves each vertex along its line
                // from the centre, so lumps stay radial even on stretched ellipsoids.
                float[] p1 = spherePoint(phi1, theta1, radiusX * noise1, radiusY * noise1, radiusZ * noise1);
                float[] p2 = spherePoint(phi1, theta2, radiusX * noise2, radiusY * noise2, radiusZ * noise2);
                float[] p3 = spherePoint(phi2, theta2, radiusX * noise3, radiusY * noise3, radiusZ * noise3);
                float[] p4 = spherePoint(phi2, theta1, radiusX * noise4, radiusY * noise4, radiusZ * noise4);

                // The quad's normal is the mean of its corners measured from the boulder centre,
                // which points outward from it; renderQuad normalises the result.
                float nx = (p1[0] + p2[0] + p3[0] + p4[0]) / 4f;
                float ny = (p1[1] + p2[1] + p3[1] + p4[1]) / 4f;
                float nz = (p1[2] + p2[2] + p3[2] + p4[2]) / 4f;

                renderQuad(consumer, matrix, sprite, p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], p3[0], p3[1], p3[2], p4[0], p4[1], p4[2], light, nx, ny, nz);
            }
        }
        poseStack.popPose();
    }

    /**
     * Maps polar angle phi and azimuth theta to an ellipsoid point, with Y taken from cos(phi) so
     * that phi 0 lands on the top pole.
     */
    private float[] spherePoint(float phi, float theta, float rx, float ry, float rz) {
        float sinPhi = (float) Math.sin(phi);
        float cosPhi = (float) Math.cos(phi);
        float sinTheta = (float) Math.sin(theta);
        float cosTheta = (float) Math.cos(theta);
        return new float[]{rx * sinPhi * cosTheta, ry * cosPhi, rz * sinPhi * sinTheta};
    }

    /**
     * Unlike the boulder, this does not push the pose; it draws in the current frame, with the
     * radius1 ring at y = 0 and the radius2 ring at y = height, which callers pass as negative so
     * the cylinder hangs downward.
     */
    private void renderTaperedCylinder(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                       float radius1, float radius2, float height, int segments, int light) {
        Matrix4f matrix = poseStack.last().pose();
        for (int i = 0; i < segments; i++) {
            float a1 = (float) (2 * Math.PI * (double) i / (double) segments);
            float a2 = (float) (2 * Math.PI * (double) (i + 1) / (double) segments);
            // sin(2a) gives two bulges per turn of at most 6 percent, applied identically to the
            // top and bottom rings so the sides stay straight.
            float bulge1 = 1.0f + (float) Math.sin(a1 * 2f) * 0.06f;
            float bulge2 = 1.0f + (float) Math.sin(a2 * 2f) * 0.06f;
            float x1t = (float) Math.cos(a1) * radius1 * bulge1;
            float z1t = (float) Math.sin(a1) * radius1 * bulge1;
            float x2t = (float) Math.cos(a2) * radius1 * bulge2;
            float z2t = (float) Math.sin(a2) * radius1 * bulge2;
            float x1b = (float) Math.cos(a1) * radius2 * bulge1;
            float z1b = (float) Math.sin(a1) * radius2 * bulge1;
            float x2b = (float) Math.cos(a2) * radius2 * bulge2;
            float z2b = (float) Math.sin(a2) * radius2 * bulge2;
            // Normals are horizontal at each face's mid-angle and ignore the taper.
            float nx = (float) Math.cos((a1 + a2) / 2f);
            float nz = (float) Math.sin((a1 + a2) / 2f);
            renderQuad(consumer, matrix, sprite, x1t, 0, z1t, x2t, 0, z2t, x2b, height, z2b, x1b, height, z1b, light, nx, 0, nz);
        }
    }

    /**
     * A sine-based hash. Java's % keeps the sign of the dividend, so the result lies strictly
     * between -1 and 1 instead of 0 to 1.
     */
    private float noise(float x) {
        return (float) ((Math.sin(x * 12.9898) * 43758.5453) % 1.0);
    }

    private void renderQuad(VertexConsumer consumer, Matrix4f matrix, TextureAtlasSprite sprite,
                            float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4,
                            int light, float nx, float ny, float nz) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        float mag = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Normals shorter than 0.001 are left as given to avoid dividing by nearly zero.
        if (mag > 0.001f) {
            nx /= mag;
            ny /= mag;
            nz /= mag;
        }
        int overlay = OverlayTexture.NO_OVERLAY;
        // Each quad stretches the whole sprite across its four corners in order, so texel density
        // varies with the size of the quad.
        consumer.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x4, y4, z4).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Sprite lookup is delegated to SpriteCache, keyed by the atlas path.
        return SpriteCache.get(texture);
    }

    @Override
    public ResourceLocation getTextureLocation(StoneGolemEntity entity) {
        // Returns the block atlas, the same texture the render type binds, since every sprite
        // drawn here comes from it.
        return InventoryMenu.BLOCK_ATLAS;
    }
}

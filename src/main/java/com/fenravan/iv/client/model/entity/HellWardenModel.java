/*
 * Poses and draws the hell warden from a baked model tree whose root must have head, right_arm,
 * left_arm, right_leg and left_leg children. setupAnim runs before each render: the head follows
 * the look angles, the legs and left arm follow a triangle-wave gait, and the right (sword) arm
 * takes the first matching pose of thrusting, then attack swing, then walking. renderToBuffer
 * draws the whole tree from the root, and translateToHand moves the pose stack onto the chosen arm
 * so held items follow it.
 */
package com.fenravan.iv.client.model.entity;

import com.fenravan.iv.world.entity.monster.HellWardenEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The hell warden on the iron golem's body (the golem model layer): a heavy walk with swinging
 * arms, the sword arm raised and thrust forward while it attacks.
 */
public class HellWardenModel<T extends HellWardenEntity> extends EntityModel<T> implements ArmedModel {
    /**
     * Rendering the root draws every child part, so the part fields are only needed for posing.
     */
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    public HellWardenModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // The golem's slow triangle-wave gait.
        float gait = Mth.triangleWave(limbSwing, 13.0F) * limbSwingAmount;
        // Mth.triangleWave returns -1..1, so with limbSwingAmount 1 each leg swings up to 1.5 rad,
        // the two always opposite.
        rightLeg.xRot = -1.5F * gait;
        leftLeg.xRot = 1.5F * gait;
        // Reset every frame, because part rotations persist on the shared model between rendered
        // entities.
        rightLeg.yRot = leftLeg.yRot = 0.0F;
        leftArm.xRot = -gait;
        // Partial tick 0 reads the attack progress without interpolation, in 0..1.
        float attack = entity.getAttackAnim(0.0F);
        // Thrusting wins over a running attack swing, which wins over the walk swing.
        if (entity.isThrusting()) {
            // Held forward near -1.6 rad and jabbing ±0.4 rad; at 0.6 rad per tick one jab cycle
            // takes about 10.5 ticks.
            rightArm.xRot = -1.6F + Mth.sin(ageInTicks * 0.6F) * 0.4F;
        } else if (attack > 0.0F) {
            // Traced: attack 0.25 gives triangleWave 0, so -2.0 rad; attack 0.5 gives -1, so -3.5
            // rad (arm swung fully up); attack near 1 gives +1, so -0.5 rad.
            rightArm.xRot = -2.0F + 1.5F * Mth.triangleWave(attack, 1.0F);
        } else {
            // Walking, the sword arm swings with the gait, opposite to the right leg.
            rightArm.xRot = gait;
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    /**
     * Used by held-item layers: only the right arm or the left arm is chosen, by side.
     */
    @Override
    public void translateToHand(HumanoidArm side, PoseStack poseStack) {
        (side == HumanoidArm.RIGHT ? rightArm : leftArm).translateAndRotate(poseStack);
    }
}

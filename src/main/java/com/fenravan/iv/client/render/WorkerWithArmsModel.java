package com.fenravan.iv.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Villager body with two separate arms, shared by every worker profession so held tools and
 * carried items can follow the right hand. Arms swing with the walk, rise while a tool is in
 * use and strike with the attack animation.
 */
public class WorkerWithArmsModel<T extends Entity> extends EntityModel<T> {
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart body;
    private final ModelPart rightArm;
    private final ModelPart leftArm;
    private final ModelPart rightLeg;
    private final ModelPart leftLeg;

    /** Part names are those of {@link VillagerSeparateArmsLayer}. */
    public WorkerWithArmsModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /**
     * Worker models must be baked from this layer, or the part lookups in the constructor fail.
     */
    public static LayerDefinition createBodyLayer() {
        return VillagerSeparateArmsLayer.createBodyLayer();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        // The vanilla humanoid walk rate; at full swing the legs reach ±1.4 rad.
        float walk = Mth.cos(limbSwing * 0.6662F);
        rightLeg.xRot = walk * 1.4F * limbSwingAmount;
        leftLeg.xRot = -walk * 1.4F * limbSwingAmount;
        // Arms swing opposite to the legs, with a slight idle sway.
        rightArm.xRot = -walk * 0.8F * limbSwingAmount;
        // At full swing the arms reach ±0.8 rad.
        leftArm.xRot = walk * 0.8F * limbSwingAmount;
        rightArm.yRot = leftArm.yRot = 0.0F;
        // The sway stays between 0 and 0.1 rad: cos ±1 times 0.05, plus 0.05. The left arm mirrors
        // it.
        rightArm.zRot = Mth.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        leftArm.zRot = -rightArm.zRot;

        // Tool work overrides the walk swing of both arms.
        if (entity instanceof WorkToolAnimator animator && animator.isWorkingTool()) {
            // Tool work: the right arm chops down in a steady rhythm, the left steadies.
            float cycle = Mth.sin(ageInTicks * 0.5F) * 0.5F + 0.5F;
            // cycle runs from 0 to 1, so the right arm moves between -1.8 and -0.6 rad.
            rightArm.xRot = -1.8F + cycle * 1.2F;
            leftArm.xRot = -0.6F;
        }
        // Checked last, so an attack overrides both walk and tool work for the right arm.
        if (entity instanceof LivingEntity living) {
            float attack = living.getAttackAnim(0.0F);
            if (attack > 0.0F) {
                // sin(attack · π) rises and falls once per swing. Attack 0.5 gives -1.6 + 1.2 =
                // -0.4 rad.
                rightArm.xRot = -1.6F + Mth.sin(attack * Mth.PI) * 1.2F;
            }
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    public ModelPart root() { return root; }
    public ModelPart getHead() { return head; }
    public ModelPart getBody() { return body; }
    public ModelPart getRightArm() { return rightArm; }
    public ModelPart getLeftArm() { return leftArm; }
}

package com.fenravan.iv.client.render;

import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;

/**
 * Exposes the model parts that VillagerModel keeps private and adds worker-specific poses.
 */
public class WorkerVillagerModel<T extends Entity> extends VillagerModel<T> {
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart arms;
    private final ModelPart body;
    private final ModelPart head;
    private final PartPose armsRest;
    private final PartPose bodyRest;

    /**
     * The child names must match the layer definition used by VillagerModel, or getChild fails
     * when the model is built.
     */
    public WorkerVillagerModel(ModelPart root) {
        super(root);
        this.leftLeg = root.getChild("left_leg");
        this.rightLeg = root.getChild("right_leg");
        this.arms = root.getChild("arms");
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.armsRest = this.arms.storePose();
        this.bodyRest = this.body.storePose();
    }

    public ModelPart getLeftLeg() { return leftLeg; }
    public ModelPart getRightLeg() { return rightLeg; }
    public ModelPart getArms() { return arms; }
    public ModelPart getBody() { return body; }
    @Override public ModelPart getHead() { return head; }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Parent animation runs first; each branch below then overrides only the parts it sets,
        // leaving the rest as the parent posed them.
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        arms.loadPose(armsRest);
        body.loadPose(bodyRest);

        // Miner climb pose: arms raised with a reach cycle, legs alternating.
        if (entity instanceof MinerEntity miner && miner.isClimbing()) {
            float climbCycle = Mth.sin(ageInTicks * 0.5f);
            // Arms swing between -3.1 and -1.9 rad, roughly overhead, with one leg forward while
            // the other goes back.
            arms.xRot = -2.5f + climbCycle * 0.6f;
            arms.yRot = 0.0f;
            arms.zRot = climbCycle * 0.15f;

            body.xRot = 0.25f;

            leftLeg.xRot = -0.6f + climbCycle * 0.7f;
            rightLeg.xRot = -0.6f - climbCycle * 0.7f;
            leftLeg.yRot = 0.0f;
            rightLeg.yRot = 0.0f;
            return;
        }

        // Generic mining swing.
        if (entity instanceof MinerEntity miner && miner.isMining()) {
            // The sine is remapped from -1..1 to 0..1, so arms move between -1.8 and -0.6 rad.
            float swingProgress = Mth.sin(ageInTicks * 0.5f) * 0.5f + 0.5f;
            arms.xRot = -1.8f + swingProgress * 1.2f;
            arms.yRot = 0.0f;
            arms.zRot = 0.0f;
            return;
        }

        // Tool-aware pose: animate based on the worker's current tool kind.
        if (entity instanceof WorkToolAnimator animator && animator.isWorkingTool()) {
            WorkToolAnimator.ToolKind kind = animator.getToolKind();
            if (kind != WorkToolAnimator.ToolKind.NONE) {
                applyToolPose(kind, ageInTicks);
                return;
            }
        }

        // Static holding pose for a tool while not actively working.
        if (entity instanceof WorkToolAnimator animator) {
            WorkToolAnimator.ToolKind kind = animator.getToolKind();
            if (kind != WorkToolAnimator.ToolKind.NONE) {
                switch (kind) {
                    case PICKAXE -> {
                        arms.xRot = -0.9f;
                        arms.yRot = 0.0f;
                        arms.zRot = 0.05f;
                    }
                    case SHOVEL -> {
                        arms.xRot = -0.8f;
                        arms.yRot = 0.0f;
                        arms.zRot = -0.05f;
                    }
                    case AXE -> {
                        arms.xRot = -0.7f;
                        arms.yRot = -0.15f;
                        arms.zRot = 0.2f;
                    }
                    case HOE -> {
                        arms.xRot = -0.7f;
                        arms.yRot = 0.0f;
                        arms.zRot = 0.0f;
                    }
                    case SWORD -> {
                        arms.xRot = -1.1f;
                        arms.yRot = 0.0f;
                        arms.zRot = 0.1f;
                    }
                    case SHEARS -> {
                        arms.xRot = -1.0f;
                        arms.yRot = 0.0f;
                        arms.zRot = 0.0f;
                    }
                    // Kinds without their own case change only arms.xRot and keep the rest yRot
                    // and zRot.
                    default -> {
                        arms.xRot = -0.8f;
                    }
                }
            }
        }

        // Seated / riding pose: override leg posture when sitting, riding a cart,
        // or riding a horse.
        if (entity instanceof BaseWorkerEntity worker) {
            boolean isSitting = worker.isSitting();
            boolean isRidingCart = worker.isRidingCart();
            boolean isRidingHorse = worker.isPassenger() && worker.getVehicle() instanceof Horse;

            if (isSitting || isRidingCart || isRidingHorse) {
                // Horse riding takes priority over sitting or cart riding when both are true.
                if (isRidingHorse) {
                    leftLeg.xRot = -1.4f;
                    rightLeg.xRot = -1.4f;
                    leftLeg.yRot = 0.4f;
                    rightLeg.yRot = -0.4f;
                    leftLeg.zRot = 0.1f;
                    rightLeg.zRot = -0.1f;
                } else {
                    // Sitting or in cart: vanilla-style sit pose
                    // Legs bent forward at the hip, feet dangling downward
                    leftLeg.xRot = -1.5708f;
                    rightLeg.xRot = -1.5708f;
                    leftLeg.yRot = 0.0f;
                    rightLeg.yRot = 0.0f;
                    leftLeg.zRot = 0.0f;
                    rightLeg.zRot = 0.0f;
                }
            }
        }
    }

    /**
     * Per-tool swing animation.  Each tool type has a distinct motion arc:
     * overhead strikes, low scoops, diagonal chops and slashes, etc.
     */
    private void applyToolPose(WorkToolAnimator.ToolKind kind, float ageInTicks) {
        // The body rotations set here are never reset by this method, so kinds that leave
        // body.yRot untouched keep the rest value restored at the start of setupAnim.
        switch (kind) {
            case PICKAXE -> {
                // Overhead pickaxe swing: arms raise high then strike down
                float strike = Mth.sin(ageInTicks * 0.6f) * 0.5f + 0.5f;
                arms.xRot = -2.4f + strike * 1.6f;  // -2.4 → -0.8
                arms.yRot = 0.0f;
                arms.zRot = 0.0f;
                body.xRot = 0.15f - strike * 0.25f;  // forward lean on strike
            }
            case SHOVEL -> {
                // Low sweeping scoop: arms move in a wide forward arc
                float scoop = Mth.sin(ageInTicks * 0.45f) * 0.5f + 0.5f;
                arms.xRot = -0.9f + scoop * 0.8f;  // -0.9 → -0.1
                arms.yRot = 0.0f;
                arms.zRot = 0.0f;
                body.xRot = 0.25f + scoop * 0.15f;
            }
            case AXE -> {
                // Chopping wood: overhead swing along a diagonal
                float chop = Mth.sin(ageInTicks * 0.55f) * 0.5f + 0.5f;
                arms.xRot = -1.9f + chop * 1.3f;  // -1.9 → -0.6
                arms.yRot = -0.5f + chop * 1.0f;  // left → right diagonal swing
                arms.zRot = 0.2f - chop * 0.4f;
                body.xRot = 0.1f;
                body.yRot = -0.2f + chop * 0.4f;
            }
            case HOE -> {
                // Tilling soil: smooth downward sweep
                float sweep = Mth.sin(ageInTicks * 0.5f) * 0.5f + 0.5f;
                arms.xRot = -1.2f + sweep * 0.9f;  // -1.2 → -0.3
                arms.yRot = 0.0f;
                arms.zRot = 0.0f;
                body.xRot = 0.2f;
            }
            case SWORD -> {
                // Sword slash: diagonal cross swing
                float slash = Mth.sin(ageInTicks * 0.7f) * 0.5f + 0.5f;
                arms.xRot = -1.6f + slash * 1.4f;  // -1.6 → -0.2 (diagonal)
                arms.yRot = -0.6f + slash * 1.2f;
                arms.zRot = 0.0f;
                body.xRot = 0.05f;
                body.yRot = -0.3f + slash * 0.5f;
            }
            case SHEARS -> {
                // Snip-snip motion for shearing
                float snip = Mth.sin(ageInTicks * 0.9f) * 0.5f + 0.5f;
                arms.xRot = -1.0f + snip * 0.3f;  // subtle up/down
                arms.yRot = 0.0f;
                arms.zRot = 0.0f;
                body.xRot = 0.1f;
            }
            default -> {
                // Generic swing for hammer, saw, brush, bucket, or unknown tools
                float swing = Mth.sin(ageInTicks * 0.5f) * 0.5f + 0.5f;
                arms.xRot = -1.5f + swing * 1.0f;  // -1.5 → -0.5
                arms.yRot = 0.0f;
                arms.zRot = 0.0f;
            }
        }
    }
}

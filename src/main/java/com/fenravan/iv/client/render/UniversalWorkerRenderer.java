/*
 * Draws land-based worker mobs with the arm-capable worker model and the same villager texture for
 * every entity. Riding workers are lowered inside a pushed pose, and the chat bubble is drawn
 * after that pose is restored. The nested layer attaches the held work tool to the model's right
 * arm, so the tool follows whatever arm pose the model set for that frame.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.client.renderer.BridgeCrossbowHandOverlay;
import com.fenravan.iv.pathfinding.terrain.BridgeCapableMob;
import com.fenravan.iv.setup.ClientSetup;
import com.fenravan.iv.world.entity.MinerEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Universal renderer for land-based worker entities.
 * Lowers the model while riding, renders the held work tool and chat bubbles.
 */
public class UniversalWorkerRenderer<T extends PathfinderMob> extends MobRenderer<T, WorkerWithArmsModel<T>> {
    private final ResourceLocation texture;

    public UniversalWorkerRenderer(EntityRendererProvider.Context ctx, String textureName, String displayName) {
        super(ctx, new WorkerWithArmsModel<>(ctx.bakeLayer(ClientSetup.WORKER_LAYER)), 0.5f);
        this.texture = ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");
        
        this.addLayer(new WorkToolLayer(this));
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Lower the model while riding
        boolean seated = entity.isPassenger();
        // The seated flag is read once so the push here and the pop below always pair up within
        // this call.
        if (seated) {
            poseStack.pushPose();
            poseStack.translate(0.0, -0.4, 0.0);
        }

        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);

        // Popping before the chat bubble means the bubble is placed at the unlowered height, even
        // for riding workers.
        if (seated) poseStack.popPose();

        // Render chat bubble
        ChatBubbleRenderer.renderChatBubble(entity, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return this.texture;
    }

    public class WorkToolLayer extends RenderLayer<T, WorkerWithArmsModel<T>> {
        public WorkToolLayer(UniversalWorkerRenderer<T> renderer) { super(renderer); }
        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Climbing miners render no tool at all.
            if (entity instanceof MinerEntity miner && miner.isClimbing()) return;
            WorkToolAnimator.ToolKind kind = VisualWorkToolResolver.resolveKind(entity);
            // The bridge crossbow case needs both the charging flag and a real crossbow in the
            // main hand; only then is the main hand stack drawn instead of the resolved work tool.
            boolean bridgeCrossbow = entity instanceof BridgeCapableMob bridge && bridge.isBridgeCrossbowCharging() && entity.getMainHandItem().is(Items.CROSSBOW);
            ItemStack stack = bridgeCrossbow
                    ? entity.getMainHandItem()
                    : VisualWorkToolResolver.resolveStack(entity, kind);
            if (stack.isEmpty()) return;

            WorkToolAnimator.ToolKind actualKind =
                    WorkToolAnimator.detectToolKind(stack);
            // Pose kind priority: bridge crossbow gives HAND; otherwise the resolved kind, unless
            // it is NONE; then the kind detected from the stack; otherwise HAND. For example, a
            // resolved kind of NONE and a detected kind of NONE give HAND.
            WorkToolAnimator.ToolKind renderKind = bridgeCrossbow
                    ? WorkToolAnimator.ToolKind.HAND
                    : kind != WorkToolAnimator.ToolKind.NONE
                            ? kind
                            : actualKind != WorkToolAnimator.ToolKind.NONE
                                    ? actualKind
                                    : WorkToolAnimator.ToolKind.HAND;

            poseStack.pushPose();
            // Root is applied before the right arm, because the arm's rotation is relative to its
            // parent; the item then sits in the animated hand.
            this.getParentModel().root().translateAndRotate(poseStack);
            this.getParentModel().getRightArm().translateAndRotate(poseStack);
            VillagerToolPose.applyItemTransform(poseStack, renderKind, false);
            Minecraft.getInstance().getItemRenderer().renderStatic(entity, stack, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false, poseStack, buffer, entity.level(), packedLight, OverlayTexture.NO_OVERLAY, entity.getId());
            // The bolt is drawn under the same arm transform, so it must come before popPose.
            if (bridgeCrossbow) {
                BridgeCrossbowHandOverlay.renderBoltInItemModel(
                        poseStack, buffer, packedLight, stack, entity, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, false);
            }
            poseStack.popPose();
        }
    }
}

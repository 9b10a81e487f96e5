/*
 * Draws the spy mob with the worker-with-arms model and the villager texture, and hides it from
 * every viewer except its owner while stealth is active. Both render and isBodyVisible decide
 * through isLocalPlayerOwner, which matches the entity's synced owner UUID against the local
 * player's UUID.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.render.WorkerWithArmsModel;
import com.fenravan.iv.setup.ClientSetup;
import com.fenravan.iv.world.entity.SpyEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class SpyEntityRenderer extends MobRenderer<SpyEntity, WorkerWithArmsModel<SpyEntity>> {

    private static final ResourceLocation TEXTURE =
        ResourceLocation.withDefaultNamespace("textures/entity/villager/villager.png");

    public SpyEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new WorkerWithArmsModel<>(context.bakeLayer(ClientSetup.WORKER_LAYER)), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(SpyEntity entity) {
        return TEXTURE;
    }

    @Override
    public void render(SpyEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // A non-owner sees nothing while stealth is on, because skipping super.render also skips
        // everything the parent draws, such as the name tag.
        if (entity.isStealthActive() && !isLocalPlayerOwner(entity)) {
            return;
        }
        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    @Override
    protected boolean isBodyVisible(SpyEntity entity) {
        // The owner always sees the body, stealth or not.
        if (isLocalPlayerOwner(entity)) return true;
        return !entity.isStealthActive();
    }

    @Override
    protected float getWhiteOverlayProgress(SpyEntity entity, float partialTicks) {
        // Zero keeps the white flash overlay off in every state.
        return 0.0f;
    }

    private boolean isLocalPlayerOwner(SpyEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        // With no local player yet, nobody counts as owner, so stealth hides the spy.
        if (mc.player == null) return false;
        UUID ownerUUID = entity.getSyncedOwnerUUID();
        // A spy with no synced owner has no owner view, so stealth hides it from every client.
        return ownerUUID != null && ownerUUID.equals(mc.player.getUUID());
    }
}

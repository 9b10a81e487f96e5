/*
 * Draws every bullet from one mesh held in a static field, built on the first render with its
 * sprites looked up at that moment and rebuilt only after clearCache empties the field. Each frame
 * the mesh is turned by the yaw and pitch interpolated between the previous and current tick, then
 * drawn with an entity cutout, no-cull render type on the block atlas.
 */
package com.fenravan.iv.client.renderer.weapon;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.entity.BulletEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * A bullet in flight: a brass round with a copper tip, pointing along its flight.
 */
public class BulletRenderer extends EntityRenderer<BulletEntity> {
    /** Built once and shared by every instance; textures are baked in, so clear it on reload. */
    private static CachedMeshRenderer.PrecomputedMesh cachedMesh;

    public BulletRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    public static void clearCache() {
        cachedMesh = null;
    }

    @Override
    public void render(BulletEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        if (cachedMesh == null) {
            CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
            // Brass body from z -0.08 to 0.03 with radius 0.018 and eight sides; the copper tip
            // continues from 0.03 to 0.07, making a round 0.15 long.
            b.tubeSprite(0, 0, -0.08f, 0, 0, 0.03f, 0.018f, 8, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/gold_block")));
            b.tubeSprite(0, 0, 0.03f, 0, 0, 0.07f, 0.018f, 0.004f, 8, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/copper_block")));
            mesh.endBuild();
            // Stored only after endBuild, so the field never holds a half-built mesh.
            cachedMesh = mesh;
        }
        poseStack.pushPose();
        // The mesh points along +Z; it is turned to the flight direction.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));

        cachedMesh.renderEntity(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BulletEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}

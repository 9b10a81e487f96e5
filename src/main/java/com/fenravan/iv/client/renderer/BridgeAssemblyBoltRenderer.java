/*
 * Draws the flying bridge bolt entity from one mesh shared by all instances in a static field. The
 * mesh is built on first render from four parts laid along the Z axis, with their sprites baked
 * in. Each frame it is turned by the yaw and pitch interpolated between the last and current tick,
 * then replayed into an entity cutout layer on the block atlas.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.BridgeAssemblyBoltEntity;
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
 * The bridge assembly bolt: a heavy ballista bolt with an iron head and the coiled bridge cable behind it.
 */
public class BridgeAssemblyBoltRenderer extends EntityRenderer<BridgeAssemblyBoltEntity> {
    /** Built once and shared by every instance; textures are baked in, so clear it on reload. */
    private static CachedMeshRenderer.PrecomputedMesh cachedMesh;

    public BridgeAssemblyBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No ground shadow is drawn for the bolt.
        this.shadowRadius = 0.0F;
    }

    public static void clearCache() {
        cachedMesh = null;
    }

    @Override
    public void render(BridgeAssemblyBoltEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        if (cachedMesh == null) {
            CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
            // Sprites are passed at build time, so atlas UVs are stored in the mesh and draw
            // leaves them as they are.
            b.cylinderZSprite(-0.8f, 0.5f, 0, 0, 0.035f, 8, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/oak_planks")));
            // An end radius of 0 makes this a cone that tapers to a point at z 0.75, ahead of the
            // shaft's end at 0.5.
            b.tubeSprite(0, 0, 0.5f, 0, 0, 0.75f, 0.08f, 0.0f, 8, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/iron_block")));
            b.cylinderZSprite(-0.6f, -0.3f, 0, 0, 0.08f, 10, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/brown_wool")));
            b.boxSprite(-0.12f, -0.005f, -0.8f, 0.12f, 0.005f, -0.55f, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/white_wool")));
            mesh.endBuild();
            cachedMesh = mesh;
        }
        poseStack.pushPose();
        // The mesh points along +Z; it is turned to the flight direction.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));
        // Pitch is negated and multiplied after yaw, so it acts first on the mesh, which points
        // along +Z.
        poseStack.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));

        cachedMesh.renderEntity(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        // Called after the pop, so the base renderer works in the unrotated entity frame.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(BridgeAssemblyBoltEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}

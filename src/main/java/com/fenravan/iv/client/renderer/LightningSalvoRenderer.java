/*
 * Draws the lightning salvo projectile from one mesh that is built on first use and shared by all
 * instances through a static field. The mesh is turned to the entity's interpolated yaw and pitch
 * and scaled by its calibre, then drawn from the block atlas through an entity render type. The
 * base class render runs after the pose is popped.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.LightningSalvoEntity;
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
 * The lightning salvo bolt: a glowing core with a spiked head, sized by its calibre.
 */
public class LightningSalvoRenderer extends EntityRenderer<LightningSalvoEntity> {
    /** Built once and shared by every instance; textures are baked in, so clear it on reload. */
    private static CachedMeshRenderer.PrecomputedMesh cachedMesh;

    public LightningSalvoRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow under the bolt.
        this.shadowRadius = 0.0F;
    }

    /**
     * Dropping the mesh makes the next render rebuild it, picking up the sprites current at that
     * time.
     */
    public static void clearCache() {
        cachedMesh = null;
    }

    @Override
    public void render(LightningSalvoEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        if (cachedMesh == null) {
            CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
            // Each part's sprite is looked up when the mesh is built and stored in it, which is
            // why the mesh has to be cleared when textures reload.
            b.sphereSprite(0, 0, 0, 0.12f, 8, 6, 0f, 0.7f, 0.85f, 1f, 1f, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/light_blue_concrete")));
            b.tubeSprite(0, 0, -0.45f, 0, 0, 0, 0.01f, 0.08f, 8, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/white_concrete")));
            b.tubeSprite(0, 0, 0.1f, 0, 0, 0.3f, 0.06f, 0.0f, 8, SpriteCache.get(ResourceLocation.withDefaultNamespace("block/white_concrete")));
            mesh.endBuild();
            cachedMesh = mesh;
        }
        poseStack.pushPose();
        // The mesh points along +Z; it is turned to the flight direction.
        poseStack.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, entity.yRotO, entity.getYRot())));
        // Yaw is applied first, then pitch is negated, so positive pitch tips the +Z nose in the
        // opposite rotational direction about X.
        poseStack.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
        // Calibres below 0.5 are raised to 0.5, so a calibre of 0.2 draws at half size and a
        // calibre of 2 at double size.
        float size = Math.max(0.5F, entity.getCalibre());
        poseStack.scale(size, size, size);
        // The sprites come from the block atlas, so the cutout render type is bound to that atlas;
        // no culling keeps the open tube ends visible from inside.
        cachedMesh.renderEntity(poseStack, buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        // Called after the pop, so whatever the base class draws is not rotated or scaled with the
        // bolt.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(LightningSalvoEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}

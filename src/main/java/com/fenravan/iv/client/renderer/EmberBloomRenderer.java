/*
 * Renders an ember bloom entity as a grenade-shaped stack of tubes, built once into a static
 * CachedMeshRenderer mesh that every instance shares. Each frame it turns that mesh to the
 * entity's yaw and pitch, interpolated between ticks, and draws it with the entity's own light.
 * clearCache drops the mesh so the next render rebuilds it with fresh sprite lookups.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.EmberBloomEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

public class EmberBloomRenderer extends EntityRenderer<EmberBloomEntity> {
    /** Cached static grenade mesh. */
    private static CachedMeshRenderer.PrecomputedMesh cachedBomb;

    public EmberBloomRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static void clearCache() {
        cachedBomb = null;
    }

    /**
     * The mesh's long axis runs along x from -0.34 to 0.34, and the pose rotations in render turn
     * that axis.
     */
    private void ensureCacheBuilt() {
        if (cachedBomb != null) {
            return;
        }
        CachedMeshRenderer.PrecomputedMesh cache = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = cache.beginBuild();

        TextureAtlasSprite white = getSprite("block/quartz_block_side");
        TextureAtlasSprite mid = getSprite("block/blackstone");

        // Light core with dark ribs along its length, plus an end cap.
        mb.tubeSprite(-0.34f, 0.0f, 0.0f, 0.34f, 0.0f, 0.0f, 0.05f, 0.05f, 10, white);
        for (int i = 0; i < 7; i++) {
            // Ribs are centred in seven equal slices, and their radius bulges toward the middle: i
            // = 3 gives t = 0.5 and r = 0.13, while i = 0 gives t ≈ 0.071 and r ≈ 0.083. Each rib
            // is 0.024 long and narrows to 92% of r at its far end.
            float t = (i + 0.5f) / 7.0f;
            float x = -0.34f + t * 0.68f;
            float r = 0.07f + 0.06f * (float) Math.sin(Math.PI * t);
            mb.tubeSprite(x - 0.012f, 0.0f, 0.0f, x + 0.012f, 0.0f, 0.0f, r, r * 0.92f, 12, mid);
        }

        // The cap overlaps the core at the negative end, from -0.36 to -0.3, tapering from 0.075
        // to 0.06.
        mb.tubeSprite(-0.36f, 0.0f, 0.0f, -0.3f, 0.0f, 0.0f, 0.075f, 0.06f, 12, white);

        cache.endBuild();
        // The field is set only after endBuild, so the cachedBomb null check in ensureCacheBuilt
        // never sees a half-built mesh.
        cachedBomb = cache;
    }

    @Override
    public void render(EmberBloomEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int light) {
        if (entity == null || entity.isRemoved()) {
            return;
        }
        super.render(entity, entityYaw, partialTick, poseStack, buffer, light);
        ensureCacheBuilt();

        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        poseStack.pushPose();
        // Interpolating between the previous and current rotation keeps the turn smooth between
        // ticks.
        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // Yaw about Y, offset by 90 degrees, lines the mesh's x-axis up with the entity's heading;
        // pitch is then applied about Z to tilt it.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw + 90.0f));
        poseStack.mulPose(Axis.ZP.rotationDegrees(pitch));
        cachedBomb.renderEntity(poseStack, vertexConsumer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    private static TextureAtlasSprite getSprite(String path) {
        // Sprites are looked up through SpriteCache by path in the default namespace.
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(EmberBloomEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}

/*
 * Draws the Brood Pod projectile from one static mesh, built once from block-atlas sprites and
 * then reused for every entity and frame. Each render checks that the mesh exists, turns the pose
 * stack to the entity's interpolated yaw and pitch, and replays the mesh into a cutout buffer.
 * clearCache drops the mesh so the next render builds it again, picking up fresh sprites.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.PhantomMesh;
import com.fenravan.iv.world.entity.BroodPodEntity;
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

/**
 * Renders a Brood Pod projectile as a bone ribcage with two mirrored membrane
 * wings and two glowing eyes. Single cutout draw on the block atlas. The mesh
 * is cached on first use.
 */
public class BroodPodRenderer extends EntityRenderer<BroodPodEntity> {

    /**
     * Static, so all renderer instances share one mesh; null means it has not been built yet or
     * was cleared.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBomb = null;

    public BroodPodRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Only forgets the mesh; the rebuild happens lazily in the next render call.
     */
    public static void clearCache() {
        cachedBomb = null;
    }

    private void ensureCacheBuilt() {
        if (cachedBomb != null) return;

        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        TextureAtlasSprite boneTex = getSprite("block/quartz_block_side");
        TextureAtlasSprite membraneTex = getSprite("block/blackstone");
        TextureAtlasSprite glowTex = getSprite("block/shroomlight");

        // Ribcage whose radius swells toward the middle along its length.
        PhantomMesh.ribcage(mb, -0.28F, 0.34F, 0.0F, 0.0F, 5,
                t -> 0.05F + 0.10F * (float) Math.sin(Math.PI * t), 0.1F, boneTex,
                membraneTex);

        // Membrane wings, mirrored on both sides.
        for (int side = 0; side < 2; side++) {
            // The sign flips only the Z values, so side 0 builds the +Z wing and side 1 its mirror
            // image on -Z.
            float s = side == 0 ? 1.0F : -1.0F;
            PhantomMesh.membraneWing(mb, -0.18F, 0.12F, 0.06F * s,
                    0.10F, 0.30F, 0.52F * s, 0.030F, 0.045F, 0.016F, 4, 0.06F,
                    boneTex, membraneTex);
        }

        // Two eyes on the hull flanks.
        PhantomMesh.eye(mb, -0.26F, 0.05F, 0.05F, 0.028F, membraneTex, glowTex);
        // Same as the first eye except for the negated Z, which places it on the opposite flank.
        PhantomMesh.eye(mb, -0.26F, 0.05F, -0.05F, 0.028F, membraneTex, glowTex);

        // The field is set only after endBuild, so a later render never replays a mesh that is
        // half built.
        mesh.endBuild();
        cachedBomb = mesh;
    }

    @Override
    public void render(BroodPodEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        // Removed or null entities draw nothing, not even the base renderer's output.
        if (entity == null || entity.isRemoved()) return;
        // The base render runs before pushPose, so anything it draws is not affected by the
        // rotations below.
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        ps.pushPose();

        // Orient along the interpolated entity rotation (+X local forward).
        float yaw = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // The +90 offset lines local +X up with the entity's facing; at yaw 0 the mesh is turned
        // 90 degrees about Y.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90F));
        // Pitch is applied after yaw, so it tilts the nose about the already turned Z axis.
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        // Every part of the mesh, glowing eyes included, is drawn with the entity's light value
        // and no hurt overlay.
        cachedBomb.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        ps.popPose();
    }

    /** Resolve a block-atlas sprite via SpriteCache. */
    private static TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public ResourceLocation getTextureLocation(BroodPodEntity entity) {
        // All sprites come from the block atlas, so that atlas is reported as the texture.
        return InventoryMenu.BLOCK_ATLAS;
    }
}

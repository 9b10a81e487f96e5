/*
 * Draws a flying sculk lance entity as a mesh built from sculk block sprites, plus two pulsing
 * translucent glow boxes at its tail. The mesh is kept in a static cache that every renderer
 * instance shares. Each render call builds the cache if it is empty, turns the pose to the
 * interpolated yaw and pitch, and draws the cached body in a cutout buffer. It then layers the
 * glow on top before restoring the pose; clearCache drops the mesh so the next frame rebuilds it.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.model.SculkMesh;
import com.fenravan.iv.client.renderer.model.WeaponPalette;
import com.fenravan.iv.world.entity.SculkLanceEntity;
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

public class SculkLanceRenderer extends EntityRenderer<SculkLanceEntity> {
    private static final float NOSE_LENGTH = 0.5f;
    private static final float BODY_LENGTH = 2.0f;
    private static final float ENGINE_LENGTH = 0.35f;
    private static final float NOZZLE_LENGTH = 0.2f;
    /**
     * Sums to 3.05 blocks, so with tailX at -1.525 the mesh runs from -1.525 to +1.525 on X and
     * the entity origin sits at its midpoint.
     */
    private static final float TOTAL_LENGTH = NOSE_LENGTH + BODY_LENGTH + ENGINE_LENGTH + NOZZLE_LENGTH;

    /**
     * Static, so one mesh serves every instance; null means not yet built or cleared.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedBody;

    public SculkLanceRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    public static void clearCache() {
        cachedBody = null;
    }

    private void ensureCacheBuilt() {
        if (cachedBody != null) return;

        TextureAtlasSprite crust = SpriteCache.get(WeaponPalette.loc("block/sculk"));
        TextureAtlasSprite bone = SpriteCache.get(WeaponPalette.loc("block/sculk_catalyst_top"));
        TextureAtlasSprite vein = SpriteCache.get(WeaponPalette.loc("block/sculk_vein"));
        float tailX = -TOTAL_LENGTH * 0.5f;

        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();

        SculkMesh.Params pod = SculkMesh.Params.spore(TOTAL_LENGTH);
        SculkMesh.pod(mb, pod, tailX, 0f, 0f, crust, bone);
        SculkMesh.tendrils(mb, pod, tailX, 0f, 0f, 24301L, crust);
        // Vein rings sit at t = 0.25, 0.5 and 0.75, which is x = -0.7625, 0 and 0.7625. The radius
        // factor 0.62 + 0.42 * (1 - |t - 0.33|) peaks at t = 0.33, so t = 0.25 gives about 1.006
        // times the girth and t = 0.75 about 0.864.
        for (int i = 1; i <= 3; i++) {
            float t = i / 4.0f;
            SculkMesh.veinRing(mb, SculkMesh.Axis.X, tailX + TOTAL_LENGTH * t, 0f, 0f,
                    pod.girth() * (0.62f + 0.42f * (1.0f - Math.abs(t - 0.33f))),
                    0.022f, 12, 4517 + i, vein);
        }

        mesh.endBuild();
        // Assigned only after endBuild, so the null check above skips building only once the mesh
        // is complete.
        cachedBody = mesh;
    }

    @Override
    public void render(SculkLanceEntity entity, float entityYaw, float partialTick, PoseStack ps, MultiBufferSource buffer, int light) {
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        ps.pushPose();

        // rotLerp interpolates across the ±180 wrap, so a turn from 179 to -179 goes the short
        // way; pitch does not wrap, so a plain lerp suffices.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());

        // At yaw 0 the -90 turn sends the mesh's +X end, opposite the tail, to +Z; the Z rotation
        // then tilts that axis by pitch.
        ps.mulPose(Axis.YP.rotationDegrees(yaw - 90.0f));
        ps.mulPose(Axis.ZP.rotationDegrees(-pitch));

        cachedBody.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Pulse swings between 0.5 and 1.0 with the entity's age. Both glow boxes scale their
        // cross-section by it, and each stays centred on the axis because it starts at minus half
        // its size.
        float pulse = 0.75f + Mth.sin((entity.tickCount + partialTick) * 0.35f) * 0.25f;
        float tailX = -TOTAL_LENGTH * 0.5f;
        VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        VehicleGeometryHelper.renderGlowBox(ps, glow, tailX - 0.10f, -0.11f * pulse, -0.11f * pulse,
                0.30f, 0.22f * pulse, 0.22f * pulse, 40, 220, 210, 150, light);
        VehicleGeometryHelper.renderGlowBox(ps, glow, tailX - 0.04f, -0.06f * pulse, -0.06f * pulse,
                0.18f, 0.12f * pulse, 0.12f * pulse, 190, 255, 245, 210, light);

        ps.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(SculkLanceEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}

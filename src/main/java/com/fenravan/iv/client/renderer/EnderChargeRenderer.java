/*
 * Draws a spinning ender-charge projectile from three meshes kept in static fields and shared by
 * every renderer instance: a textured shell sphere, a smaller glowing core sphere and a cage of
 * three perpendicular rings of tube segments. The meshes are built on the first render and kept
 * until clearCache empties them. Each frame derives a clock from the entity's tick count plus
 * partial tick. It then draws each mesh under its own pushed pose, so one mesh's rotation or scale
 * never leaks into the others.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.EnderChargeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

public class EnderChargeRenderer extends EntityRenderer<EnderChargeEntity> {
    private static final float PEARL_RADIUS = 0.26F;

    /**
     * ensureCacheBuilt fills all three meshes together but tests only this one, so the three are
     * either all set or all null.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedShell;
    private static CachedMeshRenderer.PrecomputedMesh cachedCore;
    private static CachedMeshRenderer.PrecomputedMesh cachedCage;

    public EnderChargeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.3F;
    }

    /**
     * Nulls all three meshes so the next render rebuilds them, sprite lookups included.
     */
    public static void clearCache() {
        cachedShell = null;
        cachedCore = null;
        cachedCage = null;
    }

    private void ensureCacheBuilt() {
        if (cachedShell != null) return;

        cachedShell = sphere(PEARL_RADIUS, 12, 8, 0.40F, 0.30F, 0.62F, 0.55F, getSprite("block/purpur_block"));
        cachedCore = sphere(PEARL_RADIUS * 0.55F, 10, 7, 0.00F, 0.85F, 1.00F, 0.95F, getSprite("block/crying_obsidian"));

        CachedMeshRenderer.PrecomputedMesh cage = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = cage.beginBuild();
        TextureAtlasSprite spark = getSprite("block/amethyst_block");
        int seg = 20;
        // The rings sit outside the shell: 0.26 × 1.35 gives a radius of about 0.351.
        float r = PEARL_RADIUS * 1.35F;
        for (int ring = 0; ring < 3; ring++) {
            for (int i = 0; i < seg; i++) {
                // Each of the 20 segments spans 18 degrees, joining the ring points at steps i and
                // i+1; i = 19 ends at 2π, which closes the loop.
                double a1 = 2.0 * Math.PI * i / seg;
                double a2 = 2.0 * Math.PI * (i + 1) / seg;
                float c1 = (float) Math.cos(a1) * r;
                float s1 = (float) Math.sin(a1) * r;
                float c2 = (float) Math.cos(a2) * r;
                float s2 = (float) Math.sin(a2) * r;
                // Ring 0 lies in the XY plane, ring 1 in XZ and ring 2 in YZ, giving three
                // mutually perpendicular circles around the origin.
                switch (ring) {
                    case 0 -> mb.tubeSprite(c1, s1, 0f, c2, s2, 0f, 0.018f, 4, spark);
                    case 1 -> mb.tubeSprite(c1, 0f, s1, c2, 0f, s2, 0.018f, 4, spark);
                    default -> mb.tubeSprite(0f, c1, s1, 0f, c2, s2, 0.018f, 4, spark);
                }
            }
        }
        cage.endBuild();
        cachedCage = cage;
    }

    private CachedMeshRenderer.PrecomputedMesh sphere(float radius, int segments, int rings,
                                                       float shading, float r, float g, float b,
                                                       TextureAtlasSprite sprite) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        mesh.beginBuild().sphereSprite(0, 0, 0, radius, segments, rings, shading, r, g, b, 1.0F, sprite);
        mesh.endBuild();
        return mesh;
    }

    @Override
    public void render(EnderChargeEntity charge, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        if (charge == null || charge.isRemoved()) return;

        super.render(charge, entityYaw, partialTick, ps, buffer, light);
        ensureCacheBuilt();

        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Clock in ticks; adding partialTick keeps the motion smooth between game ticks.
        float time = charge.tickCount + partialTick;

        ps.pushPose();

        ps.pushPose();
        // The shell turns 2.4 degrees per tick about Y and 1.6 about X, so after 10 ticks it has
        // yawed 24 and pitched 16 degrees.
        ps.mulPose(Axis.YP.rotationDegrees(time * 2.4F));
        ps.mulPose(Axis.XP.rotationDegrees(time * 1.6F));
        cachedShell.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        // Scale swings between 0.82 and 1.18, so the core radius of 0.143 (0.26 × 0.55) ranges
        // from about 0.117 to 0.169, with a period of 2π/0.7, roughly 9 ticks.
        float pulse = 1.0F + Mth.sin(time * 0.7F) * 0.18F;
        ps.pushPose();
        ps.scale(pulse, pulse, pulse);
        // 15728880 is the packed full-brightness light value, so the core and cage glow whatever
        // world light the shell receives.
        cachedCore.renderEntity(ps, vc, 15728880, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        ps.pushPose();
        // The cage spins the opposite way about Y and faster than the shell, at 7.5 degrees per
        // tick, plus 4.5 degrees per tick about Z.
        ps.mulPose(Axis.YP.rotationDegrees(-time * 7.5F));
        ps.mulPose(Axis.ZP.rotationDegrees(time * 4.5F));
        cachedCage.renderEntity(ps, vc, 15728880, OverlayTexture.NO_OVERLAY);
        ps.popPose();

        ps.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(EnderChargeEntity entity) {
        // Matches the atlas the vertex buffer is bound to, which is where every sprite here comes
        // from.
        return InventoryMenu.BLOCK_ATLAS;
    }

    private TextureAtlasSprite getSprite(String path) {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.withDefaultNamespace(path));
    }
}

/*
 * Renders a fireball entity as three textured spheres nested by radius. Each sphere is spun by two
 * time-driven rotations and drawn full-bright. The three meshes are static and shared by every
 * renderer instance. They are built on the first render from block-atlas sprites, and `clearCache`
 * drops them so the next render rebuilds all three. Normally all layers are scaled together by a
 * sine pulse. While the entity reports positive split ticks, `renderSplit` draws two offset copies
 * of the shell and middle layers around a growing core instead.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.GhastFireballEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Quaternionf;

/**
 * Ghast fireball — three nested, independently spinning sphere layers.
 *
 * <p><b>Salvo:</b> while {@link GhastFireballEntity#getSplitTicks()} > 0 the ball is
 * drawn parting into two halves.
 */
public class GhastFireballRenderer extends EntityRenderer<GhastFireballEntity> {

    /**
     * Radii in blocks before any pulse or split scaling; core < mid < shell, so each outer layer
     * encloses the inner ones.
     */
    private static final float CORE_RADIUS = 0.34F;
    private static final float MID_RADIUS = 0.55F;
    private static final float SHELL_RADIUS = 0.78F;

    /**
     * Null means not built. `ensureCacheBuilt` tests only `cachedCore`, so all three fields must
     * be set together and cleared together.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedCore;
    private static CachedMeshRenderer.PrecomputedMesh cachedMid;
    private static CachedMeshRenderer.PrecomputedMesh cachedShell;

    public GhastFireballRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.5F;
    }

    /**
     * Nulling `cachedCore` is what makes the next `ensureCacheBuilt` call rebuild all three
     * meshes.
     */
    public static void clearCache() {
        cachedCore = null;
        cachedMid = null;
        cachedShell = null;
    }

    private void ensureCacheBuilt() {
        if (cachedCore != null) return;

        TextureAtlasSprite moteSprite = getSprite("block/shroomlight");
        // Outer layers use fewer sectors and stacks (12×8, 10×7, 9×6) as the radius grows; the RGB
        // values are vertex tints on the sprite.
        cachedCore = sphere(CORE_RADIUS, 12, 8, moteSprite, 1.00F, 1.00F, 0.92F);

        TextureAtlasSprite plasmaSprite = getSprite("block/magma");
        cachedMid = sphere(MID_RADIUS, 10, 7, plasmaSprite, 1.00F, 0.62F, 0.18F);

        TextureAtlasSprite fireSprite = getSprite("block/fire_0");
        cachedShell = sphere(SHELL_RADIUS, 9, 6, fireSprite, 0.95F, 0.32F, 0.07F);
    }

    private CachedMeshRenderer.PrecomputedMesh sphere(
            float radius,
            int sectors,
            int stacks,
            TextureAtlasSprite sprite,
            float r,
            float g,
            float b) {
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder mb = mesh.beginBuild();
        // The sphere is centred at the origin with alpha 1, so its position comes entirely from
        // the pose stack at draw time.
        mb.sphereSprite(0, 0, 0, radius, sectors, stacks, 0, r, g, b, 1, sprite);
        mesh.endBuild();
        return mesh;
    }

    @Override
    public void render(
            GhastFireballEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight) {
        if (entity == null || entity.isRemoved()) return;
        // Lets the base renderer draw what it adds, such as a name tag, before the meshes.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        ensureCacheBuilt();

        // Cutout without culling on the block atlas, so atlas sprites can be used and the inner
        // faces of each sphere stay visible.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Ticks plus the fractional partial tick, so spins and pulses move smoothly between game
        // ticks.
        float time = entity.tickCount + partialTick;

        int splitTicks = salvoSplitTicks(entity);
        // The split view fully replaces the normal draw for those frames.
        if (splitTicks > 0) {
            renderSplit(poseStack, vc, time, splitTicks);
            return;
        }

        // Scale swings between 0.93 and 1.07, one cycle about every 14 ticks (2π / 0.45).
        float pulse = 1.0F + Mth.sin(time * 0.45F) * 0.07F;
        poseStack.pushPose();
        poseStack.scale(pulse, pulse, pulse);
        // Outermost first; each layer has its own axes and speeds so the layers visibly drift
        // against each other.
        drawLayer(poseStack, vc, cachedShell, Axis.YP.rotationDegrees(time * 3.1F), Axis.XP.rotationDegrees(time * 1.7F));
        drawLayer(poseStack, vc, cachedMid, Axis.ZP.rotationDegrees(-time * 4.6F), Axis.YP.rotationDegrees(time * 2.3F));
        drawLayer(poseStack, vc, cachedCore, Axis.XP.rotationDegrees(time * 6.2F), Axis.ZP.rotationDegrees(time * 3.8F));
        poseStack.popPose();
    }

    private static int salvoSplitTicks(GhastFireballEntity entity) {
        return entity.getSplitTicks();
    }

    /**
     * Two smaller counter-spinning balls moving apart plus a flaring shared core
     * (progress grows as splitTicks counts down).
     */
    private void renderSplit(PoseStack poseStack, VertexConsumer vc, float time, int splitTicks) {
        // With a duration of 20 and `splitTicks` 15: progress 0.25, gap 0.2875, shrink 0.9125.
        // Because `splitTicks` > 0 here, progress stays below 1.
        float progress = 1.0F - splitTicks / (float) GhastFireballEntity.splitDuration();
        float gap = progress * 1.15F;
        float shrink = 1.0F - progress * 0.35F;

        for (int half = 0; half < 2; half++) {
            // The halves are mirrored through the centre: `dir` flips both the offset and the spin
            // direction.
            float dir = half == 0 ? 1.0F : -1.0F;
            poseStack.pushPose();
            // Each half moves along the diagonal (1, 0.35, 0.5) × gap, so the halves separate in
            // all three axes.
            poseStack.translate(dir * gap, dir * gap * 0.35F, dir * gap * 0.50F);
            // The halves start at 70% size and shrink to about 45% (0.70 × 0.65) as progress nears
            // 1.
            poseStack.scale(shrink * 0.70F, shrink * 0.70F, shrink * 0.70F);
            poseStack.mulPose(Axis.ZP.rotationDegrees(time * 11.0F * dir));
            poseStack.mulPose(Axis.XP.rotationDegrees(time * 7.0F * dir));
            drawLayer(poseStack, vc, cachedShell, Axis.YP.rotationDegrees(time * 3.1F), Axis.XP.rotationDegrees(time * 1.7F));
            drawLayer(poseStack, vc, cachedMid, Axis.ZP.rotationDegrees(-time * 4.6F), Axis.YP.rotationDegrees(time * 2.3F));
            poseStack.popPose();
        }

        poseStack.pushPose();
        // The core grows from 1× toward 2.4× and spins faster than in the normal view (14/9 versus
        // 6.2/3.8 degrees per tick).
        float flare = 1.0F + progress * 1.40F;
        poseStack.scale(flare, flare, flare);
        drawLayer(poseStack, vc, cachedCore, Axis.XP.rotationDegrees(time * 14.0F), Axis.ZP.rotationDegrees(time * 9.0F));
        poseStack.popPose();
    }

    private void drawLayer(
            PoseStack poseStack,
            VertexConsumer vc,
            CachedMeshRenderer.PrecomputedMesh mesh,
            Quaternionf spinA,
            Quaternionf spinB) {
        // The push/pop keeps each layer's spin from compounding into the next layer. `spinA` is
        // applied before `spinB`, and swapping them changes the motion.
        poseStack.pushPose();
        poseStack.mulPose(spinA);
        poseStack.mulPose(spinB);
        // Full-bright light ignores world lighting, so the ball looks lit in dark places.
        mesh.renderEntity(poseStack, vc, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(GhastFireballEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    /**
     * Looks the path up in the default namespace on the block atlas; it must be a texture that is
     * stitched into that atlas.
     */
    private TextureAtlasSprite getSprite(String path) {
        return Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.withDefaultNamespace(path));
    }
}

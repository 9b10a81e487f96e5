/*
 * Draws the artillery shell entity from procedural geometry: a rear casing cylinder, a wider body
 * cylinder, a parabolic nose, two raised bands and a flat rear cap, all textured with vanilla
 * block sprites from the block atlas. render does everything in one pass. It rotates the pose to
 * the interpolated flight yaw and pitch, spins the model about its long X axis and reads the pose
 * matrix once. It then hands every face to VehicleGeometryHelper.addQuad or addTri with that
 * matrix and one shared buffer. Part positions along X are chained from the length constants so
 * the shell is centred on the entity.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.ArtilleryShellEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

public class ArtilleryShellRenderer extends EntityRenderer<ArtilleryShellEntity> {
    private static final ResourceLocation BODY_TEX = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation BAND_TEX = ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation BASE_TEX = ResourceLocation.withDefaultNamespace("block/netherite_block");

    private static final ResourceLocation CASING_TEX = ResourceLocation.withDefaultNamespace("block/raw_copper_block");

    /**
     * Casing 0.3 + body 0.9 + nose 0.45 gives a full length of 1.65.
     */
    private static final float BODY_LENGTH = 0.9f;
    private static final float BODY_RADIUS = 0.08f;
    private static final float OGIVE_LENGTH = 0.45f;
    private static final float BAND_WIDTH = 0.03f;
    /**
     * The bands stand 0.008 proud of the body radius, while the casing is 0.005 narrower than the
     * body.
     */
    private static final float BAND_RADIUS = 0.088f;
    private static final float CASING_LENGTH = 0.3f;
    private static final float CASING_RADIUS = 0.075f;

    private static final int SEG = 16;
    private static final int OGIVE_SEG = 8;

    public ArtilleryShellRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void render(ArtilleryShellEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buf, int light) {
        poseStack.pushPose();
        float eY = Mth.lerp(partialTick, entity.getPrevYRot(), entity.getYRot());
        float eP = Mth.lerp(partialTick, entity.getPrevXRot(), entity.getXRot());
        // Yaw is negated and has no 90-degree offset; pitch then tilts the model about Z. Vertices
        // take the rotations in reverse order, so the spin below turns the shell about its own X
        // axis first.
        poseStack.mulPose(Axis.YP.rotationDegrees(-eY));
        poseStack.mulPose(Axis.ZP.rotationDegrees(eP));

        // Spins at 25 degrees per tick, kept smooth between ticks by partialTick. For example,
        // tickCount 4 with partialTick 0.2 gives 105 degrees.
        float spin = (entity.tickCount + partialTick) * 25f;
        poseStack.mulPose(Axis.XP.rotationDegrees(spin));

        VertexConsumer vc = buf.getBuffer(RenderType.entityCutoutNoCull(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS));
        // Read after all rotations, so every face below uses the same final matrix.
        Matrix4f m = poseStack.last().pose();

        TextureAtlasSprite bodySprite = sprite(BODY_TEX);
        TextureAtlasSprite bandSprite = sprite(BAND_TEX);
        TextureAtlasSprite baseSprite = sprite(BASE_TEX);
        TextureAtlasSprite casingSprite = sprite(CASING_TEX);

        // Half of the full length (casing + body + ogive), so the shell is centred
        float halfLen = 0.82500005f;
        // With halfLen 0.825, the casing runs from -0.825 to -0.525, the body from -0.525 to 0.375
        // and the nose from 0.375 to 0.825.
        float casingStart = -halfLen;
        float bodyStart = casingStart + CASING_LENGTH;
        float bodyEnd = bodyStart + BODY_LENGTH;

        // Body cylinder
        for (int i = 0; i < SEG; i++) {
            float y1 = VehicleGeometryHelper.cos(i, SEG) * BODY_RADIUS, z1 = VehicleGeometryHelper.sin(i, SEG) * BODY_RADIUS;
            float y2 = VehicleGeometryHelper.cos(i + 1, SEG) * BODY_RADIUS, z2 = VehicleGeometryHelper.sin(i + 1, SEG) * BODY_RADIUS;
            // The normal is the sum of the two edge directions divided by its own length, so it
            // points out through the middle of the face at unit length.
            float ny = VehicleGeometryHelper.cos(i, SEG) + VehicleGeometryHelper.cos(i + 1, SEG), nz = VehicleGeometryHelper.sin(i, SEG) + VehicleGeometryHelper.sin(i + 1, SEG);
            float nl = (float) Math.sqrt(ny * ny + nz * nz);
            VehicleGeometryHelper.addQuad(vc, m, bodyStart, y1, z1, bodyEnd, y1, z1, bodyEnd, y2, z2, bodyStart, y2, z2, bodySprite, light, 0, ny / nl, nz / nl);
        }

        // Ogive
        float ogiveStart = bodyEnd;
        for (int seg = 0; seg < OGIVE_SEG; seg++) {
            float t1 = (float) seg / OGIVE_SEG, t2 = (float) (seg + 1) / OGIVE_SEG;
            // Uses the same parabola, r = R(1 − t²). Ring 0 goes from radius 0.08 to 0.07875, and
            // the last ring reaches radius 0 at t = 1, closing the tip at X 0.825.
            float r1 = BODY_RADIUS * (1f - t1 * t1), r2 = BODY_RADIUS * (1f - t2 * t2);
            float x1 = ogiveStart + t1 * OGIVE_LENGTH, x2 = ogiveStart + t2 * OGIVE_LENGTH;
            for (int i = 0; i < SEG; i++) {
                float cy1 = VehicleGeometryHelper.cos(i, SEG), sz1 = VehicleGeometryHelper.sin(i, SEG);
                float cy2 = VehicleGeometryHelper.cos(i + 1, SEG), sz2 = VehicleGeometryHelper.sin(i + 1, SEG);
                // The nose normal is the halved edge sum without rescaling, plus a fixed 0.3
                // forward X part for the narrowing surface.
                float ny = (cy1 + cy2) * .5f, nz = (sz1 + sz2) * .5f;
                VehicleGeometryHelper.addQuad(vc, m, x1, cy1 * r1, sz1 * r1, x2, cy1 * r2, sz1 * r2, x2, cy2 * r2, sz2 * r2, x1, cy2 * r1, sz2 * r1, bodySprite, light, .3f, ny, nz);
            }
        }

        // Casing
        for (int i = 0; i < SEG; i++) {
            float y1 = VehicleGeometryHelper.cos(i, SEG) * CASING_RADIUS, z1 = VehicleGeometryHelper.sin(i, SEG) * CASING_RADIUS;
            float y2 = VehicleGeometryHelper.cos(i + 1, SEG) * CASING_RADIUS, z2 = VehicleGeometryHelper.sin(i + 1, SEG) * CASING_RADIUS;
            float ny = VehicleGeometryHelper.cos(i, SEG) + VehicleGeometryHelper.cos(i + 1, SEG), nz = VehicleGeometryHelper.sin(i, SEG) + VehicleGeometryHelper.sin(i + 1, SEG);
            float nl = (float) Math.sqrt(ny * ny + nz * nz);
            VehicleGeometryHelper.addQuad(vc, m, casingStart, y1, z1, bodyStart, y1, z1, bodyStart, y2, z2, casingStart, y2, z2, casingSprite, light, 0, ny / nl, nz / nl);
        }

        // Bands
        float bandPos1 = bodyStart + 0.02f;
        for (int i = 0; i < SEG; i++) {
            float y1 = VehicleGeometryHelper.cos(i, SEG) * BAND_RADIUS, z1 = VehicleGeometryHelper.sin(i, SEG) * BAND_RADIUS;
            float y2 = VehicleGeometryHelper.cos(i + 1, SEG) * BAND_RADIUS, z2 = VehicleGeometryHelper.sin(i + 1, SEG) * BAND_RADIUS;
            float ny = VehicleGeometryHelper.cos(i, SEG) + VehicleGeometryHelper.cos(i + 1, SEG), nz = VehicleGeometryHelper.sin(i, SEG) + VehicleGeometryHelper.sin(i + 1, SEG);
            float nl = (float) Math.sqrt(ny * ny + nz * nz);
            VehicleGeometryHelper.addQuad(vc, m, bandPos1, y1, z1, bandPos1 + BAND_WIDTH, y1, z1, bandPos1 + BAND_WIDTH, y2, z2, bandPos1, y2, z2, bandSprite, light, 0, ny / nl, nz / nl);
        }
        // The second band covers X -0.21 to -0.18. Its loop repeats the first band's loop with
        // only the position changed.
        float bandPos2 = bodyStart + 0.315f;
        for (int i = 0; i < SEG; i++) {
            float y1 = VehicleGeometryHelper.cos(i, SEG) * BAND_RADIUS, z1 = VehicleGeometryHelper.sin(i, SEG) * BAND_RADIUS;
            float y2 = VehicleGeometryHelper.cos(i + 1, SEG) * BAND_RADIUS, z2 = VehicleGeometryHelper.sin(i + 1, SEG) * BAND_RADIUS;
            float ny = VehicleGeometryHelper.cos(i, SEG) + VehicleGeometryHelper.cos(i + 1, SEG), nz = VehicleGeometryHelper.sin(i, SEG) + VehicleGeometryHelper.sin(i + 1, SEG);
            float nl = (float) Math.sqrt(ny * ny + nz * nz);
            VehicleGeometryHelper.addQuad(vc, m, bandPos2, y1, z1, bandPos2 + BAND_WIDTH, y1, z1, bandPos2 + BAND_WIDTH, y2, z2, bandPos2, y2, z2, bandSprite, light, 0, ny / nl, nz / nl);
        }

        // Base cap
        for (int i = 0; i < SEG; i++) {
            // Fan of 16 triangles on the casing's rear face at X -0.825, drawn with the base
            // sprite and a −X normal.
            float y1 = VehicleGeometryHelper.cos(i, SEG) * CASING_RADIUS, z1 = VehicleGeometryHelper.sin(i, SEG) * CASING_RADIUS;
            float y2 = VehicleGeometryHelper.cos(i + 1, SEG) * CASING_RADIUS, z2 = VehicleGeometryHelper.sin(i + 1, SEG) * CASING_RADIUS;
            VehicleGeometryHelper.addTri(vc, m, casingStart, 0, 0, casingStart, y2, z2, casingStart, y1, z1, baseSprite, light, -1, 0, 0);
        }

        poseStack.popPose();
        // Called after popPose, so the base class draws with the unrotated pose.
        super.render(entity, yaw, partialTick, poseStack, buf, light);
    }

    /**
     * Looks the texture up through SpriteCache; render calls this four times per frame.
     */
    private TextureAtlasSprite sprite(ResourceLocation tex) {
        return SpriteCache.get(tex);
    }

    /**
     * Returns the same block atlas that render draws from.
     */
    @Override
    public ResourceLocation getTextureLocation(ArtilleryShellEntity entity) {
        return net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS;
    }
}

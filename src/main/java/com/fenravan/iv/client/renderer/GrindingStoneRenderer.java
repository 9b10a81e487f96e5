/*
 * Draws a grinding mill around a block entity each frame: a wooden frame, an iron grate disc, a
 * fixed lower millstone, an upper millstone turned about the vertical axis, an axle, a tilted
 * funnel with a curved tube leading down to the stones, and item models for grain on the stone,
 * grain moving through the tube and flour dropping below. render is the single entry point. It
 * centres the pose stack on the block, calls the geometry helpers that write quads into one vertex
 * consumer on the block atlas, then calls the item helpers that go through the item renderer. Each
 * helper here that moves the pose stack pushes and pops its own entry, so the sequence relies on
 * every call leaving the stack as it found it. The tube's Bezier curve is written out twice with
 * the same numbers, once for the mesh and once for the moving grain, so both copies must change
 * together.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.entity.GrindingStoneBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Holds no state besides the item renderer; every frame rebuilds all quads from the constants
 * below and the block entity's current values.
 */
public class GrindingStoneRenderer implements BlockEntityRenderer<GrindingStoneBlockEntity> {

    // Vanilla block textures from the block atlas
    private static final ResourceLocation STONE = ResourceLocation.withDefaultNamespace("block/stone");
    private static final ResourceLocation COBBLESTONE = ResourceLocation.withDefaultNamespace("block/cobblestone");
    private static final ResourceLocation ANDESITE = ResourceLocation.withDefaultNamespace("block/andesite");
    private static final ResourceLocation POLISHED_ANDESITE = ResourceLocation.withDefaultNamespace("block/polished_andesite");
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation DARK_OAK_LOG = ResourceLocation.withDefaultNamespace("block/dark_oak_log");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation IRON_BARS = ResourceLocation.withDefaultNamespace("block/iron_bars");
    private static final ResourceLocation WHEAT = ResourceLocation.withDefaultNamespace("block/wheat_stage7");

    /**
     * Measured in block units from the block centre. At 1.4 the lower stone is 2.8 blocks across
     * and reaches 0.9 past each face of its own block. The frame posts, grooves and frame ring are
     * sized from this value.
     */
    private static final float STONE_RADIUS = 1.4f;
    private static final float STONE_THICKNESS = 0.25f; // Thin millstone profile
    /**
     * Centre heights of the two stones. With STONE_THICKNESS 0.25 the lower stone spans 0.175 to
     * 0.425 and the upper one spans 0.445 to 0.695, which leaves a 0.02 gap between them.
     */
    private static final float BOTTOM_STONE_Y = 0.3f;
    private static final float TOP_STONE_Y = 0.57f;
    
    private static final float FRAME_HEIGHT = 0.3f;
    /**
     * The holes in both stones use this radius plus 0.02 (0.14), so the shaft sits inside each
     * hole with a small clearance.
     */
    private static final float AXLE_RADIUS = 0.12f;

    /**
     * Funnel base position relative to the block centre, on the diagonal toward +X and +Z. Both
     * the tube start and the grain path are computed from these two offsets.
     */
    private static final float HOPPER_OFFSET_X = 0.9f;
    private static final float HOPPER_OFFSET_Z = 0.9f;
    /**
     * The funnel is a truncated cone: radius 0.1 at its base, widening to 0.35 at HOPPER_HEIGHT
     * above the base, measured in the funnel's own tilted frame.
     */
    private static final float HOPPER_TOP_RADIUS = 0.35f;
    private static final float HOPPER_BOTTOM_RADIUS = 0.1f;
    private static final float HOPPER_HEIGHT = 0.6f;

    /**
     * Height of the funnel base. With the 0.6 funnel height, the untilted top would sit at 1.82,
     * above the 1.32 tops of the posts.
     */
    private static final float HOPPER_BOTTOM_Y = 1.22f; 
    /**
     * Tilts in degrees, applied after the translate to the funnel base, so the funnel leans about
     * its own base and not about the block centre.
     */
    private static final float HOPPER_TILT_X = 20f;
    private static final float HOPPER_TILT_Z = -20f;

    /**
     * Tube resolution: 12 steps along the curve and 8 points around each ring, so the tube body is
     * 12 × 8 = 96 quads.
     */
    private static final int CHUTE_SEGMENTS = 12;
    private static final float CHUTE_TUBE_RADIUS = 0.07f;
    private static final int CHUTE_CIRCLE_SEGMENTS = 8;

    /**
     * The grate disc lies at this height, below the lower stone's underside at 0.175.
     */
    private static final float GRATE_Y = 0.05f;
    /**
     * Each bar spans a full diameter, so 8 bars give 16 spokes spaced 22.5 degrees apart.
     */
    private static final int GRATE_BARS = 8;

    /**
     * Taken once from the provider context and used for every item model this renderer draws.
     */
    private final ItemRenderer itemRenderer;

    public GrindingStoneRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = context.getItemRenderer();
    }

    @Override
    public void render(GrindingStoneBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The return comes before any push, so a removed block entity leaves the pose stack
        // untouched and draws nothing.
        if (blockEntity == null || blockEntity.isRemoved()) return;

        // Interpolated angle in degrees: the stored rotation plus a fraction of one tick's speed.
        // For rotation 90, speed 4 and partialTick 0.5, the upper stone is drawn at 92 degrees,
        // which smooths motion between ticks.
        float rotation = blockEntity.getRotation() + (blockEntity.getRotationSpeed() * partialTick);

        // Outer push, paired with the final pop. Everything below is placed relative to the
        // translated origin.
        poseStack.pushPose();
        // Moves the origin to the middle of the block's floor, so every circle in the helpers can
        // be centred on the axle line at x = z = 0.
        poseStack.translate(0.5, 0.0, 0.5); 

        // One cutout buffer with back-face culling off receives every hand-built quad, so
        // single-sided discs and rings also show from below. Sprite UVs are block-atlas
        // coordinates, so each sprite used with this consumer must come from that atlas.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Sprites are looked up through the cache each frame. The helpers map texture corners to
        // each sprite's U/V bounds.
        TextureAtlasSprite stoneSprite = getSprite(STONE);
        TextureAtlasSprite cobbleSprite = getSprite(COBBLESTONE);
        TextureAtlasSprite andesiteSprite = getSprite(ANDESITE);
        TextureAtlasSprite polishedSprite = getSprite(POLISHED_ANDESITE);
        TextureAtlasSprite woodSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite logSprite = getSprite(DARK_OAK_LOG);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);

        // ===== FRAME STRUCTURE =====
        renderFrame(poseStack, consumer, woodSprite, logSprite, packedLight, packedOverlay);

        // ===== GRATE / FLOUR COLLECTION DISC =====
        renderGrate(poseStack, consumer, ironSprite, packedLight, packedOverlay);

        // ===== BOTTOM MILLSTONE (Fixed) =====
        renderMillstone(poseStack, consumer, cobbleSprite, andesiteSprite, BOTTOM_STONE_Y, false, 0, packedLight, packedOverlay);

        // ===== TOP MILLSTONE (Rotating) =====
        poseStack.pushPose();
        // The translate comes before the rotation, so the spin is about the vertical axle line at
        // the stone's height rather than about the floor.
        poseStack.translate(0, TOP_STONE_Y, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        // This nested push and pop confines the rotation to the upper stone. The axle, funnel and
        // tube drawn afterwards stay fixed.
        renderTopMillstone(poseStack, consumer, polishedSprite, stoneSprite, packedLight, packedOverlay);
        poseStack.popPose();

        // ===== AXLE SHAFT =====
        renderAxle(poseStack, consumer, ironSprite, packedLight, packedOverlay);

        // ===== HOPPER & CHUTE =====
        renderHopperWithChute(poseStack, consumer, woodSprite, ironSprite, packedLight, packedOverlay);

        // ===== RENDER WHEAT ITEMS ON STONE =====
        renderWheatOnStone(poseStack, bufferSource, blockEntity, rotation, packedLight, packedOverlay);

        // ===== RENDER FALLING WHEAT IN CHUTE =====
        if (blockEntity.isHopperFeeding()) {
            // Grain in the tube is drawn only while the block entity reports feeding. The progress
            // value picks the stage and the point along the path.
            renderHopperWheat(poseStack, bufferSource, blockEntity.getHopperFeedProgress(), packedLight, packedOverlay);
        }

        // ===== RENDER FALLING FLOUR =====
        if (blockEntity.getFlourReadyToDrop() > 0) {
            // Flour is drawn only while at least one unit is waiting to drop.
            renderFallingFlour(poseStack, bufferSource, blockEntity.getFlourDropProgress(), packedLight, packedOverlay);
        }

        // Matches the push at the top of render and returns the stack to the caller's state.
        poseStack.popPose();
    }

    /**
     * Builds the fixed wooden frame from four corner posts, four top beams forming a square, and a
     * flat ring around the stones. Nothing here moves the pose stack, so every box uses the same
     * matrix.
     */
    private void renderFrame(PoseStack poseStack, VertexConsumer consumer,
                            TextureAtlasSprite woodSprite, TextureAtlasSprite logSprite, int light, int overlay) {
        Matrix4f m = poseStack.last().pose();

        float poleWidth = 0.15f;
        // 1.4 + 0.1 = 1.5 from the centre. With poleWidth 0.15, each post covers 1.35 to 1.65 on
        // both axes, outside the 1.4 stone edge.
        float poleOffset = STONE_RADIUS + 0.1f; // Large enough to surround mill

        // Four Dark Oak Log corner posts
        float[][] poles = {
            {poleOffset, poleOffset},
            {-poleOffset, poleOffset},
            {poleOffset, -poleOffset},
            {-poleOffset, -poleOffset}
        };

        // Each entry is one sign combination of the corner offset. The post box is 0.3 square and
        // rises from 0 to 1.32.
        for (float[] pole : poles) {
            float px = pole[0];
            float pz = pole[1];
            renderBox(consumer, m, logSprite,
                    px - poleWidth, 0, pz - poleWidth,
                    px + poleWidth, 1.3199999f, pz + poleWidth,
                    light, overlay);
        }

        // Connecting beams (Oak Planks)
        float beamHeight = 1.12f;
        // Beams are 0.1 tall (1.12 to 1.22) and 0.2 wide, centred on the post lines. The next two
        // run along X at z = ±1.5, and the last two run along Z at x = ±1.5, each from −1.5 to
        // 1.5.
        float beamSize = 0.1f;

        // Top frame beams
        renderBox(consumer, m, woodSprite, -poleOffset, beamHeight, poleOffset - beamSize, poleOffset, beamHeight + beamSize, poleOffset + beamSize, light, overlay);
        renderBox(consumer, m, woodSprite, -poleOffset, beamHeight, -poleOffset - beamSize, poleOffset, beamHeight + beamSize, -poleOffset + beamSize, light, overlay);
        renderBox(consumer, m, woodSprite, poleOffset - beamSize, beamHeight, -poleOffset, poleOffset + beamSize, beamHeight + beamSize, poleOffset, light, overlay);
        renderBox(consumer, m, woodSprite, -poleOffset - beamSize, beamHeight, -poleOffset, -poleOffset + beamSize, beamHeight + beamSize, poleOffset, light, overlay);

        // Ring around the mill
        renderRing(poseStack, consumer, woodSprite, 0.0f, 0.15f, STONE_RADIUS - 0.1f, STONE_RADIUS + 0.15f, light, overlay);
    }

    /**
     * Draws the grate as flat upward-facing quads at GRATE_Y: bars through the centre plus an
     * outer band. Every quad has a 180 grey tint and stretches the whole iron sprite over itself.
     */
    private void renderGrate(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, int light, int overlay) {
        Matrix4f m = poseStack.last().pose();
        float barW = 0.03f;
        // The grate radius is 0.98, about 0.42 inside the lower stone's edge at 1.4.
        float radius = 0.97999996f;
        
        // Render radial bars across the disc
        for (int i = 0; i < GRATE_BARS; i++) {
            // Angles cover only half a turn, from 0 to 7π/8, because each bar already runs from
            // +radius through the centre to −radius.
            float angle = (float) (i * Math.PI / GRATE_BARS);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            
            // The two ends are opposite points on the same diameter.
            float x1 = cos * radius;
            float z1 = sin * radius;
            float x2 = -cos * radius;
            float z2 = -sin * radius;

            // (px, pz) is the unit direction perpendicular to the bar, scaled by barW. Adding and
            // subtracting it gives a bar 0.06 wide. For i = 0 the bar runs along X from 0.98 to
            // −0.98 with offset (0, 0.03), so it covers z from −0.03 to 0.03.
            float px = -sin * barW;
            float pz = cos * barW;

            renderQuad(consumer, m, sprite,
                x1 + px, GRATE_Y, z1 + pz,
                x1 - px, GRATE_Y, z1 - pz,
                x2 - px, GRATE_Y, z2 - pz,
                x2 + px, GRATE_Y, z2 + pz,
                0, 1, 0, 180, 180, 180, light, overlay);
        }
        
        // Outer circular band holding the radial bars
        int circSegs = 24;
        // 24 segments of 15 degrees each. Every quad joins the inner circle at 0.92 (0.98 −
        // 2·barW) to the outer circle at 0.98, so the band is as wide as one bar.
        for (int i = 0; i < circSegs; i++) {
            float a1 = (float) (i * Math.PI * 2 / circSegs);
            float a2 = (float) ((i + 1) * Math.PI * 2 / circSegs);
            
            float x1 = (float) Math.cos(a1) * radius;
            float z1 = (float) Math.sin(a1) * radius;
            float x2 = (float) Math.cos(a2) * radius;
            float z2 = (float) Math.sin(a2) * radius;

            // Inner corners use the reduced radius at the same two angles as the outer corners,
            // which keeps each band quad a ring sector.
            float x1i = (float) Math.cos(a1) * (radius - barW*2);
            float z1i = (float) Math.sin(a1) * (radius - barW*2);
            float x2i = (float) Math.cos(a2) * (radius - barW*2);
            float z2i = (float) Math.sin(a2) * (radius - barW*2);

            renderQuad(consumer, m, sprite,
                x1i, GRATE_Y, z1i, x1, GRATE_Y, z1, x2, GRATE_Y, z2, x2i, GRATE_Y, z2i,
                0, 1, 0, 180, 180, 180, light, overlay);
        }
    }

    /**
     * Draws a 32-sided disc STONE_THICKNESS thick, centred at height y above the current origin. It has a top, a
     * bottom, a side wall, and the axle hole; grooves are added only when isTop is set.
     */
    private void renderMillstone(PoseStack poseStack, VertexConsumer consumer,
                                 TextureAtlasSprite sprite, TextureAtlasSprite grooveSprite, float y, boolean isTop, float rotation, int light, int overlay) {
        // A separate push keeps the height translate from leaking into later calls. The grooves
        // and the hole are drawn before the pop, so they share the shifted frame.
        poseStack.pushPose();
        poseStack.translate(0, y, 0);
        // The matrix is read after the translate, so every vertex below is relative to the stone's
        // centre plane.
        Matrix4f m = poseStack.last().pose();

        float radius = STONE_RADIUS;
        float thickness = STONE_THICKNESS;
        float halfT = thickness / 2;

        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // The sprite's centre in atlas coordinates. The top and bottom faces map the disc onto the
        // sprite as a circle centred here.
        float centerU = (u0 + u1) / 2;
        float centerV = (v0 + v1) / 2;

        // 32 wedges of 11.25 degrees each.
        int segments = 32;

        // Render main body (cylinder)
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            // UVs
            float uu1 = centerU + (float) Math.cos(angle1) * (u1 - centerU);
            // Planar mapping: the rim point at angle a lands at the sprite centre plus cos a times
            // half the sprite width and sin a times half its height. At a = 0 this is (u1,
            // centerV); at a = π/2 it is (centerU, v1). The disc's UVs therefore stay inside the
            // sprite.
            float vv1 = centerV + (float) Math.sin(angle1) * (v1 - centerV);
            float uu2 = centerU + (float) Math.cos(angle2) * (u1 - centerU);
            float vv2 = centerV + (float) Math.sin(angle2) * (v1 - centerV);

            // Top
            consumer.addVertex(m, 0, halfT, 0).setColor(255, 255, 255, 255).setUv(centerU, centerV).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x1, halfT, z1).setColor(255, 255, 255, 255).setUv(uu1, vv1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x2, halfT, z2).setColor(255, 255, 255, 255).setUv(uu2, vv2).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            // The fourth vertex repeats the third, so the quad collapses into the triangle
            // centre–p1–p2. The consumer takes quads, and this turns each wedge into one triangle
            // of a fan.
            consumer.addVertex(m, x2, halfT, z2).setColor(255, 255, 255, 255).setUv(uu2, vv2).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);

            // Bottom
            consumer.addVertex(m, 0, -halfT, 0).setColor(220, 220, 220, 255).setUv(centerU, centerV).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
            // The bottom wedge lists the rim points in the reverse order of the top wedge, so its
            // winding faces down to match the −Y normal. The 220 tint shades it darker.
            consumer.addVertex(m, x2, -halfT, z2).setColor(220, 220, 220, 255).setUv(uu2, vv2).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(m, x1, -halfT, z1).setColor(220, 220, 220, 255).setUv(uu1, vv1).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
            // The repeated vertex again collapses the quad into a triangle.
            consumer.addVertex(m, x1, -halfT, z1).setColor(220, 220, 220, 255).setUv(uu1, vv1).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);

            // The side normal points outward through the middle of the wedge's arc. For segment 0
            // the mid-angle is 5.625 degrees.
            float nx = (float) Math.cos((angle1 + angle2) / 2);
            float nz = (float) Math.sin((angle1 + angle2) / 2);

            // Side
            consumer.addVertex(m, x1, -halfT, z1).setColor(200, 200, 200, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            // Each side panel stretches the full sprite from u0 to u1, so the texture repeats 32
            // times around the rim, tinted to 200.
            consumer.addVertex(m, x2, -halfT, z2).setColor(200, 200, 200, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            consumer.addVertex(m, x2, halfT, z2).setColor(200, 200, 200, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            consumer.addVertex(m, x1, halfT, z1).setColor(200, 200, 200, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
        }

        // Render grinding grooves on top stone only
        if (isTop) {
            // The grooves lie 0.01 above the top face (halfT + 0.01), so they sit over the face
            // rather than in the same plane.
            renderGrooves(poseStack, consumer, grooveSprite, halfT + 0.01f, light, overlay);
        }
        
        // Render central hole
        renderCentralHole(poseStack, consumer, sprite, halfT, light, overlay);
        // The pop comes only after the hole is drawn, since the hole relies on the translated
        // frame.
        poseStack.popPose();
    }

    /**
     * Draws straight radial grooves: 12 dark strips 30 degrees apart, running from radius 0.2 to
     * 1.3, as flat upward quads at height y.
     */
    private void renderGrooves(PoseStack poseStack, VertexConsumer consumer,
                               TextureAtlasSprite sprite, float y, int light, int overlay) {
        Matrix4f m = poseStack.last().pose();

        int grooveCount = 12;
        float grooveWidth = 0.04f;
        float innerRadius = 0.2f;
        // 1.3, which is 0.1 short of the stone edge.
        float outerRadius = STONE_RADIUS - 0.1f;

        for (int i = 0; i < grooveCount; i++) {
            float angle = (float) (i * Math.PI * 2 / grooveCount);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);

            float x1 = cos * innerRadius;
            float z1 = sin * innerRadius;
            float x2 = cos * outerRadius;
            float z2 = sin * outerRadius;

            // The offset is perpendicular to the groove's direction. Applying it to both sides
            // makes each strip 0.08 wide.
            float px = -sin * grooveWidth;
            float pz = cos * grooveWidth;

            // A 60 grey tint makes the strips much darker than the stone face beneath them.
            consumer.addVertex(m, x1 - px, y, z1 - pz).setColor(60, 60, 60, 255).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x1 + px, y, z1 + pz).setColor(60, 60, 60, 255).setUv(1, 0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x2 + px, y, z2 + pz).setColor(60, 60, 60, 255).setUv(1, 1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x2 - px, y, z2 - pz).setColor(60, 60, 60, 255).setUv(0, 1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
        }
    }
    
    /**
     * Draws only the inner wall of the hole: a 12-sided tube of radius 0.14 (AXLE_RADIUS + 0.02)
     * reaching from y down one stone thickness, with no cap faces.
     */
    private void renderCentralHole(PoseStack poseStack, VertexConsumer consumer,
                               TextureAtlasSprite sprite, float y, int light, int overlay) {
        // Inner wall of the axle hole, from y down through the stone's thickness
        Matrix4f m = poseStack.last().pose();
        float holeR = AXLE_RADIUS + 0.02f;
        int segs = 12;
        for (int i = 0; i < segs; i++) {
            float a1 = (float) (i * Math.PI * 2 / segs);
            float a2 = (float) ((i + 1) * Math.PI * 2 / segs);
            float x1 = (float) Math.cos(a1) * holeR;
            float z1 = (float) Math.sin(a1) * holeR;
            float x2 = (float) Math.cos(a2) * holeR;
            float z2 = (float) Math.sin(a2) * holeR;
            
            // The normals are negated so they point toward the axis, into the hole, which is the
            // side this wall is seen from.
            float nx = -(float) Math.cos((a1+a2)/2);
            float nz = -(float) Math.sin((a1+a2)/2);
            
            // Inner wall
            consumer.addVertex(m, x1, y, z1).setColor(150, 150, 150, 255).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            consumer.addVertex(m, x2, y, z2).setColor(150, 150, 150, 255).setUv(1, 0).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            // The wall drops STONE_THICKNESS below y. Callers pass halfT, so it ends exactly at
            // −halfT, the stone's underside.
            consumer.addVertex(m, x2, y - STONE_THICKNESS, z2).setColor(150, 150, 150, 255).setUv(1, 1).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            consumer.addVertex(m, x1, y - STONE_THICKNESS, z1).setColor(150, 150, 150, 255).setUv(0, 1).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
        }
    }

    /**
     * Builds the upper stone in the caller's translated and rotated frame. The body is built like
     * the lower stone's, but with radius 1.33 and bluish-white tints, followed by spiral grooves,
     * the axle hole and a raised rim. It does not push the stack itself, because render already
     * wraps this call in its own push.
     */
    private void renderTopMillstone(PoseStack poseStack, VertexConsumer consumer,
                                    TextureAtlasSprite mainSprite, TextureAtlasSprite detailSprite, int light, int overlay) {
        Matrix4f m = poseStack.last().pose();

        float radius = 1.3299999f; // Slightly smaller than the bottom stone
        float thickness = STONE_THICKNESS;
        float halfT = thickness / 2;

        float u0 = mainSprite.getU0();
        float u1 = mainSprite.getU1();
        float v0 = mainSprite.getV0();
        float v1 = mainSprite.getV1();
        float centerU = (u0 + u1) / 2;
        float centerV = (v0 + v1) / 2;

        int segments = 32;

        // Render main body
        for (int i = 0; i < segments; i++) {
            // Same 32-wedge sweep as the lower stone, so the two discs have matching facets.
            float angle1 = (float) (i * Math.PI * 2 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            float uu1 = centerU + (float) Math.cos(angle1) * (u1 - centerU);
            float vv1 = centerV + (float) Math.sin(angle1) * (v1 - centerV);
            float uu2 = centerU + (float) Math.cos(angle2) * (u1 - centerU);
            float vv2 = centerV + (float) Math.sin(angle2) * (v1 - centerV);

            float nx = (float) Math.cos((angle1 + angle2) / 2);
            float nz = (float) Math.sin((angle1 + angle2) / 2);

            // Top surface
            consumer.addVertex(m, 0, halfT, 0).setColor(240, 240, 245, 255).setUv(centerU, centerV).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x1, halfT, z1).setColor(240, 240, 245, 255).setUv(uu1, vv1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x2, halfT, z2).setColor(240, 240, 245, 255).setUv(uu2, vv2).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            // The repeated third vertex collapses each top wedge into a fan triangle.
            consumer.addVertex(m, x2, halfT, z2).setColor(240, 240, 245, 255).setUv(uu2, vv2).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);

            // Bottom
            consumer.addVertex(m, 0, -halfT, 0).setColor(180, 180, 180, 255).setUv(centerU, centerV).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(m, x2, -halfT, z2).setColor(180, 180, 180, 255).setUv(uu2, vv2).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(m, x1, -halfT, z1).setColor(180, 180, 180, 255).setUv(uu1, vv1).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(m, x1, -halfT, z1).setColor(180, 180, 180, 255).setUv(uu1, vv1).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);

            // Side
            consumer.addVertex(m, x1, -halfT, z1).setColor(200, 200, 205, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            consumer.addVertex(m, x2, -halfT, z2).setColor(200, 200, 205, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            // The upper corners use 220 and the lower corners 200, so each side panel fades darker
            // toward the underside.
            consumer.addVertex(m, x2, halfT, z2).setColor(220, 220, 225, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
            consumer.addVertex(m, x1, halfT, z1).setColor(220, 220, 225, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(nx, 0, nz);
        }

        // Render spiral grinding pattern on top
        renderSpiralGrooves(poseStack, consumer, detailSprite, halfT + 0.01f, radius, light, overlay);
        
        // Render central hole
        renderCentralHole(poseStack, consumer, mainSprite, halfT, light, overlay);

        // Rim detail
        renderStoneRim(poseStack, consumer, detailSprite, halfT, radius, light, overlay);
    }

    /**
     * Draws 8 curved grooves whose starts are 45 degrees apart. Each groove is a strip of 12 quads
     * whose radius grows linearly from 0.2 to radius − 0.1 (1.23 on the 1.33 stone) while its
     * angle advances 0.8 radians, about 46 degrees, giving a swept arm.
     */
    private void renderSpiralGrooves(PoseStack poseStack, VertexConsumer consumer,
                                     TextureAtlasSprite sprite, float y, float radius, int light, int overlay) {
        Matrix4f m = poseStack.last().pose();

        int spirals = 8;
        float grooveWidth = 0.03f;
        int segmentsPerSpiral = 12;

        for (int s = 0; s < spirals; s++) {
            float startAngle = (float) (s * Math.PI * 2 / spirals);

            for (int i = 0; i < segmentsPerSpiral; i++) {
                float t1 = i / (float) segmentsPerSpiral;
                float t2 = (i + 1) / (float) segmentsPerSpiral;

                // For t = 0.5 the radius is 0.2 + 0.5 × 1.03 = 0.715, and the angle is the start
                // plus 0.4 radians.
                float r1 = 0.2f + t1 * (radius - 0.3f);
                float r2 = 0.2f + t2 * (radius - 0.3f);

                float a1 = startAngle + t1 * 0.8f;
                float a2 = startAngle + t2 * 0.8f;

                float x1 = (float) Math.cos(a1) * r1;
                float z1 = (float) Math.sin(a1) * r1;
                float x2 = (float) Math.cos(a2) * r2;
                float z2 = (float) Math.sin(a2) * r2;

                // Each end offsets along the circle tangent at its own angle, so neighbouring
                // quads share edges and the strip follows the curve. The total width is 0.06.
                float px1 = -(float) Math.sin(a1) * grooveWidth;
                float pz1 = (float) Math.cos(a1) * grooveWidth;
                float px2 = -(float) Math.sin(a2) * grooveWidth;
                float pz2 = (float) Math.cos(a2) * grooveWidth;

                // An 80 grey tint with a slight blue raise keeps the grooves darker than the 240
                // top surface.
                consumer.addVertex(m, x1 - px1, y, z1 - pz1).setColor(80, 80, 85, 255).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
                consumer.addVertex(m, x1 + px1, y, z1 + pz1).setColor(80, 80, 85, 255).setUv(1, 0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
                consumer.addVertex(m, x2 + px2, y, z2 + pz2).setColor(80, 80, 85, 255).setUv(1, 1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
                consumer.addVertex(m, x2 - px2, y, z2 - pz2).setColor(80, 80, 85, 255).setUv(0, 1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            }
        }
    }

    /**
     * Draws a raised band of 24 flat quads at y + 0.04, spanning radius − 0.06 to radius (1.27 to
     * 1.33 on the upper stone). Only the top face is drawn; the band has no side walls.
     */
    private void renderStoneRim(PoseStack poseStack, VertexConsumer consumer,
                               TextureAtlasSprite sprite, float y, float radius, int light, int overlay) {
        Matrix4f m = poseStack.last().pose();

        float rimHeight = 0.04f;
        float rimWidth = 0.06f;
        int segments = 24;

        // Top rim of top stone
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float x1i = (float) Math.cos(angle1) * (radius - rimWidth);
            float z1i = (float) Math.sin(angle1) * (radius - rimWidth);
            float x2i = (float) Math.cos(angle2) * (radius - rimWidth);
            float z2i = (float) Math.sin(angle2) * (radius - rimWidth);

            float x1o = (float) Math.cos(angle1) * radius;
            float z1o = (float) Math.sin(angle1) * radius;
            float x2o = (float) Math.cos(angle2) * radius;
            float z2o = (float) Math.sin(angle2) * radius;

            consumer.addVertex(m, x1i, y + rimHeight, z1i).setColor(230, 230, 235, 255).setUv(0, 0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x1o, y + rimHeight, z1o).setColor(230, 230, 235, 255).setUv(1, 0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x2o, y + rimHeight, z2o).setColor(230, 230, 235, 255).setUv(1, 1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x2i, y + rimHeight, z2i).setColor(230, 230, 235, 255).setUv(0, 1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
        }
    }

    /**
     * The shaft of radius AXLE_RADIUS around x = z = 0 is handed to CachedMeshRenderer, with −0.1
     * as the bottom and 1.42 as its second height argument. It is drawn outside the rotating push,
     * so it never turns with the upper stone.
     */
    private void renderAxle(PoseStack poseStack, VertexConsumer consumer,
                           TextureAtlasSprite sprite, int light, int overlay) {
        // Central shaft
        float shaftHeight = 1.4200001f;
        float axleBottom = -0.1f;
        
        CachedMeshRenderer.renderCylinderY_Fast(poseStack, consumer, sprite, axleBottom, shaftHeight, 0, 0, AXLE_RADIUS, light, overlay);
    }

    /**
     * Draws the funnel first in its own tilted frame, then draws the tube in the untilted
     * block-centred frame after the pop.
     */
    private void renderHopperWithChute(PoseStack poseStack, VertexConsumer consumer,
                                       TextureAtlasSprite woodSprite, TextureAtlasSprite ironSprite, int light, int overlay) {
        // Hopper tilted towards off-center point
        poseStack.pushPose();
        // The translate comes first, so both rotations pivot about the funnel base point rather
        // than the block centre.
        poseStack.translate(HOPPER_OFFSET_X, HOPPER_BOTTOM_Y, HOPPER_OFFSET_Z);
        poseStack.mulPose(Axis.XP.rotationDegrees(HOPPER_TILT_X));
        poseStack.mulPose(Axis.ZP.rotationDegrees(HOPPER_TILT_Z));
        Matrix4f m = poseStack.last().pose();

        // Hopper funnel shape (Oak Planks)
        int segments = 12;
        float u0 = woodSprite.getU0(), u1 = woodSprite.getU1();
        float v0 = woodSprite.getV0(), v1 = woodSprite.getV1();

        // 12 sides of 30 degrees each. Every iteration draws one outer panel and a matching inner
        // panel.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float bx1 = (float) Math.cos(angle1) * HOPPER_BOTTOM_RADIUS;
            float bz1 = (float) Math.sin(angle1) * HOPPER_BOTTOM_RADIUS;
            float bx2 = (float) Math.cos(angle2) * HOPPER_BOTTOM_RADIUS;
            float bz2 = (float) Math.sin(angle2) * HOPPER_BOTTOM_RADIUS;

            float tx1 = (float) Math.cos(angle1) * HOPPER_TOP_RADIUS;
            float tz1 = (float) Math.sin(angle1) * HOPPER_TOP_RADIUS;
            float tx2 = (float) Math.cos(angle2) * HOPPER_TOP_RADIUS;
            float tz2 = (float) Math.sin(angle2) * HOPPER_TOP_RADIUS;

            float nx = (float) Math.cos((angle1 + angle2) / 2);
            float nz = (float) Math.sin((angle1 + angle2) / 2);

            // The outer panel runs from the base radius at height 0 to the top radius at
            // HOPPER_HEIGHT. Its normal gets a fixed 0.3 upward part for the outward lean, and its
            // top edge is tinted lighter (220 against 200).
            consumer.addVertex(m, bx1, 0, bz1).setColor(200, 180, 140, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(nx, 0.3f, nz);
            consumer.addVertex(m, bx2, 0, bz2).setColor(200, 180, 140, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(nx, 0.3f, nz);
            consumer.addVertex(m, tx2, HOPPER_HEIGHT, tz2).setColor(220, 200, 160, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(nx, 0.3f, nz);
            consumer.addVertex(m, tx1, HOPPER_HEIGHT, tz1).setColor(220, 200, 160, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(nx, 0.3f, nz);

            // Inner
            float innerScale = 0.85f;
            // The inner panel is scaled to 85% and starts at 0.02, so it sits just inside the
            // outer one. Its corner order is reversed and its normal negated so it faces inward,
            // and its darker tint reads as the funnel's interior.
            consumer.addVertex(m, bx2 * innerScale, 0.02f, bz2 * innerScale).setColor(160, 140, 100, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(-nx, -0.3f, -nz);
            consumer.addVertex(m, bx1 * innerScale, 0.02f, bz1 * innerScale).setColor(160, 140, 100, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(-nx, -0.3f, -nz);
            consumer.addVertex(m, tx1 * innerScale, HOPPER_HEIGHT, tz1 * innerScale).setColor(180, 160, 120, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(-nx, -0.3f, -nz);
            consumer.addVertex(m, tx2 * innerScale, HOPPER_HEIGHT, tz2 * innerScale).setColor(180, 160, 120, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(-nx, -0.3f, -nz);
        }

        // Top rim (Iron)
        float midU0 = ironSprite.getU0(), midU1 = ironSprite.getU1();
        float midV0 = ironSprite.getV0(), midV1 = ironSprite.getV1();
        // The iron collar is 12 flat quads at the top height spanning radius 0.32 to 0.37,
        // overlapping the funnel's 0.35 rim on both sides.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float ix1 = (float) Math.cos(angle1) * (HOPPER_TOP_RADIUS - 0.03f);
            float iz1 = (float) Math.sin(angle1) * (HOPPER_TOP_RADIUS - 0.03f);
            float ix2 = (float) Math.cos(angle2) * (HOPPER_TOP_RADIUS - 0.03f);
            float iz2 = (float) Math.sin(angle2) * (HOPPER_TOP_RADIUS - 0.03f);

            float ox1 = (float) Math.cos(angle1) * (HOPPER_TOP_RADIUS + 0.02f);
            float oz1 = (float) Math.sin(angle1) * (HOPPER_TOP_RADIUS + 0.02f);
            float ox2 = (float) Math.cos(angle2) * (HOPPER_TOP_RADIUS + 0.02f);
            float oz2 = (float) Math.sin(angle2) * (HOPPER_TOP_RADIUS + 0.02f);

            consumer.addVertex(m, ix1, HOPPER_HEIGHT, iz1).setColor(200, 200, 210, 255).setUv(midU0, midV0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, ox1, HOPPER_HEIGHT, oz1).setColor(200, 200, 210, 255).setUv(midU1, midV0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, ox2, HOPPER_HEIGHT, oz2).setColor(200, 200, 210, 255).setUv(midU1, midV1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, ix2, HOPPER_HEIGHT, iz2).setColor(200, 200, 210, 255).setUv(midU0, midV1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
        }

        // The pop comes before the tube, so tube coordinates are block-centred and untilted. The
        // tube start is therefore computed from the funnel offsets, not from the tilted outlet.
        poseStack.popPose();
        // Render the curved chute (tubular)
        renderCurvedChute(poseStack, consumer, woodSprite, ironSprite, light, overlay);
    }

    /**
     * Renders a curved tubular chute from the hopper to the grinding stone.
     * Uses a cubic Bezier curve with circular cross-sections for a low-poly tube look.
     */
    private void renderCurvedChute(PoseStack poseStack, VertexConsumer consumer,
                                   TextureAtlasSprite woodSprite, TextureAtlasSprite ironSprite, int light, int overlay) {
        // All tube geometry uses this one matrix, and nothing in the method changes the pose
        // stack.
        Matrix4f m = poseStack.last().pose();

        // Start just below the hopper base, pulled inward along the diagonal
        float hopperOutletYOffset = -0.05f;
        float hopperOutletRadialOffset = 0.15f;
        
        // 0.707 is about cos 45°, so the 0.15 offset is applied along the diagonal toward the
        // axle. This gives a start of about (0.794, 1.17, 0.794).
        float startX = HOPPER_OFFSET_X - hopperOutletRadialOffset * 0.707f;
        float startY = HOPPER_BOTTOM_Y + hopperOutletYOffset;
        float startZ = HOPPER_OFFSET_Z - hopperOutletRadialOffset * 0.707f;

        // Target: stop just above the grinding disk
        float grindingStoneY = 0.555f;
        float landingRadius = 0.90999997f;   
        
        // The end is about (0.643, 0.555, 0.643), on the same diagonal as the start but nearer the
        // axle and lower.
        float endX = landingRadius * 0.707f; // Diagonal position
        float endY = grindingStoneY;
        float endZ = landingRadius * 0.707f; // Diagonal position
        
        // Smooth control points for natural curve
        // Control 1: Move down slightly to leave hopper/box
        float cp1X = startX - 0.15f; 
        // cp1 is about (0.644, 0.97, 0.644). The curve leaves the start heading down and inward.
        float cp1Y = startY - 0.20f; 
        float cp1Z = startZ - 0.15f; 

        // Control 2: Approach point - pulled outward and kept high
        float cp2X = endX + 0.20f;   
        // cp2 is about (0.843, 0.705, 0.843), farther out than the end, so the curve arrives
        // moving inward and down: its end direction is 3·(end − cp2) = (−0.6, −0.45, −0.6).
        float cp2Y = endY + 0.15f;   
        float cp2Z = endZ + 0.20f;   

        float u0 = ironSprite.getU0();
        float u1 = ironSprite.getU1();
        float v0 = ironSprite.getV0();
        float v1 = ironSprite.getV1();

        // Generate segments along the curve
        float[] prevRing = new float[3 * CHUTE_CIRCLE_SEGMENTS];
        // Two buffers of 24 floats each (8 points × xyz) are swapped each step. Consecutive
        // segments share a ring, and nothing is allocated inside the loop.
        float[] currRing = new float[3 * CHUTE_CIRCLE_SEGMENTS];

        // Initialize with the first point
        float[] tangent = getCubicBezierDerivative(0.001f, 
            startX, startY, startZ, cp1X, cp1Y, cp1Z, cp2X, cp2Y, cp2Z, endX, endY, endZ);
        // The start tangent is 3·(cp1 − start) = (−0.45, −0.6, −0.45), which normalizes to about
        // (−0.514, −0.686, −0.514). Since |dy| = 0.686 is below 0.9, the first ring uses world up
        // as its reference.
        calculateTubeRing(startX, startY, startZ, tangent[0], tangent[1], tangent[2], CHUTE_TUBE_RADIUS, prevRing);

        // seg runs from 1 to 12, so t goes from 1/12 up to exactly 1. The last ring lands on the
        // end point, giving 12 strips in all.
        for (int seg = 1; seg <= CHUTE_SEGMENTS; seg++) {
            float t = seg / (float) CHUTE_SEGMENTS;
            
            // Point on curve
            float oneMinusT = 1 - t;
            // Bernstein weights of the cubic curve, which always sum to 1. At t = 0.5 they are
            // 0.125, 0.375, 0.375 and 0.125.
            float b0 = oneMinusT * oneMinusT * oneMinusT;
            float b1 = 3 * oneMinusT * oneMinusT * t;
            float b2 = 3 * oneMinusT * t * t;
            float b3 = t * t * t;
            
            float px = b0 * startX + b1 * cp1X + b2 * cp2X + b3 * endX;
            float py = b0 * startY + b1 * cp1Y + b2 * cp2Y + b3 * endY;
            float pz = b0 * startZ + b1 * cp1Z + b2 * cp2Z + b3 * endZ;
            
            // Tangent
            tangent = getCubicBezierDerivative(t, startX, startY, startZ, cp1X, cp1Y, cp1Z, cp2X, cp2Y, cp2Z, endX, endY, endZ);
            
            // Each ring lies perpendicular to the local tangent, so the tube keeps its round
            // cross-section through the bend.
            calculateTubeRing(px, py, pz, tangent[0], tangent[1], tangent[2], CHUTE_TUBE_RADIUS, currRing);
            
            // Render segment quad strip
            renderTubeSegment(consumer, m, prevRing, currRing, ironSprite, light, overlay);
            
            // Swap rings
            float[] temp = prevRing;
            // After the swap, the ring just built becomes the start of the next strip, and the old
            // buffer is overwritten next time.
            prevRing = currRing;
            currRing = temp;
        }

        // Render flared end cap
        tangent = getCubicBezierDerivative(0.999f, startX, startY, startZ, cp1X, cp1Y, cp1Z, cp2X, cp2Y, cp2Z, endX, endY, endZ);
        // The cap ring is 1.5 times the tube radius (0.105) and is centred on the end point, with
        // the tangent sampled at t = 0.999.
        float[] beforeCap = new float[3 * CHUTE_CIRCLE_SEGMENTS];
        calculateTubeRing(endX, endY, endZ, tangent[0], tangent[1], tangent[2], CHUTE_TUBE_RADIUS * 1.5f, beforeCap);
        // The cap's normal is the reversed tangent, so it faces back up the tube.
        renderTubeEndCap(consumer, m, beforeCap, ironSprite, light, overlay, tangent);
    }

    /**
     * Returns the unit direction of a cubic Bezier at t, computed from the derivative
     * 3(1−t)²(c1−p0) + 6(1−t)t(c2−c1) + 3t²(p3−c2). The 0.0001 length floor prevents division by
     * zero; a zero derivative comes back as (0, 0, 0).
     */
    private float[] getCubicBezierDerivative(float t, 
        float p0x, float p0y, float p0z, 
        float c1x, float c1y, float c1z, 
        float c2x, float c2y, float c2z, 
        float p3x, float p3y, float p3z) {
        
        float oneMinusT = 1 - t;
        float oneMinusT2 = oneMinusT * oneMinusT;
        float t2 = t * t;
        
        // Derivative weights. At t = 0 only 3·(c1 − p0) remains; at t = 1 only 3·(p3 − c2)
        // remains.
        float d0 = 3 * oneMinusT2;
        float d1 = 6 * oneMinusT * t;
        float d2 = 3 * t2;
        
        float dx = d0 * (c1x - p0x) + d1 * (c2x - c1x) + d2 * (p3x - c2x);
        float dy = d0 * (c1y - p0y) + d1 * (c2y - c1y) + d2 * (p3y - c2y);
        float dz = d0 * (c1z - p0z) + d1 * (c2z - c1z) + d2 * (p3z - c2z);
        
        float len = (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
        if (len < 0.0001f) len = 0.0001f;
        
        return new float[] { dx/len, dy/len, dz/len };
    }

    /**
     * Fills outRing with CHUTE_CIRCLE_SEGMENTS points on a circle of the given radius around (cx,
     * cy, cz), in the plane perpendicular to (dx, dy, dz). outRing must hold at least 3 ×
     * CHUTE_CIRCLE_SEGMENTS floats. Callers pass normalized tangents, and the ring is built from
     * unit axes.
     */
    private void calculateTubeRing(float cx, float cy, float cz, 
                                   float dx, float dy, float dz, 
                                   float radius, float[] outRing) {
        // Calculate local coordinate system
        // Right = cross(Tangent, Up)
        // Up = cross(Right, Tangent)
        
        // Start with World Up that isn't parallel to Tangent
        float upX = 0, upY = 1, upZ = 0;
        
        // When |dy| exceeds 0.9 the direction is nearly parallel to world up, and the cross
        // product below would shrink toward zero. The X axis serves as the reference instead.
        if (Math.abs(dy) > 0.9f) {
            // Tangent is nearly vertical, use X axis as up
            upX = 1; upY = 0; upZ = 0;
        }
        
        // Right = cross(dir, up)
        float rx = dy * upZ - dz * upY;
        // With up = (0, 1, 0) this reduces to (−dz, 0, dx). For the tube's start tangent (−0.514,
        // −0.686, −0.514) it gives (0.514, 0, −0.514), which normalizes to (0.707, 0, −0.707), a
        // horizontal axis.
        float ry = dz * upX - dx * upZ;
        float rz = dx * upY - dy * upX;
        
        // Normalize Right
        float rLen = (float)Math.sqrt(rx*rx + ry*ry + rz*rz);
        // The floor keeps the division finite if the direction and up ever coincide.
        if (rLen < 0.0001f) rLen = 0.0001f;
        rx /= rLen; ry /= rLen; rz /= rLen;
        
        // Refined Up = cross(Right, dir)
        upX = ry * dz - rz * dy;
        // Up is recomputed as right × direction, so the three axes are mutually perpendicular.
        // Since right and direction are perpendicular unit vectors, the new up is unit length too.
        upY = rz * dx - rx * dz;
        upZ = rx * dy - ry * dx;
        
        // Generate ring vertices
        for (int i = 0; i < CHUTE_CIRCLE_SEGMENTS; i++) {
            // Point 0 lies along right and point 2 lies along up (90°). Points are 45 degrees
            // apart for 8 segments.
            float angle = (float)(i * Math.PI * 2 / CHUTE_CIRCLE_SEGMENTS);
            float cosA = (float)Math.cos(angle);
            float sinA = (float)Math.sin(angle);
            
            // Point on circle
            // cx + radius * (cosA * Right + sinA * Up)
            outRing[i * 3]     = cx + radius * (cosA * rx + sinA * upX);
            // Points are stored as consecutive x, y, z triples starting at index i × 3, the layout
            // renderTubeSegment and renderTubeEndCap read back.
            outRing[i * 3 + 1] = cy + radius * (cosA * ry + sinA * upY);
            outRing[i * 3 + 2] = cz + radius * (cosA * rz + sinA * upZ);
        }
    }

    /**
     * Joins two rings point for point into a quad strip. Both rings must come from
     * calculateTubeRing with the same segment count and starting angle, so that point i on one
     * ring faces point i on the other.
     */
    private void renderTubeSegment(VertexConsumer consumer, Matrix4f m, 
                                   float[] ring1, float[] ring2, 
                                   TextureAtlasSprite sprite, int light, int overlay) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        for (int i = 0; i < CHUTE_CIRCLE_SEGMENTS; i++) {
            // The wrap lets the last quad join point 7 back to point 0, closing the tube.
            int next = (i + 1) % CHUTE_CIRCLE_SEGMENTS;
            
            // Vertices
            float x1a = ring1[i*3], y1a = ring1[i*3+1], z1a = ring1[i*3+2];
            float x1b = ring1[next*3], y1b = ring1[next*3+1], z1b = ring1[next*3+2];
            float x2a = ring2[i*3], y2a = ring2[i*3+1], z2a = ring2[i*3+2];
            float x2b = ring2[next*3], y2b = ring2[next*3+1], z2b = ring2[next*3+2];
            
            // Rough reference point from the first three points of ring1
            float cx1 = (ring1[0] + ring1[3] + ring1[6]) / 3;
            // The reference point reads only the first three points of ring1, so the ring needs at
            // least three points.
            float cy1 = (ring1[1] + ring1[4] + ring1[7]) / 3;
            float cz1 = (ring1[2] + ring1[5] + ring1[8]) / 3;
            
            // Normal from that point to the midpoint of the quad's leading edge
            float nx = (x1a + x2a)/2 - cx1;
            float ny = (y1a + y2a)/2 - cy1;
            float nz = (z1a + z2a)/2 - cz1;
            
            // The floor keeps the normalization finite when the edge midpoint coincides with the
            // reference point.
            float len = (float)Math.sqrt(nx*nx + ny*ny + nz*nz);
            if (len < 0.0001f) len = 0.0001f;
            nx /= len; ny /= len; nz /= len;
            
            // Calculate UVs
            float uSeg = u0 + (u1 - u0) * i / CHUTE_CIRCLE_SEGMENTS;
            // U is split into 8 slices around the circumference, so the sprite wraps once around
            // the tube. V runs from v0 to v1 on every segment, so the sprite repeats 12 times
            // along the length. For i = 2, U runs from u0 + 0.25·(u1 − u0) to u0 + 0.375·(u1 −
            // u0).
            float uNext = u0 + (u1 - u0) * (i + 1) / CHUTE_CIRCLE_SEGMENTS;
            
            consumer.addVertex(m, x1a, y1a, z1a).setColor(180, 180, 190, 255).setUv(uSeg, v0).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
            consumer.addVertex(m, x1b, y1b, z1b).setColor(180, 180, 190, 255).setUv(uNext, v0).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
            // The far ring gets a 200 tint against 180 on the near ring, which shades each strip
            // along its length.
            consumer.addVertex(m, x2b, y2b, z2b).setColor(200, 200, 210, 255).setUv(uNext, v1).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
            consumer.addVertex(m, x2a, y2a, z2a).setColor(200, 200, 210, 255).setUv(uSeg, v1).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        }
    }

    /**
     * Draws a band of CHUTE_CIRCLE_SEGMENTS quads around the ring, reaching inward to 70% of the
     * ring's size. Every vertex uses the negated direction as its normal.
     */
    private void renderTubeEndCap(VertexConsumer consumer, Matrix4f m, 
                                  float[] ring, TextureAtlasSprite sprite, int light, int overlay, 
                                  float[] direction) {
        // Flat band between the ring and a shrunken copy of it, closing the tube end
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        float centerU = (u0 + u1) / 2;
        float centerV = (v0 + v1) / 2;
        
        // Center of the ring as the average of its points
        float cx=0, cy=0, cz=0;
        // The average of evenly spaced circle points is the circle's centre, which here is the
        // curve's end point.
        for(int i=0; i<CHUTE_CIRCLE_SEGMENTS; i++) {
            cx += ring[i*3]; cy += ring[i*3+1]; cz += ring[i*3+2];
        }
        cx /= CHUTE_CIRCLE_SEGMENTS; cy /= CHUTE_CIRCLE_SEGMENTS; cz /= CHUTE_CIRCLE_SEGMENTS;
        
        for (int i = 0; i < CHUTE_CIRCLE_SEGMENTS; i++) {
            int next = (i + 1) % CHUTE_CIRCLE_SEGMENTS;
            
            float x1 = ring[i*3], y1 = ring[i*3+1], z1 = ring[i*3+2];
            float x2 = ring[next*3], y2 = ring[next*3+1], z2 = ring[next*3+2];
            
            // Shrink inner points for depth illusion
            float innerScale = 0.7f;
            // With the cap ring at radius 0.105, the inner edge sits at 0.0735, so the band is
            // about 0.03 wide.
            float x1i = cx + (x1 - cx) * innerScale;
            float y1i = cy + (y1 - cy) * innerScale;
            float z1i = cz + (z1 - cz) * innerScale;
            float x2i = cx + (x2 - cx) * innerScale;
            float y2i = cy + (y2 - cy) * innerScale;
            float z2i = cz + (z2 - cz) * innerScale;
            
            // Inner edge darker; normal points against the tube direction
            consumer.addVertex(m, x1i, y1i, z1i).setColor(150, 150, 160, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(-direction[0], -direction[1], -direction[2]);
            consumer.addVertex(m, x1, y1, z1).setColor(180, 180, 190, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(-direction[0], -direction[1], -direction[2]);
            consumer.addVertex(m, x2, y2, z2).setColor(180, 180, 190, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(-direction[0], -direction[1], -direction[2]);
            consumer.addVertex(m, x2i, y2i, z2i).setColor(150, 150, 160, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(-direction[0], -direction[1], -direction[2]);
        }
    }

    /**
     * Places a small flat wheat model for each item the block entity lists as lying on the stone.
     */
    private void renderWheatOnStone(PoseStack poseStack, MultiBufferSource bufferSource,
                                   GrindingStoneBlockEntity blockEntity, float rotation, int light, int overlay) {
        List<GrindingStoneBlockEntity.GrindingItem> wheatList = blockEntity.getItemsOnStone();

        // The early return skips creating the stack when the list is empty.
        if (wheatList.isEmpty()) return;

        // One stack is reused for every item in the loop.
        ItemStack wheatStack = new ItemStack(Items.WHEAT);
        
        for (GrindingStoneBlockEntity.GrindingItem wheat : wheatList) {
            poseStack.pushPose();

            // The position is polar, from the item's own angle and radius. For angle π/2 and
            // radius 0.8 it is about x = 0, z = 0.8.
            float x = (float) Math.cos(wheat.angle) * wheat.radius;
            float z = (float) Math.sin(wheat.angle) * wheat.radius;
            // The height is TOP_STONE_Y plus the item's bob. It is measured in the block-centred
            // frame, because render has already popped the rotating entry.
            float y = TOP_STONE_Y + wheat.bobOffset;

            poseStack.translate(x, y, z);
            // The yaw adds the item angle in degrees, 90, and the stone rotation. For angle π/2
            // and rotation 30 that is 90 + 90 + 30 = 210 degrees.
            poseStack.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(wheat.angle) + 90 + rotation));
            // The 90-degree turn about X lays the model flat on the stone.
            poseStack.mulPose(Axis.XP.rotationDegrees(90));
            // Quarter-size model.
            poseStack.scale(0.25f, 0.25f, 0.25f);

            // The model goes through the buffer source, so the item renderer picks its own render
            // types. A null level and seed 0 are passed.
            itemRenderer.renderStatic(wheatStack, ItemDisplayContext.GROUND,
                light, overlay, poseStack, bufferSource, null, 0);

            poseStack.popPose();
        }
    }

    /**
     * Positions one wheat model on a three-stage path chosen by progress. From 0 to 0.15 it drops
     * straight from above the funnel to the tube start. From 0.15 to 0.85 it follows the same
     * Bezier as the tube mesh. From 0.85 to 1 it drops straight from the tube end to a point on
     * the upper stone.
     */
    private void renderHopperWheat(PoseStack poseStack, MultiBufferSource bufferSource, float progress, int light, int overlay) {
        poseStack.pushPose();
        
        // 1. Calculate Start Point (matching renderCurvedChute logic)
        float hopperOutletYOffset = -0.05f; 
        float hopperOutletRadialOffset = 0.15f;  // Must match renderCurvedChute
        
        // The start matches the tube's: about (0.794, 1.17, 0.794).
        float startX = HOPPER_OFFSET_X - hopperOutletRadialOffset * 0.707f;
        float startY = HOPPER_BOTTOM_Y + hopperOutletYOffset;
        float startZ = HOPPER_OFFSET_Z - hopperOutletRadialOffset * 0.707f;
        
        // 2. Calculate End Point (matching renderCurvedChute logic)
        float grindingStoneY = 0.555f; 
        float landingRadius = 0.90999997f;
        
        float endX = landingRadius * 0.707f; 
        float endY = grindingStoneY;
        float endZ = landingRadius * 0.707f;
        
        // Control Points
        float cp1X = startX - 0.15f; float cp1Y = startY - 0.20f; float cp1Z = startZ - 0.15f;
        // Control points copied from renderCurvedChute. If they differ from the mesh's, the grain
        // leaves the tube.
        float cp2X = endX + 0.20f;   float cp2Y = endY + 0.15f;   float cp2Z = endZ + 0.20f;
        
        float x, y, z;

        // 3. Interpolate Position based on progress
        if (progress < 0.15f) {
            // Stage 1: Dropping from the hopper into the chute outlet
            float t = progress / 0.15f;
            // Stage 1 begins at (0.9, 1.4, 0.9) and reaches the tube start at progress 0.15.
            // Progress 0.075 gives t = 0.5 and y = 1.4 + (1.17 − 1.4) × 0.5 = 1.285.
            float h_start_x = HOPPER_OFFSET_X; 
            float h_start_y = 1.4000001f; // Start above the outlet
            float h_start_z = HOPPER_OFFSET_Z;
            
            // Straight-line interpolation between the two points.
            x = h_start_x + (startX - h_start_x) * t;
            y = h_start_y + (startY - h_start_y) * t;
            z = h_start_z + (startZ - h_start_z) * t;
            
        } else if (progress < 0.85f) {
            // Stage 2: Flowing through Bezier Curve
            float t = (progress - 0.15f) / 0.7f;
            
            // Bezier calc
            float oneMinusT = 1 - t;
            // Progress 0.5 maps to t = 0.35 / 0.7 = 0.5. With weights 0.125, 0.375, 0.375 and
            // 0.125, the grain sits at about (0.737, 0.844, 0.737).
            float b0 = oneMinusT * oneMinusT * oneMinusT;
            float b1 = 3 * oneMinusT * oneMinusT * t;
            float b2 = 3 * oneMinusT * t * t;
            float b3 = t * t * t;
            
            x = b0 * startX + b1 * cp1X + b2 * cp2X + b3 * endX;
            y = b0 * startY + b1 * cp1Y + b2 * cp2Y + b3 * endY;
            z = b0 * startZ + b1 * cp1Z + b2 * cp2Z + b3 * endZ;
            
        } else {
            // Stage 3: Dropping from the chute end onto the top stone
            float t = (progress - 0.85f) / 0.15f;
            
            // The stone target is 0.56 × 0.707 ≈ 0.396 on both X and Z, at the upper stone's
            // centre height.
            float stoneRadius = 0.56f;
            float stone_x = stoneRadius * 0.707f;
            float stone_z = stoneRadius * 0.707f;
            float stone_top_y = TOP_STONE_Y;
            
            // At progress 1 the grain reaches (0.396, 0.57, 0.396). Nothing clamps progress:
            // values above 1 continue this line past the target, and values below 0 run stage 1
            // backwards above its start.
            x = endX + (stone_x - endX) * t;
            y = endY + (stone_top_y - endY) * t;
            z = endZ + (stone_z - endZ) * t;
        }

        // The translate comes before the scale, so the position stays in block units and only the
        // model shrinks.
        poseStack.translate(x, y, z);
        
        // 0.22 makes this model a little smaller than the 0.25 wheat lying on the stone.
        poseStack.scale(0.22f, 0.22f, 0.22f);
        
        // Spin as it falls
        poseStack.mulPose(Axis.YP.rotationDegrees(progress * 180)); 

        // A new stack is built on each call, because this method draws a single model.
        ItemStack wheatStack = new ItemStack(Items.WHEAT);
        itemRenderer.renderStatic(wheatStack, ItemDisplayContext.GROUND, light, overlay, poseStack, bufferSource, null, 0);
        
        poseStack.popPose();
    }

    /**
     * Draws one flour model under the axle, moving straight down as progress grows.
     */
    private void renderFallingFlour(PoseStack poseStack, MultiBufferSource bufferSource,
                                    float progress, int light, int overlay) {
        poseStack.pushPose();

        // Flour falls from the center of the bottom stone
        float y = BOTTOM_STONE_Y - progress * 0.5f;
        // y = 0.3 − 0.5 × progress. Progress 0.5 puts the model at 0.05, the grate height, and
        // progress 1 puts it at −0.2, below the block floor.
        poseStack.translate(0, y, 0);
        poseStack.scale(0.2f, 0.2f, 0.2f);

        // The item comes from the mod registry holder on each call and is cast to ItemLike for the
        // stack constructor.
        ItemStack flourStack = new ItemStack((ItemLike) ModItems.FLOUR.get());
        itemRenderer.renderStatic(flourStack, ItemDisplayContext.GROUND,
            light, overlay, poseStack, bufferSource, null, 0);

        poseStack.popPose();
    }

    /**
     * Draws an upward-facing flat annulus at yMax between the two radii, in 24 segments. Each quad
     * is white and stretches the whole sprite. From renderFrame it spans 1.3 to 1.55 with its top
     * at 0.15, so its outer edge runs into the posts starting at 1.35.
     */
    private void renderRing(PoseStack poseStack, VertexConsumer consumer,
                           TextureAtlasSprite sprite, float yMin, float yMax, float innerRadius, float outerRadius, int light, int overlay) {
        Matrix4f m = poseStack.last().pose();
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        int segments = 24;

        // Each step draws one ring sector, joining the inner and outer circles at two adjacent
        // angles 15 degrees apart.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * Math.PI * 2 / segments);
            float angle2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float x1i = (float) Math.cos(angle1) * innerRadius;
            float z1i = (float) Math.sin(angle1) * innerRadius;
            float x2i = (float) Math.cos(angle2) * innerRadius;
            float z2i = (float) Math.sin(angle2) * innerRadius;

            float x1o = (float) Math.cos(angle1) * outerRadius;
            float z1o = (float) Math.sin(angle1) * outerRadius;
            float x2o = (float) Math.cos(angle2) * outerRadius;
            float z2o = (float) Math.sin(angle2) * outerRadius;

            consumer.addVertex(m, x1i, yMax, z1i).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x1o, yMax, z1o).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x2o, yMax, z2o).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(m, x2i, yMax, z2i).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
        }
    }

    /**
     * Builds an axis-aligned box from corner (x1, y1, z1) to (x2, y2, z2) as six quads, each
     * showing the whole sprite. The normals are fixed per face and treat the first corner as the
     * minimum. X faces are tinted 240, the bottom 200, and the top and Z faces 255.
     */
    private void renderBox(VertexConsumer consumer, Matrix4f m, TextureAtlasSprite sprite, float x1, float y1, float z1, float x2, float y2, float z2, int light, int overlay) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        // The face at z1, facing −Z.
        consumer.addVertex(m, x1, y1, z1).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        consumer.addVertex(m, x2, y1, z1).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        consumer.addVertex(m, x2, y2, z1).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        consumer.addVertex(m, x1, y2, z1).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0, 0, -1);

        // The face at z2, facing +Z. Its corners run in the opposite order from the z1 face, so
        // the two windings face away from each other.
        consumer.addVertex(m, x2, y1, z2).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(m, x1, y1, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(m, x1, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(m, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0, 0, 1);

        // The face at x1, facing −X.
        consumer.addVertex(m, x1, y1, z2).setColor(240, 240, 240, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(-1, 0, 0);
        consumer.addVertex(m, x1, y1, z1).setColor(240, 240, 240, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(-1, 0, 0);
        consumer.addVertex(m, x1, y2, z1).setColor(240, 240, 240, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(-1, 0, 0);
        consumer.addVertex(m, x1, y2, z2).setColor(240, 240, 240, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(-1, 0, 0);

        // The face at x2, facing +X.
        consumer.addVertex(m, x2, y1, z1).setColor(240, 240, 240, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(1, 0, 0);
        consumer.addVertex(m, x2, y1, z2).setColor(240, 240, 240, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(1, 0, 0);
        consumer.addVertex(m, x2, y2, z2).setColor(240, 240, 240, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(1, 0, 0);
        consumer.addVertex(m, x2, y2, z1).setColor(240, 240, 240, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(1, 0, 0);

        // The top face at y2.
        consumer.addVertex(m, x1, y2, z1).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
        consumer.addVertex(m, x2, y2, z1).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
        consumer.addVertex(m, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);
        consumer.addVertex(m, x1, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0, 1, 0);

        // The bottom face at y1, with the darkest tint.
        consumer.addVertex(m, x1, y1, z2).setColor(200, 200, 200, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
        consumer.addVertex(m, x2, y1, z2).setColor(200, 200, 200, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
        consumer.addVertex(m, x2, y1, z1).setColor(200, 200, 200, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
        consumer.addVertex(m, x1, y1, z1).setColor(200, 200, 200, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(0, -1, 0);
    }

    /**
     * Emits one quad with a single normal and tint. Corners 1 to 4 receive sprite corners (u0,
     * v0), (u1, v0), (u1, v1) and (u0, v1) in that order, so passing the corners around the quad's
     * perimeter maps the sprite without twisting.
     */
    private void renderQuad(VertexConsumer consumer, Matrix4f m,
                           TextureAtlasSprite sprite,
                           float x1, float y1, float z1,
                           float x2, float y2, float z2,
                           float x3, float y3, float z3,
                           float x4, float y4, float z4,
                           float nx, float ny, float nz,
                           int r, int g, int b, int light, int overlay) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        consumer.addVertex(m, x1, y1, z1).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(m, x2, y2, z2).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(m, x3, y3, z3).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(m, x4, y4, z4).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Delegates the lookup to SpriteCache, keyed by the texture location.
        return SpriteCache.get(texture);
    }

    @Override
    public boolean shouldRenderOffScreen(GrindingStoneBlockEntity be) {
        // Returning false leaves visibility to the render bounding box below, which this renderer
        // enlarges beyond the block.
        return false;
    }

    public int getViewDistance() {
        // Draws the mill out to 64 blocks away.
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(GrindingStoneBlockEntity blockEntity) {
        // Spans pos − 2 to pos + 3 on X and Z, and pos − 1 to pos + 3 on Y. Around the block
        // centre at pos + 0.5, the posts reach ±1.65, that is pos − 1.15 to pos + 2.15, which fits
        // inside. The vertical range covers the 1.32 posts and the funnel above its 1.22 base.
        BlockPos pos = blockEntity.getBlockPos();
        return new AABB(pos.getX() - 2, pos.getY() - 1, pos.getZ() - 2, 
                       pos.getX() + 3, pos.getY() + 3, pos.getZ() + 3);
    }
}

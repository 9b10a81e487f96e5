/*
 * Draws an animated clock face for a clock tower block entity out of textured quads built by hand
 * each frame. render checks the block, turns the pose to the block's FACING, shifts onto the block
 * face and then calls the part builders in order from back to front. Each part looks up a
 * block-atlas sprite and feeds quads into one shared vertex consumer. The round parts rest on four
 * shape helpers (disc, flat ring, outer wall, inner wall) that cut a circle into equal angular
 * segments. The only changing input is the pair of hand angles read from the block entity;
 * everything else is fixed by the constants.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.ClockTowerBlock;
import com.fenravan.iv.world.level.block.entity.ClockTowerBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Holds no mutable fields, so each render call depends only on its arguments and the static
 * constants; all geometry is in local units where 1.0 is one block.
 */
public class ClockTowerRenderer implements BlockEntityRenderer<ClockTowerBlockEntity> {

    // ── Textures ──
    private static final ResourceLocation STONE_BRICKS_TEX = ResourceLocation.withDefaultNamespace("block/stone_bricks");
    /**
     * Texture paths name sprites that must resolve in InventoryMenu.BLOCK_ATLAS, since every part
     * writes to the one buffer bound to that atlas.
     */
    private static final ResourceLocation GOLD_BLOCK_TEX = ResourceLocation.withDefaultNamespace("block/gold_block");
    private static final ResourceLocation QUARTZ_BLOCK_TEX = ResourceLocation.withDefaultNamespace("block/quartz_block_top");
    private static final ResourceLocation IRON_BLOCK_TEX = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation DARK_OAK_TEX = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation NETHERITE_TEX = ResourceLocation.withDefaultNamespace("block/netherite_block");

    // ── Clock dimensions ──
    private static final float CLOCK_RADIUS = 1.25F;
    /**
     * Radii nest from the outside in: frame outer 1.35, backing 1.3, frame inner 1.2, face 1.15,
     * marker tips 1.05. The 0.05-wide band of backing between 1.15 and 1.2 shows between face and
     * frame, and 1.35 reaches well past the one-block cell, which is why the render bounding box
     * is widened.
     */
    private static final float BACKING_RADIUS = 1.3F;
    private static final float FRAME_INNER_RADIUS = 1.2F;
    private static final float FRAME_OUTER_RADIUS = 1.35F;
    private static final float FACE_RADIUS = 1.15F;
    /**
     * Hand widths are half-widths: renderHand offsets each side by this amount, so the hour hand's
     * base is 0.12 wide.
     */
    private static final float HOUR_HAND_LENGTH = 0.6F;
    private static final float HOUR_HAND_WIDTH = 0.06F;
    private static final float MINUTE_HAND_LENGTH = 0.9F;
    private static final float MINUTE_HAND_WIDTH = 0.04F;
    /**
     * Depths along local Z from the block face the pose is moved onto: backing 0 to 0.08, frame
     * 0.07 to 0.15, face 0.12, markers 0.125, hands 0.16 to 0.17, hub 0.16 to 0.19. Each later
     * part sits in front of the earlier ones so their faces don't share a depth.
     */
    private static final float BACKING_DEPTH = 0.08F;
    private static final float FACE_DEPTH = 0.12F;
    private static final float FRAME_DEPTH = 0.15F;
    private static final float HAND_DEPTH = 0.17F;
    private static final float HUB_DEPTH = 0.19F;
    private static final float MARKER_OUTER = 1.05F;
    /**
     * Markers run inward from 1.05; long ones end at 0.9 (length 0.15), short ones at 0.95 (length
     * 0.1).
     */
    private static final float MARKER_INNER_LONG = 0.9F;
    private static final float MARKER_INNER_SHORT = 0.95F;
    /**
     * Half-width of a short marker; long markers use 1.5 times this, 0.0375.
     */
    private static final float MARKER_WIDTH = 0.025F;
    /**
     * Segments per circle for backing, face and frame: 32 gives 11.25 degrees per segment. The hub
     * passes its own count of 12.
     */
    private static final int CIRCLE_SEGMENTS = 32;

    /**
     * Takes nothing from the context.
     */
    public ClockTowerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(ClockTowerBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Bail out for a missing or removed block entity before touching its state.
        if (blockEntity == null || blockEntity.isRemoved()) return;

        BlockState state = blockEntity.getBlockState();
        // FACING is read below, and getValue throws for a state whose block lacks that property,
        // so states of other blocks are skipped.
        if (!(state.getBlock() instanceof ClockTowerBlock)) return;

        Direction facing = state.getValue(ClockTowerBlock.FACING);
        // Hand angles are in degrees for this frame's partialTick; renderHand turns them clockwise
        // from 12 o'clock.
        float hourAngle = blockEntity.getHourAngle(partialTick);
        float minuteAngle = blockEntity.getMinuteAngle(partialTick);

        // All parts share this one consumer. The render type takes quads from the block atlas with
        // cutout alpha and no back-face culling, so the shape helpers emit four vertices per
        // primitive and faces show whichever way they are wound.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Paired with the popPose at the end so the translations and rotation don't leak into
        // anything else drawn with the same stack.
        poseStack.pushPose();
        // Center on block
        poseStack.translate(0.5D, 0.5D, 0.5D);
        
        // Rotate based on facing direction
        float rotation;
        // Maps the block's facing to a turn about +Y: SOUTH 0, WEST -90, NORTH 180, EAST 90
        // degrees; anything else uses 0.
        switch (facing) {
            case SOUTH -> rotation = 0.0F;
            case WEST  -> rotation = -90.0F;
            case NORTH -> rotation = 180.0F;
            case EAST  -> rotation = 90.0F;
            default -> rotation = 0.0F;
        }
        // The rotation pivots on the block centre set by the first translate, so the clock turns
        // with the block without moving off it.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        
        // Move back to clock face
        poseStack.translate(0.0D, 0.0D, -0.5D);

        // ── Render components ──
        renderClockBacking(poseStack, consumer, packedLight, packedOverlay);
        // From here local z=0 lies on the block face half a block behind the centre, and each part
        // is drawn at a greater depth than the one before.
        renderClockFace(poseStack, consumer, packedLight, packedOverlay);
        renderClockFrame(poseStack, consumer, packedLight, packedOverlay);
        renderHourMarkers(poseStack, consumer, packedLight, packedOverlay);
        // Hour and minute hands share one builder, differing only in angle, length and half-width:
        // 0.6 and 0.06 versus 0.9 and 0.04.
        renderHand(poseStack, consumer, packedLight, packedOverlay, hourAngle, HOUR_HAND_LENGTH, HOUR_HAND_WIDTH);
        renderHand(poseStack, consumer, packedLight, packedOverlay, minuteAngle, MINUTE_HAND_LENGTH, MINUTE_HAND_WIDTH);
        // Drawn last and deepest (0.16 to 0.19), the hub sits over the hands' bases at the pivot.
        renderCenterHub(poseStack, consumer, packedLight, packedOverlay);

        poseStack.popPose();
    }

    // ══════════════════════════════════════════════
    //  Clock components
    // ══════════════════════════════════════════════

    /** Back plate — layered cylinder using stone bricks. */
    private void renderClockBacking(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // Stone backing is a closed slab: front disc at 0.08 facing +Z, rear disc at 0 facing -Z,
        // and a wall at radius 1.3 joining them.
        TextureAtlasSprite sprite = getSprite(STONE_BRICKS_TEX);
        Matrix4f matrix = poseStack.last().pose();

        // Front face
        renderDisc(consumer, matrix, sprite, 0f, 0f, BACKING_DEPTH, BACKING_RADIUS, CIRCLE_SEGMENTS, light, overlay, 0f, 0f, 1f);
        // Rear face
        renderDisc(consumer, matrix, sprite, 0f, 0f, 0f, BACKING_RADIUS, CIRCLE_SEGMENTS, light, overlay, 0f, 0f, -1f);
        // Outer rim
        renderRingEdge(consumer, matrix, sprite, 0f, 0f, 0f, BACKING_DEPTH, BACKING_RADIUS, CIRCLE_SEGMENTS, light, overlay);
    }

    /** Clock face — white quartz disc. */
    private void renderClockFace(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        TextureAtlasSprite sprite = getSprite(QUARTZ_BLOCK_TEX);
        Matrix4f matrix = poseStack.last().pose();

        // The face disc at 0.12 sits 0.04 in front of the backing and 0.05 inside the frame's
        // inner edge.
        renderDisc(consumer, matrix, sprite, 0f, 0f, FACE_DEPTH, FACE_RADIUS, CIRCLE_SEGMENTS, light, overlay, 0f, 0f, 1f);
    }

    /** Ornate frame ring — gold block edge around face. */
    private void renderClockFrame(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // The frame is a hollow gold tube between radii 1.2 and 1.35 and depths 0.07 and 0.15: two
        // flat rings close front and back, and outer and inner walls close the sides. Its back at
        // 0.07 starts just behind the backing's front at 0.08, so no gap opens between them.
        TextureAtlasSprite sprite = getSprite(GOLD_BLOCK_TEX);
        Matrix4f matrix = poseStack.last().pose();

        // Front ring
        renderRing(consumer, matrix, sprite, 0f, 0f, FRAME_DEPTH, FRAME_INNER_RADIUS, FRAME_OUTER_RADIUS, CIRCLE_SEGMENTS, light, overlay, 0f, 0f, 1f);
        // Back ring
        renderRing(consumer, matrix, sprite, 0f, 0f, 0.07F, FRAME_INNER_RADIUS, FRAME_OUTER_RADIUS, CIRCLE_SEGMENTS, light, overlay, 0f, 0f, -1f);
        // Outer rim
        renderRingEdge(consumer, matrix, sprite, 0f, 0f, 0.07F, FRAME_DEPTH, FRAME_OUTER_RADIUS, CIRCLE_SEGMENTS, light, overlay);
        // Inner rim
        renderRingEdgeInner(consumer, matrix, sprite, 0f, 0f, 0.07F, FRAME_DEPTH, FRAME_INNER_RADIUS, CIRCLE_SEGMENTS, light, overlay);
    }

    /** Hour markers around the face using netherite blocks. */
    private void renderHourMarkers(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        TextureAtlasSprite sprite = getSprite(NETHERITE_TEX);
        Matrix4f matrix = poseStack.last().pose();
        // Markers float 0.005 in front of the face so the two surfaces don't share a depth.
        float z = FACE_DEPTH + 0.005F; // just above the face

        for (int i = 0; i < 12; i++) {
            // Twelve markers 30 degrees apart; x uses sine and y cosine, so i=0 points straight up
            // (+Y), i=3 points to +X, and the count runs clockwise as seen from +Z.
            float angleDeg = i * 30f;
            float angleRad = (float) Math.toRadians(angleDeg);
            
            // Check if this is a cardinal position (3, 6, 9, 12 - positions 0, 3, 6, 9)
            boolean isCardinal = (i % 3 == 0);
            // Every third marker (i = 0, 3, 6, 9) is long and wider, ending at 0.9 with half-width
            // 0.0375; the rest end at 0.95 with half-width 0.025.
            float innerR = isCardinal ? MARKER_INNER_LONG : MARKER_INNER_SHORT;
            float markerW = isCardinal ? MARKER_WIDTH * 1.5f : MARKER_WIDTH;

            float sinA = (float) Math.sin(angleRad);
            float cosA = (float) Math.cos(angleRad);

            // Outer edge vertices
            float outerX = sinA * MARKER_OUTER;
            float outerY = cosA * MARKER_OUTER;
            // Inner edge vertices
            float innerX = sinA * innerR;
            float innerY = cosA * innerR;

            // Perpendicular offset for marker width
            float perpX = cosA * markerW;
            // (cosA, -sinA) is the radial direction (sinA, cosA) turned a quarter-turn, so adding
            // and subtracting it widens the marker sideways. Example i=3: outer point (1.05, 0),
            // inner (0.9, 0), perp (0, -0.0375), giving a quad from y=-0.0375 to 0.0375.
            float perpY = -sinA * markerW;

            // Render as a quad (front face)
            consumer.addVertex(matrix, (innerX - perpX), (innerY - perpY), z)
                    .setColor(30, 30, 30, 255).setUv(sprite.getU0(), sprite.getV0())
                    .setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
            // Each marker is one quad traced inner, outer, outer, inner across the two sides;
            // colour 30,30,30 darkens the netherite sprite, which spans the whole quad once.
            consumer.addVertex(matrix, (outerX - perpX), (outerY - perpY), z)
                    .setColor(30, 30, 30, 255).setUv(sprite.getU1(), sprite.getV0())
                    .setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
            consumer.addVertex(matrix, (outerX + perpX), (outerY + perpY), z)
                    .setColor(30, 30, 30, 255).setUv(sprite.getU1(), sprite.getV1())
                    .setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
            consumer.addVertex(matrix, (innerX + perpX), (innerY + perpY), z)
                    .setColor(30, 30, 30, 255).setUv(sprite.getU0(), sprite.getV1())
                    .setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
        }
    }

    /** Clock hand — narrow tapered quad pointing up at 0 degrees. */
    private void renderHand(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float angleDeg, float length, float halfWidth) {
        // The sprite is fetched before pushPose; the push/pop around the rotation keeps it from
        // affecting the second hand or the hub.
        TextureAtlasSprite sprite = getSprite(DARK_OAK_TEX);
        poseStack.pushPose();
        // Negating the angle makes positive degrees turn from +Y toward +X, clockwise seen from
        // +Z: 90 puts the hand at 3 o'clock.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-angleDeg)); // negative for clockwise
        Matrix4f matrix = poseStack.last().pose();
        float z = HAND_DEPTH;

        // Tapered hand: wider at base, narrower at tip
        float tipW = halfWidth * 0.4f;
        // Tip half-width is 40% of the base and the tail 15% of the length. Hour hand: base ±0.06,
        // tip ±0.024, from y=-0.09 to 0.6; minute hand: base ±0.04, tip ±0.016, from y=-0.135 to
        // 0.9.
        float tailLength = length * 0.15f; // slight tail behind center

        // Front face - pointing up (positive Y)
        // Vertices in counter-clockwise order as seen from +Z
        consumer.addVertex(matrix, -halfWidth, -tailLength, z)
                .setColor(20, 20, 20, 255).setUv(sprite.getU0(), sprite.getV0())
                .setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
        consumer.addVertex(matrix, halfWidth, -tailLength, z)
                .setColor(20, 20, 20, 255).setUv(sprite.getU1(), sprite.getV0())
                .setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
        consumer.addVertex(matrix, tipW, length, z)
                .setColor(20, 20, 20, 255).setUv(sprite.getU1(), sprite.getV1())
                .setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);
        consumer.addVertex(matrix, -tipW, length, z)
                .setColor(20, 20, 20, 255).setUv(sprite.getU0(), sprite.getV1())
                .setOverlay(overlay).setLight(light).setNormal(0f, 0f, 1f);

        // Back face (same vertices, just slightly behind)
        final float backZ = HAND_DEPTH - 0.01f;
        // The back face sits at 0.16, 0.01 behind the front, with each edge's two vertices swapped
        // so its winding runs the other way, mirrored UVs and a -Z normal.
        consumer.addVertex(matrix, halfWidth, -tailLength, backZ)
                .setColor(20, 20, 20, 255).setUv(sprite.getU0(), sprite.getV0())
                .setOverlay(overlay).setLight(light).setNormal(0f, 0f, -1f);
        consumer.addVertex(matrix, -halfWidth, -tailLength, backZ)
                .setColor(20, 20, 20, 255).setUv(sprite.getU1(), sprite.getV0())
                .setOverlay(overlay).setLight(light).setNormal(0f, 0f, -1f);
        consumer.addVertex(matrix, -tipW, length, backZ)
                .setColor(20, 20, 20, 255).setUv(sprite.getU1(), sprite.getV1())
                .setOverlay(overlay).setLight(light).setNormal(0f, 0f, -1f);
        consumer.addVertex(matrix, tipW, length, backZ)
                .setColor(20, 20, 20, 255).setUv(sprite.getU0(), sprite.getV1())
                .setOverlay(overlay).setLight(light).setNormal(0f, 0f, -1f);

        poseStack.popPose();
    }

    /** Center hub — small gold disc at the clock center. */
    private void renderCenterHub(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // The hub uses 12 segments for its 0.07 radius; the disc caps the front at 0.19 and a
        // 0.03-tall wall reaches back to 0.16, level with the hands' back faces.
        TextureAtlasSprite sprite = getSprite(GOLD_BLOCK_TEX);
        Matrix4f matrix = poseStack.last().pose();
        float hubRadius = 0.07F;

        renderDisc(consumer, matrix, sprite, 0f, 0f, HUB_DEPTH, hubRadius, 12, light, overlay, 0f, 0f, 1f);
        renderRingEdge(consumer, matrix, sprite, 0f, 0f, HUB_DEPTH - 0.03f, HUB_DEPTH, hubRadius, 12, light, overlay);
    }

    // ══════════════════════════════════════════════
    //  Primitive shape builders
    // ══════════════════════════════════════════════

    /**
     * Renders a filled circle (disc) in the XY plane at a given Z depth.
     * Uses triangle fan from center.
     */
    private void renderDisc(VertexConsumer consumer, Matrix4f matrix, TextureAtlasSprite sprite,
                            float cx, float cy, float z, float radius, int segments,
                            int light, int overlay, float nx, float ny, float nz) {
        // Disc UVs map the circle onto the ellipse inscribed in the sprite: the centre samples the
        // sprite's middle and a point at angle a samples uMid + cos(a)*uRange, vMid +
        // sin(a)*vRange. At a=0 that is (u1, vMid), the middle of the sprite's right edge.
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        float uMid = (u0 + u1) / 2f, vMid = (v0 + v1) / 2f;
        float uRange = (u1 - u0) / 2f, vRange = (v1 - v0) / 2f;

        // Each slice is a fan triangle from the centre, emitted as four vertices with the second
        // edge point repeated to fill the quad format; 32 segments give 128 vertices, and zero
        // segments draws nothing. The normal arguments only set lighting, since the winding is the
        // same for front and rear discs.
        for (int i = 0; i < segments; i++) {
            // a1 and a2 bound the slice, counter-clockwise from +X seen from +Z: for i=1 of 32
            // they are 11.25 and 22.5 degrees.
            float a1 = (float) (i * Math.PI * 2 / segments);
            float a2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float x1 = cx + (float) Math.cos(a1) * radius;
            float y1 = cy + (float) Math.sin(a1) * radius;
            float x2 = cx + (float) Math.cos(a2) * radius;
            float y2 = cy + (float) Math.sin(a2) * radius;

            float u1v = uMid + (float) Math.cos(a1) * uRange;
            float v1v = vMid + (float) Math.sin(a1) * vRange;
            float u2v = uMid + (float) Math.cos(a2) * uRange;
            float v2v = vMid + (float) Math.sin(a2) * vRange;

            // Center
            consumer.addVertex(matrix, cx, cy, z).setColor(255, 255, 255, 255)
                    .setUv(uMid, vMid).setOverlay(overlay).setLight(light)
                    .setNormal(nx, ny, nz);
            // Edge 1
            consumer.addVertex(matrix, x1, y1, z).setColor(255, 255, 255, 255)
                    .setUv(u1v, v1v).setOverlay(overlay).setLight(light)
                    .setNormal(nx, ny, nz);
            // Edge 2
            consumer.addVertex(matrix, x2, y2, z).setColor(255, 255, 255, 255)
                    .setUv(u2v, v2v).setOverlay(overlay).setLight(light)
                    .setNormal(nx, ny, nz);
            // Degenerate to fill triangle fan as quad
            consumer.addVertex(matrix, x2, y2, z).setColor(255, 255, 255, 255)
                    .setUv(u2v, v2v).setOverlay(overlay).setLight(light)
                    .setNormal(nx, ny, nz);
        }
    }

    /**
     * Renders a flat ring (annulus) in the XY plane between innerRadius and outerRadius.
     */
    private void renderRing(VertexConsumer consumer, Matrix4f matrix, TextureAtlasSprite sprite,
                            float cx, float cy, float z, float innerRadius, float outerRadius,
                            int segments, int light, int overlay, float nx, float ny, float nz) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        // Each segment is one quad from the inner to the outer edge, wound alike whatever normal
        // is passed.
        for (int i = 0; i < segments; i++) {
            float a1 = (float) (i * Math.PI * 2 / segments);
            float a2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
            float cos2 = (float) Math.cos(a2), sin2 = (float) Math.sin(a2);

            float ix1 = cx + cos1 * innerRadius, iy1 = cy + sin1 * innerRadius;
            float ox1 = cx + cos1 * outerRadius, oy1 = cy + sin1 * outerRadius;
            float ix2 = cx + cos2 * innerRadius, iy2 = cy + sin2 * innerRadius;
            float ox2 = cx + cos2 * outerRadius, oy2 = cy + sin2 * outerRadius;

            // The sprite's U range is split into one strip per segment laid side by side around
            // the ring, with V running from v0 at the inner edge to v1 at the outer; for i=0 of 32
            // the strip covers u0 to u0 + (u1-u0)/32.
            float segU0 = u0 + (u1 - u0) * i / segments;
            float segU1 = u0 + (u1 - u0) * (i + 1) / segments;

            // Quad: inner1, outer1, outer2, inner2
            consumer.addVertex(matrix, ix1, iy1, z).setColor(255, 255, 255, 255)
                    .setUv(segU0, v0).setOverlay(overlay).setLight(light)
                    .setNormal(nx, ny, nz);
            consumer.addVertex(matrix, ox1, oy1, z).setColor(255, 255, 255, 255)
                    .setUv(segU0, v1).setOverlay(overlay).setLight(light)
                    .setNormal(nx, ny, nz);
            consumer.addVertex(matrix, ox2, oy2, z).setColor(255, 255, 255, 255)
                    .setUv(segU1, v1).setOverlay(overlay).setLight(light)
                    .setNormal(nx, ny, nz);
            consumer.addVertex(matrix, ix2, iy2, z).setColor(255, 255, 255, 255)
                    .setUv(segU1, v0).setOverlay(overlay).setLight(light)
                    .setNormal(nx, ny, nz);
        }
    }

    /**
     * Renders the outer rim of a ring between two Z depths.
     */
    private void renderRingEdge(VertexConsumer consumer, Matrix4f matrix, TextureAtlasSprite sprite,
                                float cx, float cy, float z1, float z2, float radius,
                                int segments, int light, int overlay) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        // Builds a cylinder wall at one radius between z1 and z2, one quad per segment, with U
        // strips as in renderRing and V running from v0 at z1 to v1 at z2.
        for (int i = 0; i < segments; i++) {
            float a1 = (float) (i * Math.PI * 2 / segments);
            float a2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
            float cos2 = (float) Math.cos(a2), sin2 = (float) Math.sin(a2);

            float x1 = cx + cos1 * radius, y1 = cy + sin1 * radius;
            float x2 = cx + cos2 * radius, y2 = cy + sin2 * radius;

            // Normal points outward
            float nmx = (cos1 + cos2) / 2f;
            // Averaging the unit directions at both ends gives the outward direction through the
            // segment's middle, shared by all four vertices; its length is cos of half a segment,
            // about 0.995 for 32 segments.
            float nmy = (sin1 + sin2) / 2f;

            float segU0 = u0 + (u1 - u0) * i / segments;
            float segU1 = u0 + (u1 - u0) * (i + 1) / segments;

            consumer.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255)
                    .setUv(segU0, v0).setOverlay(overlay).setLight(light)
                    .setNormal(nmx, nmy, 0f);
            consumer.addVertex(matrix, x1, y1, z2).setColor(255, 255, 255, 255)
                    .setUv(segU0, v1).setOverlay(overlay).setLight(light)
                    .setNormal(nmx, nmy, 0f);
            consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255)
                    .setUv(segU1, v1).setOverlay(overlay).setLight(light)
                    .setNormal(nmx, nmy, 0f);
            consumer.addVertex(matrix, x2, y2, z1).setColor(255, 255, 255, 255)
                    .setUv(segU1, v0).setOverlay(overlay).setLight(light)
                    .setNormal(nmx, nmy, 0f);
        }
    }

    /**
     * Renders the inner rim of a ring between two Z depths.
     */
    private void renderRingEdgeInner(VertexConsumer consumer, Matrix4f matrix, TextureAtlasSprite sprite,
                                     float cx, float cy, float z1, float z2, float radius,
                                     int segments, int light, int overlay) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        // Same wall as renderRingEdge, but each quad lists its vertices in reverse order (x2
        // before x1) and the normals are negated, so it faces the ring's centre.
        for (int i = 0; i < segments; i++) {
            float a1 = (float) (i * Math.PI * 2 / segments);
            float a2 = (float) ((i + 1) * Math.PI * 2 / segments);

            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
            float cos2 = (float) Math.cos(a2), sin2 = (float) Math.sin(a2);

            float x1 = cx + cos1 * radius, y1 = cy + sin1 * radius;
            float x2 = cx + cos2 * radius, y2 = cy + sin2 * radius;

            // Normal points inward
            float nmx = -(cos1 + cos2) / 2f;
            float nmy = -(sin1 + sin2) / 2f;

            float segU0 = u0 + (u1 - u0) * i / segments;
            float segU1 = u0 + (u1 - u0) * (i + 1) / segments;

            consumer.addVertex(matrix, x2, y2, z1).setColor(255, 255, 255, 255)
                    .setUv(segU1, v0).setOverlay(overlay).setLight(light)
                    .setNormal(nmx, nmy, 0f);
            consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255)
                    .setUv(segU1, v1).setOverlay(overlay).setLight(light)
                    .setNormal(nmx, nmy, 0f);
            consumer.addVertex(matrix, x1, y1, z2).setColor(255, 255, 255, 255)
                    .setUv(segU0, v1).setOverlay(overlay).setLight(light)
                    .setNormal(nmx, nmy, 0f);
            consumer.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255)
                    .setUv(segU0, v0).setOverlay(overlay).setLight(light)
                    .setNormal(nmx, nmy, 0f);
        }
    }

    /**
     * All sprite lookups go through SpriteCache, keyed by the texture path.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    @Override
    public boolean shouldRenderOffScreen(ClockTowerBlockEntity blockEntity) {
        // With false, drawing depends on the bounding box below being in view.
        return false;
    }

    /**
     * Range, in blocks, within which the clock is drawn.
     */
    public int getViewDistance() {
        return 192;
    }

    @Override
    public AABB getRenderBoundingBox(ClockTowerBlockEntity blockEntity) {
        // Return a bounding box large enough to cover the clock tower
        int x = blockEntity.getBlockPos().getX();
        int y = blockEntity.getBlockPos().getY();
        int z = blockEntity.getBlockPos().getZ();
        // The box extends two blocks beyond the block cell on every side, a 5x5x5 region; the 1.35
        // radius around the block centre reaches only 0.85 past the cell, so the clock stays
        // inside for every facing.
        return new AABB(x - 2, y - 2, z - 2, x + 3, y + 3, z + 3);
    }
}

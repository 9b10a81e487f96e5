/*
 * Draws a suspension bridge from its anchor block entity using the sampled geometry that the
 * entity holds. Each sample gets a tilted plank board. When rails are on, each side also gets log
 * posts at both ends, hand, guard and load ropes drawn in segments of two samples, and hangers
 * from the hand rope down to the deck. Every shape becomes textured quads in one cutout, no-cull
 * buffer on the block atlas, built through renderBox or renderCylinderZ, which both end in quad.
 * getRenderBoundingBox covers the whole span so that culling does not drop the bridge when only
 * the anchor is off screen.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.bridge.SuspensionBridgeGeometry;
import com.fenravan.iv.world.level.block.entity.SuspensionBridgeAnchorBlockEntity;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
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
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class SuspensionBridgeRenderer
        implements BlockEntityRenderer<SuspensionBridgeAnchorBlockEntity> {
    private static final ResourceLocation PLANK =
        ResourceLocation.withDefaultNamespace("block/spruce_planks");
    private static final ResourceLocation LOG =
        ResourceLocation.withDefaultNamespace("block/stripped_spruce_log");
    private static final ResourceLocation ROPE =
        ResourceLocation.withDefaultNamespace("block/brown_wool");
    /**
     * Cosine and sine of eight steps of 45°, with the first point repeated at index 8, so side i
     * can read i + 1 without a modulo.
     */
    private static final float[] ROPE_COS = {
        1.0F, 0.70710677F, 0.0F, -0.70710677F,
        -1.0F, -0.70710677F, 0.0F, 0.70710677F, 1.0F
    };
    private static final float[] ROPE_SIN = {
        0.0F, 0.70710677F, 1.0F, 0.70710677F,
        0.0F, -0.70710677F, -1.0F, -0.70710677F, 0.0F
    };

    public SuspensionBridgeRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void render(
        SuspensionBridgeAnchorBlockEntity bridge,
        float partialTick,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay
    ) {
        // An unconfigured or suppressed anchor draws nothing at all.
        if (bridge == null || bridge.isRemoved() || !bridge.isConfigured()
            || bridge.isRenderSuppressed()) {
            return;
        }
        VertexConsumer consumer =
            buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite plank = SpriteCache.get(PLANK);
        TextureAtlasSprite log = SpriteCache.get(LOG);
        TextureAtlasSprite rope = SpriteCache.get(ROPE);

        SuspensionBridgeGeometry geometry = bridge.getGeometry();
        // Without geometry there is nothing to place, even though the sprites above were already
        // looked up.
        if (geometry == null) return;

        // One board per sample, centred on the sample; its top face sits 0.01 above centreY and
        // the board is 0.12 thick below that.
        for (int i = 0; i < geometry.sampleCount(); i++) {
            renderOrientedBoard(
                pose,
                consumer,
                plank,
                (float) geometry.centreX(i),
                (float) (geometry.centreY(i) + 0.01D),
                (float) geometry.centreZ(i),
                (float) geometry.plankYaw(),
                (float) geometry.plankPitch(i),
                (float) geometry.plankLength(i),
                (float) geometry.plankWidth(),
                0.12F,
                light,
                overlay
            );
        }

        if (bridge.hasRails()) {
            // side takes only the values -1 and +1, for the two edges of the deck.
            for (int side = -1; side <= 1; side += 2) {
                // Posts stand on deck height (centreY) at the hand rope's x and z, one at the
                // first sample and one at the last.
                renderPost(
                    pose,
                    consumer,
                    log,
                    (float) geometry.handRopeX(0, side),
                    (float) geometry.centreY(0),
                    (float) geometry.handRopeZ(0, side),
                    light,
                    overlay
                );
                renderPost(
                    pose,
                    consumer,
                    log,
                    (float) geometry.handRopeX(geometry.sampleCount() - 1, side),
                    (float) geometry.centreY(geometry.sampleCount() - 1),
                    (float) geometry.handRopeZ(geometry.sampleCount() - 1, side),
                    light,
                    overlay
                );
            }
            for (int side = -1; side <= 1; side += 2) {
                // Each rope segment spans two samples. The step clamps to the last index, so an
                // odd remainder gets a one-sample segment. For example, 6 samples give 0→2, 2→4,
                // 4→5, then stop at 5; 5 samples give 0→2, 2→4. With fewer than 2 samples no ropes
                // are drawn.
                for (
                    int from = 0;
                    from + 1 < geometry.sampleCount();
                    from = Math.min(geometry.sampleCount() - 1, from + 2)
                ) {
                    int to = Math.min(geometry.sampleCount() - 1, from + 2);
                    renderRoundRope(
                        pose,
                        consumer,
                        rope,
                        (float) geometry.handRopeX(from, side),
                        (float) geometry.handRopeY(from),
                        (float) geometry.handRopeZ(from, side),
                        (float) geometry.handRopeX(to, side),
                        (float) geometry.handRopeY(to),
                        (float) geometry.handRopeZ(to, side),
                        0.04F,
                        light,
                        overlay
                    );
                    renderRoundRope(
                        pose,
                        consumer,
                        rope,
                        (float) geometry.guardRopeX(from, side),
                        (float) geometry.guardRopeY(from),
                        (float) geometry.guardRopeZ(from, side),
                        (float) geometry.guardRopeX(to, side),
                        (float) geometry.guardRopeY(to),
                        (float) geometry.guardRopeZ(to, side),
                        0.04F,
                        light,
                        overlay
                    );
                    // The load rope is drawn thinner (0.032) than the hand and guard ropes (0.04).
                    renderRoundRope(
                        pose,
                        consumer,
                        rope,
                        (float) geometry.loadRopeX(from, side),
                        (float) geometry.loadRopeY(from),
                        (float) geometry.loadRopeZ(from, side),
                        (float) geometry.loadRopeX(to, side),
                        (float) geometry.loadRopeY(to),
                        (float) geometry.loadRopeZ(to, side),
                        0.032F,
                        light,
                        overlay
                    );
                }
                // Hangers sit at odd samples that are not the last one; for 6 samples, i = 1 and
                // 3. Each runs from the hand rope down to the load rope's x and z at 0.04 above
                // deck height.
                for (int i = 1; i + 1 < geometry.sampleCount(); i += 2) {
                    renderRoundRope(
                        pose,
                        consumer,
                        rope,
                        (float) geometry.handRopeX(i, side),
                        (float) geometry.handRopeY(i),
                        (float) geometry.handRopeZ(i, side),
                        (float) geometry.loadRopeX(i, side),
                        (float) geometry.centreY(i) + 0.04F,
                        (float) geometry.loadRopeZ(i, side),
                        0.026F,
                        light,
                        overlay
                    );
                }
            }
        }
    }

    /**
     * A square log post 0.18 wide and 1.65 tall that rises from y and is centred on x and z.
     */
    private static void renderPost(
        PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite,
        float x, float y, float z, int light, int overlay
    ) {
        renderBox(
            pose,
            consumer,
            sprite,
            x - 0.09F,
            y,
            z - 0.09F,
            x + 0.09F,
            y + 1.65F,
            z + 0.09F,
            light,
            overlay
        );
    }

    /**
     * Moves to the board centre, turns by yaw about Y and then pitch about X, and emits a box
     * centred in X and Z. `along` runs on local Z, `across` on local X, and the box hangs `height`
     * below the origin, so its top face lies at y.
     */
    private static void renderOrientedBoard(
        PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite,
        float cx, float y, float cz, float yaw, float pitch,
        float along, float across, float height, int light, int overlay
    ) {
        pose.pushPose();
        pose.translate(cx, y, cz);
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.mulPose(Axis.XP.rotation(pitch));
        renderBox(
            pose,
            consumer,
            sprite,
            -across / 2.0F,
            -height,
            -along / 2.0F,
            across / 2.0F,
            0.0F,
            along / 2.0F,
            light,
            overlay
        );
        pose.popPose();
    }

    /**
     * Draws a rope between two points: moves to the midpoint, yaws toward the end point, then
     * pitches. For example, from (0,0,0) to (0,1,1) the length is √2, yaw is 0 and pitch is -45°,
     * which turns local +Z up toward (0, 0.707, 0.707).
     */
    private static void renderRoundRope(
        PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite,
        float x1, float y1, float z1, float x2, float y2, float z2,
        float radius, int light, int overlay
    ) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero length would divide by zero in dy / length, so such ropes are skipped.
        if (length < 0.0001F) return;
        float yaw = (float) Math.atan2(dx, dz);
        // The clamp keeps float rounding from pushing dy / length past ±1, which would make asin
        // return NaN.
        float pitch = (float) -Math.asin(Math.max(-1.0F, Math.min(1.0F, dy / length)));
        pose.pushPose();
        pose.translate((x1 + x2) * 0.5F, (y1 + y2) * 0.5F, (z1 + z2) * 0.5F);
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.mulPose(Axis.XP.rotation(pitch));
        renderCylinderZ(
            pose,
            consumer,
            sprite,
            -length * 0.5F,
            length * 0.5F,
            radius,
            light,
            overlay
        );
        pose.popPose();
    }

    /**
     * Emits an open eight-sided prism along local Z from z1 to z2, with no end caps. Side i joins
     * table points i and i + 1.
     */
    private static void renderCylinderZ(
        PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite,
        float z1, float z2, float radius, int light, int overlay
    ) {
        Matrix4f matrix = pose.last().pose();
        for (int i = 0; i < 8; i++) {
            float x0 = ROPE_COS[i] * radius;
            float y0 = ROPE_SIN[i] * radius;
            float x1 = ROPE_COS[i + 1] * radius;
            float y1 = ROPE_SIN[i + 1] * radius;
            // The sum of two adjacent unit directions 45° apart has length 2·cos 22.5° ≈ 1.848;
            // 0.5411961 is its inverse, so the normal is the unit vector through the middle of the
            // side.
            float nx = (ROPE_COS[i] + ROPE_COS[i + 1]) * 0.5411961F;
            float ny = (ROPE_SIN[i] + ROPE_SIN[i + 1]) * 0.5411961F;
            quad(
                consumer,
                matrix,
                sprite,
                x0,
                y0,
                z1,
                x0,
                y0,
                z2,
                x1,
                y1,
                z2,
                x1,
                y1,
                z1,
                light,
                overlay,
                nx,
                ny,
                0.0F
            );
        }
    }

    /**
     * Emits all six faces of an axis-aligned box, in the order -Z, +Z, -X, +X, +Y, -Y, each with
     * its axis normal and the whole sprite stretched over it.
     */
    private static void renderBox(
        PoseStack poseStack,
        VertexConsumer consumer,
        TextureAtlasSprite sprite,
        float x1,
        float y1,
        float z1,
        float x2,
        float y2,
        float z2,
        int light,
        int overlay
    ) {
        Matrix4f matrix = poseStack.last().pose();
        quad(
            consumer,
            matrix,
            sprite,
            x1,
            y1,
            z1,
            x2,
            y1,
            z1,
            x2,
            y2,
            z1,
            x1,
            y2,
            z1,
            light,
            overlay,
            0.0F,
            0.0F,
            -1.0F
        );
        quad(
            consumer,
            matrix,
            sprite,
            x2,
            y1,
            z2,
            x1,
            y1,
            z2,
            x1,
            y2,
            z2,
            x2,
            y2,
            z2,
            light,
            overlay,
            0.0F,
            0.0F,
            1.0F
        );
        quad(
            consumer,
            matrix,
            sprite,
            x1,
            y1,
            z2,
            x1,
            y1,
            z1,
            x1,
            y2,
            z1,
            x1,
            y2,
            z2,
            light,
            overlay,
            -1.0F,
            0.0F,
            0.0F
        );
        quad(
            consumer,
            matrix,
            sprite,
            x2,
            y1,
            z1,
            x2,
            y1,
            z2,
            x2,
            y2,
            z2,
            x2,
            y2,
            z1,
            light,
            overlay,
            1.0F,
            0.0F,
            0.0F
        );
        quad(
            consumer,
            matrix,
            sprite,
            x1,
            y2,
            z1,
            x2,
            y2,
            z1,
            x2,
            y2,
            z2,
            x1,
            y2,
            z2,
            light,
            overlay,
            0.0F,
            1.0F,
            0.0F
        );
        quad(
            consumer,
            matrix,
            sprite,
            x1,
            y1,
            z2,
            x2,
            y1,
            z2,
            x2,
            y1,
            z1,
            x1,
            y1,
            z1,
            light,
            overlay,
            0.0F,
            -1.0F,
            0.0F
        );
    }

    /**
     * Adds four vertices in white, mapping the sprite's UV corners u0v0, u1v0, u1v1, u0v1 in
     * vertex order, so the full sprite covers the face whatever its size. Positions go through the
     * matrix; the normal is passed as given.
     */
    private static void quad(
        VertexConsumer consumer,
        Matrix4f matrix,
        TextureAtlasSprite sprite,
        float x1,
        float y1,
        float z1,
        float x2,
        float y2,
        float z2,
        float x3,
        float y3,
        float z3,
        float x4,
        float y4,
        float z4,
        int light,
        int overlay,
        float nx,
        float ny,
        float nz
    ) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        consumer
            .addVertex(matrix, x1, y1, z1)
            .setColor(255, 255, 255, 255)
            .setUv(u0, v0)
            .setOverlay(overlay)
            .setLight(light)
            .setNormal(nx, ny, nz);
        consumer
            .addVertex(matrix, x2, y2, z2)
            .setColor(255, 255, 255, 255)
            .setUv(u1, v0)
            .setOverlay(overlay)
            .setLight(light)
            .setNormal(nx, ny, nz);
        consumer
            .addVertex(matrix, x3, y3, z3)
            .setColor(255, 255, 255, 255)
            .setUv(u1, v1)
            .setOverlay(overlay)
            .setLight(light)
            .setNormal(nx, ny, nz);
        consumer
            .addVertex(matrix, x4, y4, z4)
            .setColor(255, 255, 255, 255)
            .setUv(u0, v1)
            .setOverlay(overlay)
            .setLight(light)
            .setNormal(nx, ny, nz);
    }

    @Override
    public int getViewDistance() {
        // Drawn up to 128 blocks away, double the 64 used by the tailor table renderers.
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(SuspensionBridgeAnchorBlockEntity bridge) {
        SuspensionBridgeGeometry geometry = bridge.getGeometry();
        // With geometry present, the box is the mesh bounds offset to the anchor's block origin,
        // padded by 0.2 on every side.
        if (geometry != null) {
            TriangleMesh.Box bounds = geometry.triangleMesh().bounds();
            double x = bridge.getBlockPos().getX();
            double y = bridge.getBlockPos().getY();
            double z = bridge.getBlockPos().getZ();
            return new AABB(
                x + bounds.minX() - 0.20D,
                y + bounds.minY() - 0.20D,
                z + bounds.minZ() - 0.20D,
                x + bounds.maxX() + 0.20D,
                y + bounds.maxY() + 0.20D,
                z + bounds.maxZ() + 0.20D
            );
        }
        // Without geometry, the far end comes from the exact render end if one exists; otherwise
        // it is estimated from the facing direction and the length, with at least one block of
        // step. For example, length 10 facing +X puts x2 at the anchor x + 9.
        int length = bridge.getLength();
        Direction dir = bridge.getDirection();
        double x2 = bridge.getBlockPos().getX()
            + (
                bridge.hasExactGeometry()
                    ? bridge.getRenderEndX()
                    : dir.getStepX() * Math.max(1, length - 1)
            );
        double y2 = bridge.getBlockPos().getY()
            + (bridge.hasExactGeometry() ? bridge.getRenderEndY() : 0.0D);
        double z2 = bridge.getBlockPos().getZ()
            + (
                bridge.hasExactGeometry()
                    ? bridge.getRenderEndZ()
                    : dir.getStepZ() * Math.max(1, length - 1)
            );
        // The fallback box pads 3 blocks sideways, 1 below and 4 above to take in the posts and
        // ropes; for the length 10 example, x runs from anchor x - 3 to anchor x + 13.
        return new AABB(
            Math.min(bridge.getBlockPos().getX(), x2) - 3.0D,
            Math.min(bridge.getBlockPos().getY(), y2) - 1.0D,
            Math.min(bridge.getBlockPos().getZ(), z2) - 3.0D,
            Math.max(bridge.getBlockPos().getX() + 1.0D, x2 + 1.0D) + 3.0D,
            Math.max(bridge.getBlockPos().getY(), y2) + 4.0D,
            Math.max(bridge.getBlockPos().getZ() + 1.0D, z2 + 1.0D) + 3.0D
        );
    }
}

/*
 * Draws the gallows block entity from captured geometry in two detail levels, chosen per frame by
 * whether an execution is scheduled or the camera is within 64 blocks. Geometry that never moves
 * is captured once into static meshes shared by all instances and replayed with the frame's light
 * and overlay. Animated parts (trapdoor leaves, latch hardware, pedal, pulley, rope and noose) are
 * rebuilt every frame from a time value and its 72-unit cycle. At low detail those parts come from
 * one precomputed idle mesh instead. All drawing happens inside one pose pushed at the block
 * centre and turned to the block's facing.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.ExecutionSiteBlock;
import com.fenravan.iv.world.level.block.GallowsBlock;
import com.fenravan.iv.world.level.block.entity.GallowsBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The renderer holds no per-instance state; every cache below is static, so all gallows share the
 * same captured meshes.
 */
public class GallowsRenderer implements BlockEntityRenderer<GallowsBlockEntity> {
    /**
     * Cutout, no-cull rendering over the block texture atlas, so every part samples block textures
     * and thin boxes show from both sides.
     */
    private static final RenderType BLOCK_ATLAS_RENDER_TYPE = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
    /**
     * Used for both x and z in nested loops, giving four bolts, one near each deck corner at
     * (±0.44, ±0.44).
     */
    private static final float[] PLATFORM_BOLT_COORDS = new float[] {-0.44F, 0.44F};
    /**
     * Shared x of the two frame posts; the bolt loop in renderRoundFrame uses it to put two bolts
     * on each post.
     */
    private static final float[] FRAME_POST_XS = new float[] {-0.46F, 0.46F};

    /**
     * Lazily built, volatile so a mesh published by the double-checked lock in its ensure method
     * is seen fully built by other threads.
     */
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedStaticMesh;
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedRealismMesh;
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedIdleDynamicMesh;
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedPulleyGearMesh;

    public GallowsRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(GallowsBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A removed block entity can still reach the renderer for a frame, so nothing is drawn for
        // it.
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }

        BlockState state = blockEntity.getBlockState();
        // FACING is read below, so a state whose block is not a gallows is skipped.
        if (!(state.getBlock() instanceof GallowsBlock)) {
            return;
        }

        Direction facing = state.getValue(ExecutionSiteBlock.FACING);
        boolean scheduled = blockEntity.isExecutionScheduled();
        // A scheduled execution forces full detail at any distance; otherwise full detail needs
        // the camera within the 64.0 radius.
        boolean highDetail = scheduled || ExecutionSiteRenderUtil.isNearCamera(blockEntity, 64.0D);
        float time = 0.0F;
        float cycle = 0.0F;
        float sway = 0.0F;
        if (highDetail) {
            // time, cycle and sway stay 0 in low detail, because that path draws only the cached
            // idle mesh and never reads them.
            time = ExecutionSiteRenderUtil.time(blockEntity, partialTick);
            // Maps time onto a 72-unit loop as a 0..1 fraction; time 90 gives 18 / 72 = 0.25.
            cycle = (time % 72.0F) / 72.0F;
            float releasePulse = scheduled ? ExecutionSiteRenderUtil.pulseAt(cycle, 0.78F, 0.10F) : 0.0F;
            // When scheduled, sway is a slow swing of amplitude 2.5 degrees (up to 5.3 during the
            // release pulse) plus a fast wobble that appears only during the pulse; idle sway is a
            // slow 0.8-degree swing.
            sway = scheduled
                    ? Mth.sin(time * 0.08F) * (2.5F + releasePulse * 2.8F) + Mth.sin(time * 0.42F) * releasePulse * 5.5F
                    : Mth.sin(time * 0.025F) * 0.8F;
        }

        poseStack.pushPose();
        // Moves the origin to the block's horizontal centre, so the model's ±0.62 coordinates
        // extend around that centre and the facing rotation turns about it.
        poseStack.translate(0.5D, 0.0D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(ExecutionSiteRenderUtil.rotationFor(facing)));

        // One consumer serves all meshes and live geometry, since every part uses the same atlas
        // render type.
        VertexConsumer consumer = bufferSource.getBuffer(BLOCK_ATLAS_RENDER_TYPE);
        // Static geometry is drawn at every detail level; only its light and overlay change per
        // call.
        ensureStaticMeshBuilt()
                .renderEntity(poseStack, consumer, packedLight, packedOverlay);
        // Weathering detail is skipped at low detail to save vertices.
        if (highDetail) {
            ensureRealismMeshBuilt()
                    .renderEntity(poseStack, consumer, packedLight, packedOverlay);
        }
        // The idle mesh stands in for the dynamic parts in their unscheduled, low-detail pose, so
        // low detail builds no per-frame geometry at all.
        if (!highDetail) {
            ensureIdleDynamicMeshBuilt()
                    .renderEntity(poseStack, consumer, packedLight, packedOverlay);
        } else {
            // Dynamic parts (animated per-frame)
            renderPlatformDynamic(poseStack, consumer, packedLight, packedOverlay, scheduled, time, cycle, highDetail);

            // Receives the sway computed above, so the rope, noose and lever all swing by the same
            // angle this frame.
            renderPulleyAndRope(poseStack, consumer, packedLight, packedOverlay, sway, scheduled, time, highDetail);
        }
        poseStack.popPose();
    }

    /**
     * Builds once under a class lock, with a second read inside the lock so a thread that lost the
     * race reuses the winner's mesh instead of building again.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureStaticMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh local = cachedStaticMesh;
        if (local == null) {
            synchronized (GallowsRenderer.class) {
                local = cachedStaticMesh;
                if (local == null) {
                    // A fresh PoseStack captures vertices in the model space of the pose set up in
                    // render, which renderEntity later applies per block.
                    PoseStack tmp = new PoseStack();
                    CachedMeshRenderer.VertexCapture vc = new CachedMeshRenderer.VertexCapture();
                    // Light and overlay 0 go into the capture; the real values come from the
                    // renderEntity call at draw time.
                    renderPlatformStatic(tmp, vc, 0, 0);
                    renderRoundFrame(tmp, vc, 0, 0);
                    // The three static pieces share one mesh, so the order here only decides
                    // vertex order within it.
                    renderRopeCoil(tmp, vc, 0, 0);
                    local = vc.buildMesh();
                    cachedStaticMesh = local;
                }
            }
        }
        return local;
    }

    /**
     * Same double-checked pattern as ensureStaticMeshBuilt, holding only the weathering and extra
     * hardware drawn at high detail.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureRealismMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh local = cachedRealismMesh;
        if (local == null) {
            synchronized (GallowsRenderer.class) {
                local = cachedRealismMesh;
                if (local == null) {
                    PoseStack tmp = new PoseStack();
                    CachedMeshRenderer.VertexCapture vc = new CachedMeshRenderer.VertexCapture();
                    renderRealismDetails(tmp, vc, 0, 0);
                    local = vc.buildMesh();
                    cachedRealismMesh = local;
                }
            }
        }
        return local;
    }

    /**
     * Captures exactly what the low-detail path would draw each frame if it drew live: scheduled
     * and highDetail are false and time is 0.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureIdleDynamicMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh local = cachedIdleDynamicMesh;
        if (local == null) {
            synchronized (GallowsRenderer.class) {
                local = cachedIdleDynamicMesh;
                if (local == null) {
                    PoseStack tmp = new PoseStack();
                    CachedMeshRenderer.VertexCapture vc = new CachedMeshRenderer.VertexCapture();
                    // With cycle 0 both phases clamp to 0 and scheduled is false, so doorTilt is 0
                    // and the leaves lie flat, the hardware is skipped and the pedal rests at -8
                    // degrees.
                    renderPlatformDynamic(tmp, vc, 0, 0, false, 0.0F, 0.0F, false);
                    // highDetail false makes renderPulleyAndRope emit only the straight rope and
                    // 8-segment ring, then return before the wheel, pawl and lever.
                    renderPulleyAndRope(tmp, vc, 0, 0, 0.0F, false, 0.0F, false);
                    local = vc.buildMesh();
                    cachedIdleDynamicMesh = local;
                }
            }
        }
        return local;
    }

    /**
     * The gear mesh for the pulley wheel, built on first use and then reused by every frame's
     * gearWheelZ call.
     */
    private static CachedMeshRenderer.PrecomputedMesh pulleyGearMesh() {
        CachedMeshRenderer.PrecomputedMesh local = cachedPulleyGearMesh;
        if (local == null) {
            local = ExecutionSiteRenderUtil.gearMesh(ExecutionSiteRenderUtil.COPPER, ExecutionSiteRenderUtil.IRON,
                    0.18F, 0.03F, 0.075F, 16);
            cachedPulleyGearMesh = local;
        }
        return local;
    }

    /**
     * Platform geometry that never moves: stone base, six-plank deck, deepslate edge strips, a
     * stepped stone, oak and cobblestone approach on the +z side, iron joists, copper bands and
     * corner bolts.
     */
    private void renderPlatformStatic(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.STONE,
                -0.62F, 0.0F, -0.62F, 0.62F, 0.16F, 0.62F, light, overlay);
        ExecutionSiteRenderUtil.plankDeck(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.56F, 0.56F, 0.16F, 0.24F, -0.56F, 0.56F, 6, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                -0.58F, 0.12F, -0.58F, 0.58F, 0.17F, -0.50F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                -0.58F, 0.12F, 0.50F, 0.58F, 0.17F, 0.58F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.STONE,
                -0.48F, 0.0F, 0.64F, 0.48F, 0.09F, 0.83F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.42F, 0.09F, 0.64F, 0.42F, 0.14F, 0.82F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COBBLESTONE,
                -0.36F, 0.0F, 0.84F, 0.36F, 0.05F, 0.99F, light, overlay);

        // Outer joists
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.24F, 0.24F, 0.31F, -0.50F, 0.018F, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.24F, 0.24F, 0.31F, 0.50F, 0.018F, light, overlay);

        // Perimeter copper bands
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.52F, 0.52F, 0.265F, -0.50F, 0.01F, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.52F, 0.52F, 0.265F, 0.50F, 0.01F, light, overlay);
        // Two coordinates looped over x and z give four bolts on the deck top.
        for (float x : PLATFORM_BOLT_COORDS) {
            for (float z : PLATFORM_BOLT_COORDS) {
                ExecutionSiteRenderUtil.boltOnTop(poseStack, consumer, x, 0.255F, z, light, overlay);
            }
        }
    }

    /**
     * Adds only fine surface detail; all of it goes into the realism mesh, drawn only at high
     * detail.
     */
    private void renderRealismDetails(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        renderWeatheredPlatform(poseStack, consumer, light, overlay);
        renderWeatheredFrame(poseStack, consumer, light, overlay);
        renderRopeAndHardwareDetail(poseStack, consumer, light, overlay);
    }

    private void renderWeatheredPlatform(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // Six thin strips at x = -0.52 + i * 0.208, so i = 0 gives -0.52 and i = 5 gives 0.52,
        // matching the deck's span.
        for (int i = 0; i < 6; i++) {
            float x = -0.52F + i * 0.208F;
            // Each strip lies between y 0.244 and 0.252, just above the deck top at 0.24, so it
            // shows on the surface without sinking into the planks.
            ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                    x + 0.018F, 0.244F, -0.48F, x + 0.150F, 0.250F, -0.466F, light, overlay);
            ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                    x + 0.035F, 0.246F, 0.220F, x + 0.168F, 0.252F, 0.236F, light, overlay);
        }

        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.340F, 0.252F, -0.120F, -0.080F, 0.258F, -0.105F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                0.180F, 0.252F, 0.080F, 0.420F, 0.258F, 0.095F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COBBLESTONE,
                -0.620F, 0.035F, -0.440F, -0.605F, 0.110F, -0.240F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COBBLESTONE,
                0.390F, 0.028F, 0.605F, 0.590F, 0.088F, 0.620F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                -0.500F, 0.148F, -0.595F, -0.180F, 0.154F, -0.580F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                0.080F, 0.148F, 0.580F, 0.400F, 0.154F, 0.595F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                -0.370F, 0.143F, 0.825F, -0.050F, 0.151F, 0.840F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                0.100F, 0.143F, 0.625F, 0.380F, 0.151F, 0.640F, light, overlay);
    }

    private void renderWeatheredFrame(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // One pass at z -0.36 and one at 0.44, the z values of the main and mid-brace posts drawn
        // in renderRoundFrame.
        for (float z : new float[] {-0.36F, 0.44F}) {
            // The x range -0.535..-0.522 ends at -0.46 - 0.075, the post surface, so the strip
            // sits flush on the post.
            ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                    -0.535F, 0.620F, z - 0.020F, -0.522F, 1.180F, z + 0.020F, light, overlay);
            ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                    0.522F, 1.380F, z - 0.020F, 0.535F, 2.100F, z + 0.020F, light, overlay);
        }

        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.440F, 2.815F, -0.445F, -0.180F, 2.835F, -0.428F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                0.120F, 2.816F, -0.291F, 0.460F, 2.836F, -0.276F, light, overlay);

        // The two copper pieces differ only in the sign of their third argument (-0.460 and
        // 0.460).
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.455F, -0.425F, -0.460F, 2.580F, 0.021F, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.455F, -0.425F, 0.460F, 2.580F, 0.021F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.075F, 2.845F, -0.455F, 0.075F, 2.895F, -0.430F, light, overlay);
    }

    /**
     * Extra chain and rope hardware near the crossbeam, plus two small blocks low at z about 0.45.
     */
    private void renderRopeAndHardwareDetail(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.chainLinksX(poseStack, consumer, -0.320F, 0.320F, 2.620F, -0.420F, 0.010F, 0.300F, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.300F, 0.300F, 2.680F, -0.420F, 0.013F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.200F, 2.735F, -0.460F, 0.340F, 2.780F, -0.380F, light, overlay);

        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.400F, 0.310F, 0.425F, -0.180F, 0.350F, 0.475F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                0.300F, 0.365F, 0.410F, 0.450F, 0.420F, 0.490F, light, overlay);
    }

    /**
     * Draws the two trapdoor leaves, then the latch hardware if highDetail is set, then the pedal;
     * only highDetail guards the hardware, because render calls this method only at high detail
     * and the idle mesh capture calls it with false.
     */
    private void renderPlatformDynamic(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                                       boolean scheduled, float time, float cycle, boolean highDetail) {
        // Ramps 0 to 1 as cycle goes from 0.66 to 0.78; cycle 0.72 gives 0.5 before smoothing.
        float releasePhase = Mth.clamp((cycle - 0.66F) / 0.12F, 0.0F, 1.0F);
        // Ramps 0 to 1 over the final 0.88..1.0 of the cycle, closing the doors before the loop
        // restarts.
        float resetPhase = Mth.clamp((cycle - 0.88F) / 0.12F, 0.0F, 1.0F);
        float release = ExecutionSiteRenderUtil.smoothStep(releasePhase);
        float reset = ExecutionSiteRenderUtil.smoothStep(resetPhase);
        // A scheduled door idles at 8 ± 4 degrees and opens a further 58 when fully released; at
        // cycle 0.80 release is 1 and reset 0, giving 62 to 70 degrees.
        float doorTilt = scheduled ? 8.0F + Mth.sin(time * 0.12F) * 4.0F + 58.0F * release * (1.0F - reset) : 0.0F;
        float impact = scheduled ? ExecutionSiteRenderUtil.pulseAt(cycle, 0.79F, 0.08F) : 0.0F;

        poseStack.pushPose();
        // The left leaf pivots at x -0.27, its inner edge, since the box spans local x -0.27..0 up
        // to that point.
        poseStack.translate(-0.27D, 0.245D, 0.0D);
        poseStack.mulPose(Axis.ZP.rotationDegrees(doorTilt));
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                -0.27F, 0.0F, -0.48F, 0.0F, 0.05F, 0.48F, light, overlay);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.27D, 0.245D, 0.0D);
        // The negated angle mirrors the left leaf, so both leaves swing the same way relative to
        // the centre.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-doorTilt));
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                0.0F, 0.0F, -0.48F, 0.27F, 0.05F, 0.48F, light, overlay);
        poseStack.popPose();

        // Hardware is part of neither static mesh, so in low detail it is absent, not frozen.
        if (highDetail) {
            renderTrapdoorHardware(poseStack, consumer, light, overlay, scheduled, time, doorTilt, impact);
        }
        renderReleasePedal(poseStack, consumer, light, overlay, scheduled, time);
    }

    private void renderTrapdoorHardware(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                                        boolean scheduled, float time, float doorTilt, float impact) {
        // Works the cycle out from time with the same 72-unit formula as render; the latch moves
        // up to 0.09 along x around cycle 0.66, before the doors open.
        float latchSlide = scheduled ? 0.090F * ExecutionSiteRenderUtil.pulseAt((time % 72.0F) / 72.0F, 0.66F, 0.10F) : 0.0F;
        // Scales impact to at most 0.018 downward, dropping the rails and latch together at the
        // moment of the drop.
        float bounce = impact * 0.018F;
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.500F, 0.500F, -0.550F, 0.290F - bounce, 0.014F, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.500F, 0.500F, 0.550F, 0.290F - bounce, 0.014F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.150F + latchSlide, 0.360F - bounce, 0.430F, 0.310F + latchSlide, 0.410F - bounce, 0.500F, light, overlay);
        // The linkage's upper end follows the door tilt: at 62 degrees sin is about 0.883, raising
        // it by about 0.035.
        ExecutionSiteRenderUtil.linkageXY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.460F, 0.280F, -0.100F, 0.380F + Mth.sin(doorTilt * Mth.DEG_TO_RAD) * 0.040F, 0.510F, 0.008F, light, overlay);
        ExecutionSiteRenderUtil.linkageXY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.460F, 0.280F, 0.100F, 0.380F + Mth.sin(doorTilt * Mth.DEG_TO_RAD) * 0.040F, 0.510F, 0.008F, light, overlay);
    }

    /**
     * The pedal pivots at (-0.62, 0.42, 0.48); scheduled it rocks 5 degrees either side of -26,
     * idle it rests at -8.
     */
    private void renderReleasePedal(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                                    boolean scheduled, float time) {
        float pedalAngle = scheduled ? -26.0F + Mth.sin(time * 0.16F) * 5.0F : -8.0F;
        poseStack.pushPose();
        poseStack.translate(-0.620D, 0.420D, 0.480D);
        poseStack.mulPose(Axis.ZP.rotationDegrees(pedalAngle));
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.040F, 0.480F, 0.000F, 0.000F, 0.020F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.060F, 0.480F, -0.090F, 0.060F, 0.550F, 0.090F, light, overlay);
        poseStack.popPose();
    }

    /**
     * The frame never moves, so it is drawn only into the static mesh.
     */
    private void renderRoundFrame(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // === FRAME POSTS (vertical) ===
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.OAK_LOG,
                0.160F, 2.820F, -0.460F, -0.360F, 0.075F, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.OAK_LOG,
                0.160F, 2.820F, 0.460F, -0.360F, 0.075F, light, overlay);

        // === CROSSBEAM ===
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.STRIPPED_OAK_LOG,
                -0.560F, 0.560F, 2.820F, -0.360F, 0.085F, light, overlay);

        // === MID BRACE (short posts with a rail) ===
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.OAK_LOG,
                0.160F, 1.220F, -0.460F, 0.440F, 0.052F, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.OAK_LOG,
                0.160F, 1.220F, 0.460F, 0.440F, 0.052F, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                -0.500F, 0.500F, 1.160F, 0.440F, 0.040F, light, overlay);

        // === SIDE BRACES along Z ===
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.500F, 0.340F, -0.460F, 1.280F, 0.045F, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.500F, 0.340F, 0.460F, 1.280F, 0.045F, light, overlay);

        // === DIAGONAL BRACES XY ===
        ExecutionSiteRenderUtil.beamXY(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                -0.460F, 0.420F, -0.120F, 2.580F, -0.360F, 0.045F, light, overlay);
        ExecutionSiteRenderUtil.beamXY(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                0.460F, 0.420F, 0.120F, 2.580F, -0.360F, 0.045F, light, overlay);

        // === SIDE RAILS YZ ===
        ExecutionSiteRenderUtil.beamYZ(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                -0.460F, 0.380F, 0.420F, 2.480F, -0.320F, 0.040F, light, overlay);
        ExecutionSiteRenderUtil.beamYZ(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                0.460F, 0.380F, 0.420F, 2.480F, -0.320F, 0.040F, light, overlay);

        // === PULLEY HOUSING at top ===
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.620F, 2.860F, -0.430F, 0.620F, 2.940F, -0.290F, light, overlay);

        // === CHAIN LINKS below the crossbeam ===
        ExecutionSiteRenderUtil.chainLinksX(poseStack, consumer, -0.420F, 0.420F, 2.520F, -0.370F, 0.013F, 0.0F, light, overlay);

        // === CHAIN LINKS along the posts ===
        ExecutionSiteRenderUtil.chainLinksY(poseStack, consumer, 1.22F, 2.50F, -0.520F, -0.360F, 0.011F, 0.5F, light, overlay);
        ExecutionSiteRenderUtil.chainLinksY(poseStack, consumer, 1.22F, 2.50F, 0.520F, -0.360F, 0.011F, 1.5F, light, overlay);

        // === 4 BOLTS at post/beam intersections ===
        for (float px : FRAME_POST_XS) {
            ExecutionSiteRenderUtil.boltOnFront(poseStack, consumer, px, 2.750F, -0.440F, light, overlay);
            ExecutionSiteRenderUtil.boltOnFront(poseStack, consumer, px, 1.200F, -0.440F, light, overlay);
        }
    }

    /**
     * Low detail draws a plain rope and ring and returns at once; high detail draws the spinning
     * pulley, pawl, swaying rope with its dropping noose, and the release lever.
     */
    private void renderPulleyAndRope(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                                     float swayDegrees, boolean scheduled, float time, boolean highDetail) {
        // This branch is reached only from ensureIdleDynamicMeshBuilt, since render calls this
        // method only at high detail.
        if (!highDetail) {
            // Static rope and noose ring for the low-detail view
            ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                    1.300F, 2.630F, 0.0F, -0.420F, 0.014F, light, overlay);
            ExecutionSiteRenderUtil.ringVertical(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                    0.0F, 1.180F, -0.420F, 0.12F, 0.18F, 0.014F, 8, light, overlay);
            return;
        }

        // === PULLEY WHEEL (visible hub with meshed teeth) ===
        poseStack.pushPose();
        // The wheel hub sits at y 2.68, where the main rope's top (2.63) meets it.
        poseStack.translate(0.0D, 2.680D, -0.420D);
        // Scheduled, the wheel turns 9 degrees per time unit, fifteen times the idle 0.6.
        float wheelSpin = scheduled ? time * 9.0F : time * 0.6F;
        // Sway is added to the wheel angle only when scheduled; idle sway still moves the rope
        // below but not the wheel.
        poseStack.mulPose(Axis.ZP.rotationDegrees((scheduled ? swayDegrees : 0.0F) + wheelSpin));
        ExecutionSiteRenderUtil.gearWheelZ(poseStack, consumer, pulleyGearMesh(),
                0.0F, 0.0F, 0.0F, 0.0F, light, overlay);
        // Spokes and axle pin, turning with the wheel
        ExecutionSiteRenderUtil.cylX(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                -0.160F, 0.160F, 0.0F, 0.0F, 0.018F, light, overlay);
        // These two crossed bars and the axle pin are drawn after the wheel rotation and before
        // popPose, so they turn with the wheel.
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                -0.160F, 0.160F, 0.0F, 0.0F, 0.018F, light, overlay);
        ExecutionSiteRenderUtil.cylX(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.240F, 0.240F, 0.0F, 0.0F, 0.012F, light, overlay);
        poseStack.popPose();

        // === MAIN ROPE drop timing (lowers at release, partly recovers on reset) ===
        float cycle = (time % 72.0F) / 72.0F;
        // The drop ramps over cycle 0.78..0.88, after the doors start opening at 0.66.
        float dropPhase = scheduled ? ExecutionSiteRenderUtil.smoothStep(Mth.clamp((cycle - 0.78F) / 0.10F, 0.0F, 1.0F)) : 0.0F;
        // Reset runs over 0.90..1.0.
        float resetPhase = scheduled ? ExecutionSiteRenderUtil.smoothStep(Mth.clamp((cycle - 0.90F) / 0.10F, 0.0F, 1.0F)) : 0.0F;
        // Peak drop is 0.22; at full reset it keeps 0.22 * 0.35 = 0.077, so the noose only partly
        // recovers before the cycle wraps and the value returns to 0.
        float nooseDrop = 0.220F * dropPhase * (1.0F - resetPhase * 0.65F);
        // The pawl snaps at 0.66, the same point where the trapdoor latch slides.
        float pawlSnap = scheduled ? ExecutionSiteRenderUtil.pulseAt(cycle, 0.66F, 0.09F) : 0.0F;

        // === RATCHET PAWL near the pulley ===
        poseStack.pushPose();
        poseStack.translate(0.260D, 2.800D, -0.420D);
        // The pawl rests at -38 degrees and turns up to 34 degrees back, to -4, at full pulse.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-38.0F + pawlSnap * 34.0F));
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.020F, -0.020F, -0.025F, 0.210F, 0.020F, 0.025F, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.035F, 0.035F, 0.000F, 0.000F, 0.025F, light, overlay);
        poseStack.popPose();

        poseStack.pushPose();
        // The sway pivot is at y 0 under the rope, so a given angle moves the upper rope further
        // sideways than the noose.
        poseStack.translate(0.0D, 0.0D, -0.420D);
        poseStack.mulPose(Axis.ZP.rotationDegrees(swayDegrees));

        // Main rope from pulley to noose ring: a chain of linked segments
        ExecutionSiteRenderUtil.chainLinksY(poseStack, consumer, 1.300F - nooseDrop, 2.630F, 0.0F, 0.0F, 0.018F, time * 0.18F, light, overlay);

        // Noose at lower position
        poseStack.translate(0.0D, -nooseDrop, 0.0D);
        renderNooseLoop(poseStack, consumer, light, overlay, scheduled, time);
        // Popping here ends the sway and drop transforms before the lever is drawn.
        poseStack.popPose();

        // === RELEASE LEVER (left post) ===
        poseStack.pushPose();
        poseStack.translate(-0.300D, 2.300D, -0.420D);
        // The lever turns at half the sway and the opposite way, so it leans against the rope's
        // swing.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-swayDegrees * 0.5F));
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                0.000F, 0.380F, 0.000F, 0.000F, 0.016F, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                -0.070F, -0.120F, -0.040F, 0.070F, 0.020F, 0.040F, light, overlay);
        poseStack.popPose();
    }

    private void renderNooseLoop(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
                                 boolean scheduled, float time) {
        // === NOOSE LOOP (chain-link rope ring) ===
        float squeeze = scheduled ? 0.015F * (0.5F + 0.5F * Mth.sin(time * 0.18F)) : 0.0F;
        // Rope ring with two thinner strand rings
        ExecutionSiteRenderUtil.ringVertical(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                0.000F, 1.180F, 0.000F, 0.130F - squeeze, 0.200F + squeeze, 0.018F, 14, light, overlay);
        // The strand rings take 55% and 35% of the squeeze, so they move less than the main ring
        // and stay inside or just outside it.
        ExecutionSiteRenderUtil.ringVertical(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                0.006F, 1.180F, 0.004F, 0.105F - squeeze * 0.55F, 0.172F + squeeze * 0.55F, 0.006F, 10, light, overlay);
        ExecutionSiteRenderUtil.ringVertical(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.007F, 1.180F, -0.003F, 0.157F - squeeze * 0.35F, 0.225F + squeeze * 0.35F, 0.005F, 12, light, overlay);

        // Short chain link run beside the loop
        ExecutionSiteRenderUtil.chainLinksY(poseStack, consumer, 1.220F, 1.420F, 0.090F, 0.000F, 0.013F, time * 0.150F, light, overlay);

        // Noose knot at the apex
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                0.045F, 1.360F, -0.035F, 0.145F, 1.480F, 0.035F, light, overlay);
    }

    /**
     * Three rings stacked 0.035 apart, at y 0.320, 0.355 and 0.390, near the +x, +z corner of the
     * base.
     */
    private void renderRopeCoil(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // Stacked chain coil near a post at the base
        for (int i = 0; i < 3; i++) {
            float y = 0.320F + i * 0.035F;
            ExecutionSiteRenderUtil.ringVertical(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                    0.380F, y, 0.450F, 0.14F, 0.045F, 0.012F, 12, light, overlay);
        }
    }

    /**
     * 128 blocks, twice the 64-block radius used to choose high detail, so between 64 and 128 only
     * the low-detail model is drawn.
     */
    public int getViewDistance() {
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(GallowsBlockEntity blockEntity) {
        // Inflates by 2 horizontally and 4 vertically on each side, giving a 5 by 9 by 5 box that
        // contains the frame top near y 2.94 and the approach steps reaching about 1.5 blocks in
        // front of the block centre.
        return new AABB(blockEntity.getBlockPos()).inflate(2.0D, 4.0D, 2.0D);
    }
}

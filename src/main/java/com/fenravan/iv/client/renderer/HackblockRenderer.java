/*
 * Draws a block entity as a detailed model: a stone base, a banded wooden stump with chains, a
 * timber frame whose iron blade is hoisted and dropped on a repeating cycle, a side lever and a
 * front gear train. Geometry that never moves is captured once into shared cached meshes that
 * every instance replays with its own light and overlay. Parts that move are drawn each frame from
 * a time value. Whether the block entity reports an execution as scheduled, or sits within a set
 * distance of the camera, decides which parts animate and whether the small wear details are
 * drawn.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.HackblockBlock;
import com.fenravan.iv.world.level.block.entity.HackblockBlockEntity;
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

public class HackblockRenderer implements BlockEntityRenderer<HackblockBlockEntity> {

    /**
     * One cutout, no-cull render type over the block texture atlas; every part, cached or live, is
     * written to the single buffer it returns.
     */
    private static final RenderType BLOCK_ATLAS_RENDER_TYPE =
        RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

    /**
     * Used for both x and z in renderBase, so the nested loop places four bolts, one near each
     * corner of the cobblestone top.
     */
    private static final float[] BASE_BOLT_COORDS = { -0.48f, 0.48f };
    /**
     * The two frame post x positions, shared by the frame-wear copper pins and the front bolts so
     * those details line up on the posts.
     */
    private static final float[] FRAME_POST_XS = { -0.47f, 0.47f };

    /**
     * Each mesh field is static, so one copy serves every block entity; it stays null until first
     * needed. Volatile lets a thread that sees a non-null value also see the mesh contents that
     * were built before it was stored.
     */
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedStaticMesh;
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedRealismMesh;
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedIdleDynamicMesh;
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedFrontGearMesh;
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedFrontPinionMesh;

    /**
     * The context is not used; all geometry comes from ExecutionSiteRenderUtil helpers and the
     * cached meshes.
     */
    public HackblockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
        HackblockBlockEntity blockEntity,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay
    ) {
        // A removed entity, or a position whose block is no longer HackblockBlock, draws nothing;
        // the block check also guarantees that the FACING property read below exists.
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }

        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof HackblockBlock)) {
            return;
        }

        Direction facing = state.getValue(HackblockBlock.FACING);
        boolean scheduled = blockEntity.isExecutionScheduled();
        // A scheduled entity always counts as high detail, so the camera distance check only
        // matters for idle blocks.
        boolean highDetail = scheduled || ExecutionSiteRenderUtil.isNearCamera(blockEntity, 56.0D);
        // Time stays 0 in low detail. With time 0 every time-based angle and phase becomes
        // constant, which is why the idle parts can come from one cached mesh.
        float time = highDetail ? ExecutionSiteRenderUtil.time(blockEntity, partialTick) : 0.0f;
        // Pulse swings between 0 and 1 as the sine goes from -1 to 1, and is fixed at 0 when
        // nothing is scheduled.
        float pulse = scheduled ? 0.5f + 0.5f * Mth.sin(time * 0.16f) : 0.0f;

        poseStack.pushPose();
        // Moving to the block centre makes the facing rotation turn the model about its own
        // vertical axis. It also lets all part coordinates below be given around 0, roughly -0.64
        // to 0.64 horizontally.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(ExecutionSiteRenderUtil.rotationFor(facing)));

        VertexConsumer consumer = bufferSource.getBuffer(BLOCK_ATLAS_RENDER_TYPE);
        // The static mesh holds the base, stump and frame and is drawn in every state; the calls
        // below only add to it.
        ensureStaticMeshBuilt().renderEntity(poseStack, consumer, packedLight, packedOverlay);
        if (highDetail) {
            ensureRealismMeshBuilt().renderEntity(poseStack, consumer, packedLight, packedOverlay);
        }
        // Because scheduled forces highDetail, this branch is taken exactly when highDetail is
        // false. The idle blade and lever are then replayed from the cache instead of being
        // rebuilt.
        if (!highDetail && !scheduled) {
            ensureIdleDynamicMeshBuilt().renderEntity(poseStack, consumer, packedLight, packedOverlay);
        } else {
            renderRoundStump(poseStack, consumer, packedLight, packedOverlay, scheduled, pulse, time, highDetail);
            renderFrameAndMarker(poseStack, consumer, packedLight, packedOverlay, scheduled, pulse, time, highDetail);
        }
        poseStack.popPose();
    }

    /**
     * Builds the static mesh on first call using double-checked locking. The volatile field is
     * read once into a local without locking. Only if it is null does the thread take the class
     * lock and check again, so a single thread captures the geometry. The parts are drawn into a
     * VertexCapture with a fresh identity PoseStack and light and overlay 0. At render time
     * renderEntity replays them under the caller's pose, light and overlay, so the zeros used here
     * don't reach the screen.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureStaticMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedStaticMesh;
        if (mesh == null) {
            synchronized (HackblockRenderer.class) {
                mesh = cachedStaticMesh;
                if (mesh == null) {
                    PoseStack capturePose = new PoseStack();
                    CachedMeshRenderer.VertexCapture capture = new CachedMeshRenderer.VertexCapture();
                    renderBase(capturePose, capture, 0, 0);
                    renderRoundStumpStatic(capturePose, capture, 0, 0);
                    renderFrameStatic(capturePose, capture, 0, 0);
                    mesh = capture.buildMesh();
                    cachedStaticMesh = mesh;
                }
            }
        }
        return mesh;
    }

    /**
     * Same lazy pattern for the wear and fixture details, which render() only draws in high
     * detail.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureRealismMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedRealismMesh;
        if (mesh == null) {
            synchronized (HackblockRenderer.class) {
                mesh = cachedRealismMesh;
                if (mesh == null) {
                    PoseStack capturePose = new PoseStack();
                    CachedMeshRenderer.VertexCapture capture = new CachedMeshRenderer.VertexCapture();
                    renderRealismDetails(capturePose, capture, 0, 0);
                    mesh = capture.buildMesh();
                    cachedRealismMesh = mesh;
                }
            }
        }
        return mesh;
    }

    /**
     * Captures the moving parts as they look when idle: scheduled false, pulse and time 0, low
     * detail. With those arguments renderRoundStump adds nothing, and renderFrameAndMarker draws
     * the blade at zero lift and shake, its edge, and the lever at its idle angle. That matches
     * what the live calls would draw whenever render() takes the cached branch.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureIdleDynamicMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedIdleDynamicMesh;
        if (mesh == null) {
            synchronized (HackblockRenderer.class) {
                mesh = cachedIdleDynamicMesh;
                if (mesh == null) {
                    PoseStack capturePose = new PoseStack();
                    CachedMeshRenderer.VertexCapture capture = new CachedMeshRenderer.VertexCapture();
                    renderRoundStump(capturePose, capture, 0, 0, false, 0.0f, 0.0f, false);
                    renderFrameAndMarker(capturePose, capture, 0, 0, false, 0.0f, 0.0f, false);
                    mesh = capture.buildMesh();
                    cachedIdleDynamicMesh = mesh;
                }
            }
        }
        return mesh;
    }

    /**
     * Lazily built and stored gear mesh with 14 teeth, passed copper and iron materials and size
     * values. Unlike the three meshes above, it is created outside the class lock.
     */
    private static CachedMeshRenderer.PrecomputedMesh frontGearMesh() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedFrontGearMesh;
        if (mesh == null) {
            mesh = ExecutionSiteRenderUtil.gearMesh(
                ExecutionSiteRenderUtil.COPPER,
                ExecutionSiteRenderUtil.IRON,
                0.15f,
                0.032f,
                0.06f,
                14
            );
            cachedFrontGearMesh = mesh;
        }
        return mesh;
    }

    /**
     * Smaller 10-tooth pinion mesh, built and stored the same way as the front gear, with gold and
     * copper materials.
     */
    private static CachedMeshRenderer.PrecomputedMesh frontPinionMesh() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedFrontPinionMesh;
        if (mesh == null) {
            mesh = ExecutionSiteRenderUtil.gearMesh(
                ExecutionSiteRenderUtil.GOLD,
                ExecutionSiteRenderUtil.COPPER,
                0.085f,
                0.022f,
                0.045f,
                10
            );
            cachedFrontPinionMesh = mesh;
        }
        return mesh;
    }

    /**
     * A stone slab, a cobblestone layer on top of it, four deepslate trim strips around the edge,
     * a blackstone disc and four corner bolts. The strips reach 0.64 from the centre, past the
     * block's own half width of 0.5.
     */
    private void renderBase(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.STONE, -0.58f, 0.00f, -0.58f, 0.58f, 0.18f, 0.58f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COBBLESTONE, -0.50f, 0.18f, -0.50f, 0.50f, 0.27f, 0.50f, light, overlay);

        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE, -0.62f, 0.17f, -0.64f, 0.62f, 0.22f, -0.52f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE, -0.62f, 0.17f, 0.52f, 0.62f, 0.22f, 0.64f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE, -0.64f, 0.17f, -0.52f, -0.52f, 0.22f, 0.52f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE, 0.52f, 0.17f, -0.52f, 0.64f, 0.22f, 0.52f, light, overlay);

        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, 0.27f, 0.34f, 0.0f, 0.0f, 0.48f, light, overlay);

        for (float x : BASE_BOLT_COORDS) {
            for (float z : BASE_BOLT_COORDS) {
                ExecutionSiteRenderUtil.boltOnTop(poseStack, consumer, x, 0.235f, z, light, overlay);
            }
        }
    }

    /**
     * Runs the four detail passes in a fixed order; the result is captured once by
     * ensureRealismMeshBuilt.
     */
    private void renderRealismDetails(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        renderStoneWear(poseStack, consumer, light, overlay);
        renderStumpSurfaceWear(poseStack, consumer, light, overlay);
        renderFrameWear(poseStack, consumer, light, overlay);
        renderMechanicalFixtures(poseStack, consumer, light, overlay);
    }

    private void renderStoneWear(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // Each scuff is a thin box placed just above or just outside the surface it marks. For
        // example, this one starts at 0.271, over a cobblestone top at 0.27, so the two faces
        // never share a plane.
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, -0.46f, 0.271f, -0.18f, -0.18f, 0.276f, -0.165f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, 0.10f, 0.272f, 0.28f, 0.42f, 0.277f, 0.295f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE, -0.58f, 0.225f, -0.50f, -0.39f, 0.230f, -0.485f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COBBLESTONE, 0.38f, 0.021f, -0.61f, 0.57f, 0.080f, -0.595f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COBBLESTONE, -0.61f, 0.034f, 0.28f, -0.595f, 0.105f, 0.45f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, -0.05f, 0.275f, -0.44f, -0.035f, 0.280f, -0.22f, light, overlay);
    }

    private void renderStumpSurfaceWear(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // The rings start at 0.948, just above the highest static stump disc, which ends at 0.944.
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG, 0.948f, 0.958f, -0.045f, 0.015f, 0.082f, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, 0.960f, 0.968f, 0.055f, -0.035f, 0.036f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, -0.19f, 0.970f, -0.018f, 0.20f, 0.976f, 0.006f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, -0.02f, 0.971f, -0.18f, 0.002f, 0.977f, 0.15f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE, -0.33f, 0.515f, -0.343f, -0.11f, 0.528f, -0.331f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE, 0.12f, 0.612f, 0.331f, 0.31f, 0.626f, 0.343f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, -0.344f, 0.735f, 0.04f, -0.331f, 0.805f, 0.22f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, 0.331f, 0.410f, -0.25f, 0.344f, 0.485f, -0.06f, light, overlay);
    }

    private void renderFrameWear(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // Strips sit a little in front of the frame posts. The posts are centred at z -0.42 with
        // radius 0.055, so their front is near z -0.475.
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE, -0.52f, 0.72f, -0.478f, -0.507f, 1.08f, -0.363f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE, 0.507f, 0.42f, -0.478f, 0.52f, 0.82f, -0.363f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, -0.28f, 1.395f, -0.492f, 0.08f, 1.410f, -0.480f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, 0.18f, 1.395f, -0.350f, 0.45f, 1.410f, -0.338f, light, overlay);

        for (float x : FRAME_POST_XS) {
            // Two copper pins per post, at heights 1.18 and 0.74, run through the post depth along
            // z.
            ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER, -0.515f, -0.490f, x, 1.18f, 0.020f, light, overlay);
            ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER, -0.515f, -0.490f, x, 0.74f, 0.018f, light, overlay);
        }
    }

    private void renderMechanicalFixtures(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // Iron brackets on both outer sides of the frame carry a thin copper axle across its full
        // width at height 1.365.
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.54f, 1.300f, -0.455f, -0.490f, 1.360f, -0.385f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON, 0.490f, 1.300f, -0.455f, 0.54f, 1.360f, -0.385f, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER, -0.490f, 0.490f, 1.365f, -0.420f, 0.015f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN, -0.090f, 1.460f, -0.508f, 0.090f, 1.500f, -0.472f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, -0.20f, 1.485f, -0.510f, -0.12f, 1.515f, -0.478f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, 0.12f, 1.485f, -0.510f, 0.20f, 1.515f, -0.478f, light, overlay);
    }

    /**
     * Draws only what animates on the stump. The chains along x need high detail, and the glowing
     * marker on the stump top needs a scheduled execution. So with both flags false, as in the
     * idle capture, it adds nothing.
     */
    private void renderRoundStump(
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay,
        boolean scheduled,
        float pulse,
        float time,
        boolean highDetail
    ) {
        if (highDetail) {
            // The two chains sit at z -0.36 and +0.36 and rise by up to 0.012 with the pulse. The
            // second chain's phase is offset by 1.7 so its links don't move in step with the
            // first.
            ExecutionSiteRenderUtil.chainLinksX(poseStack, consumer, -0.35f, 0.35f, 0.660f + (scheduled ? pulse * 0.012f : 0.0f), -0.360f, 0.014f, time * 0.22f, light, overlay);
            ExecutionSiteRenderUtil.chainLinksX(poseStack, consumer, -0.35f, 0.35f, 0.660f + (scheduled ? pulse * 0.012f : 0.0f), 0.360f, 0.014f, time * 0.22f + 1.7f, light, overlay);
        }

        if (scheduled) {
            // Glow widens each side of the redstone box by up to 0.02. At pulse 1 the box spans
            // -0.12 to 0.12 instead of -0.10 to 0.10.
            float glow = 0.020f * pulse;
            ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.REDSTONE, -0.100f - glow, 0.920f, -0.100f - glow, 0.100f + glow, 1.000f, 0.100f + glow, light, overlay);
        }
    }

    /**
     * Fixed stump geometry: a stripped log from 0.34 to 0.84 on the blackstone disc, copper and
     * iron bands slightly wider than the log, a wider cap and two narrowing top discs. Surface
     * grooves sit at about 0.95 and there is an iron bar with chain straps around the middle.
     */
    private void renderRoundStumpStatic(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.STRIPPED_OAK_LOG, 0.340f, 0.840f, 0.0f, 0.0f, 0.340f, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER, 0.390f, 0.430f, 0.0f, 0.0f, 0.355f, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON, 0.700f, 0.740f, 0.0f, 0.0f, 0.355f, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.OAK_LOG, 0.840f, 0.910f, 0.0f, 0.0f, 0.380f, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, 0.912f, 0.928f, 0.0f, 0.0f, 0.240f, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, 0.930f, 0.944f, 0.0f, 0.0f, 0.120f, light, overlay);

        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG, -0.240f, 0.946f, -0.012f, 0.240f, 0.953f, 0.012f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG, -0.012f, 0.947f, -0.200f, 0.012f, 0.954f, 0.200f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, -0.150f, 0.949f, -0.110f, 0.150f, 0.956f, -0.088f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, -0.120f, 0.950f, 0.105f, 0.180f, 0.957f, 0.127f, light, overlay);

        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.400f, 0.580f, -0.070f, 0.400f, 0.630f, 0.070f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN, -0.340f, 0.640f, -0.370f, -0.260f, 0.690f, 0.370f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN, 0.260f, 0.640f, -0.370f, 0.340f, 0.690f, 0.370f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN, -0.070f, 0.740f, -0.360f, 0.070f, 0.790f, 0.360f, light, overlay);
    }

    /**
     * Computes one blade animation and moves every blade part, guide roller and chain end by the
     * same lift and shake so they stay joined. Time is mapped onto a 64-unit cycle. Over cycle 0
     * to 0.62 the argument to smoothStep rises from 0 to 1 as the blade is hoisted. From 0.78 to
     * 0.94 the blade falls along 1 minus dropPhase cubed, and from 0.94 to the end of the cycle it
     * rests at the base lift of 0.020.
     */
    private void renderFrameAndMarker(
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay,
        boolean scheduled,
        float pulse,
        float time,
        boolean highDetail
    ) {
        // For non-negative time, cycle lies in 0 up to but not including 1. For example, time
        // 55.04 gives 0.86.
        float cycle = (time % 64.0f) / 64.0f;
        float hoist = ExecutionSiteRenderUtil.smoothStep(cycle / 0.62f);
        float dropPhase = Mth.clamp((cycle - 0.78f) / 0.16f, 0.0f, 1.0f);
        // At cycle 0.86, dropPhase is (0.86 - 0.78) / 0.16 = 0.5 and its cube is 0.125. The lift
        // is then 0.020 + 0.240 × 0.875 = 0.23, so most of the fall happens near its end. When
        // nothing is scheduled, lift is 0 and the blade stays at its lowest point.
        float bladeLift = scheduled ? 0.020f + 0.240f * (cycle < 0.78f ? hoist : 1.0f - dropPhase * dropPhase * dropPhase) : 0.0f;
        // The impact pulse is centred on 0.94, the same point where dropPhase reaches 1 and the
        // blade lands.
        float impact = scheduled ? ExecutionSiteRenderUtil.pulseAt(cycle, 0.94f, 0.06f) : 0.0f;
        // A slow sway of up to 0.012, plus a faster jitter whose size is scaled by impact, so the
        // strong shake only happens around the landing.
        float bladeShake = scheduled ? Mth.sin(time * 0.72f) * 0.012f + Mth.sin(time * 2.8f) * 0.018f * impact : 0.0f;

        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.360f + bladeShake, 1.030f + bladeLift, -0.480f, 0.360f + bladeShake, 1.200f + bladeLift, -0.420f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, -0.420f + bladeShake, 1.210f + bladeLift, -0.490f, 0.420f + bladeShake, 1.270f + bladeLift, -0.410f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.220f + bladeShake, 0.960f + bladeLift, -0.490f, 0.220f + bladeShake, 1.020f + bladeLift, -0.410f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER, -0.300f + bladeShake, 1.185f + bladeLift, -0.505f, 0.300f + bladeShake, 1.215f + bladeLift, -0.492f, light, overlay);

        renderSlantedBladeEdge(poseStack, consumer, light, overlay, bladeLift, bladeShake);

        if (highDetail) {
            renderBladeSurfaceWear(poseStack, consumer, light, overlay, bladeLift, bladeShake, impact);
            ExecutionSiteRenderUtil.chainLinksY(poseStack, consumer, 1.250f + bladeLift, 1.420f, -0.300f + bladeShake, -0.420f, 0.012f, time * 0.30f, light, overlay);
            ExecutionSiteRenderUtil.chainLinksY(poseStack, consumer, 1.250f + bladeLift, 1.420f, 0.300f + bladeShake, -0.420f, 0.012f, time * 0.30f + 2.0f, light, overlay);
            renderBladeGuideRollers(poseStack, consumer, light, overlay, bladeLift, bladeShake, impact);

            // Splinters appear only while the impact pulse is above a small threshold; the rest of
            // the cycle skips them.
            if (scheduled && impact > 0.01f) {
                renderImpactSplinters(poseStack, consumer, light, overlay, impact, time);
            }
        }

        // The lever is pivoted at its own point, then rotated about z by -55 plus leverAngle.
        // Scheduled gives -30 to -18 degrees as the pulse runs 0 to 1; idle gives -63. Pushing and
        // popping the pose keeps that rotation off the parts drawn afterwards.
        float leverAngle = scheduled ? (25.0f + pulse * 12.0f) : -8.0f;
        poseStack.pushPose();
        poseStack.translate(0.58f, 1.100f, -0.420f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-55.0f + leverAngle));
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.020f, 0.480f, 0.0f, 0.0f, 0.018f, light, overlay);
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.COPPER, 0.480f, 0.580f, 0.0f, 0.0f, 0.035f, light, overlay);
        poseStack.popPose();

        // The gear train is drawn last so it receives the cycle, impact and lift values computed
        // above.
        if (highDetail) {
            renderFrontMechanism(poseStack, consumer, light, overlay, scheduled, time, cycle, impact, bladeLift);
        }
    }

    /**
     * Two dark-oak posts at x ±0.47 and a crossbeam at 1.40, all at z -0.42, with spruce diagonal
     * braces from the posts toward the centre. Blackstone guide blocks, between which the blade
     * slides, and bolts are set on the front face.
     */
    private void renderFrameStatic(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, 0.180f, 1.420f, -0.470f, -0.420f, 0.055f, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, 0.180f, 1.420f, 0.470f, -0.420f, 0.055f, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK, -0.520f, 0.520f, 1.400f, -0.420f, 0.060f, light, overlay);
        ExecutionSiteRenderUtil.beamXY(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG, -0.470f, 0.300f, -0.080f, 1.320f, -0.420f, 0.035f, light, overlay);
        ExecutionSiteRenderUtil.beamXY(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG, 0.470f, 0.300f, 0.080f, 1.320f, -0.420f, 0.035f, light, overlay);

        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, -0.520f, 0.920f, -0.470f, -0.440f, 1.280f, -0.370f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, 0.440f, 0.920f, -0.470f, 0.520f, 1.280f, -0.370f, light, overlay);

        for (float x : FRAME_POST_XS) {
            ExecutionSiteRenderUtil.boltOnFront(poseStack, consumer, x, 1.330f, -0.500f, light, overlay);
            ExecutionSiteRenderUtil.boltOnFront(poseStack, consumer, x, 0.960f, -0.500f, light, overlay);
        }
    }

    private void renderBladeGuideRollers(
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay,
        float bladeLift,
        float bladeShake,
        float impact
    ) {
        // During impact the lower rollers drop and the upper rollers rise by up to 0.018,
        // spreading apart around the blade.
        float bounce = impact * 0.018f;
        renderGuideRoller(poseStack, consumer, light, overlay, -0.450f + bladeShake, 1.050f + bladeLift - bounce);
        renderGuideRoller(poseStack, consumer, light, overlay, 0.450f + bladeShake, 1.050f + bladeLift - bounce);
        renderGuideRoller(poseStack, consumer, light, overlay, -0.450f + bladeShake, 1.230f + bladeLift + bounce);
        renderGuideRoller(poseStack, consumer, light, overlay, 0.450f + bladeShake, 1.230f + bladeLift + bounce);
    }

    private void renderBladeSurfaceWear(
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay,
        float bladeLift,
        float bladeShake,
        float impact
    ) {
        // Marks sit in front of the blade's frontmost face at -0.505 and move a further 0.002
        // forward at full impact.
        float z = -0.512f - impact * 0.002f;
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.300f + bladeShake, 1.145f + bladeLift, z, 0.190f + bladeShake, 1.158f + bladeLift, z + 0.010f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE, -0.210f + bladeShake, 1.075f + bladeLift, z, 0.090f + bladeShake, 1.086f + bladeLift, z + 0.010f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON, 0.030f + bladeShake, 0.995f + bladeLift, z, 0.250f + bladeShake, 1.006f + bladeLift, z + 0.010f, light, overlay);
    }

    /**
     * Each roller is a copper drum around an iron axle that is longer along z and thinner, so the
     * axle shows at both ends.
     */
    private void renderGuideRoller(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float x, float y) {
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER, -0.500f, -0.370f, x, y, 0.027f, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.515f, -0.355f, x, y, 0.010f, light, overlay);
    }

    /**
     * Three splinters rise above the stump top by up to 0.045 with impact. Each spins about y at
     * its own rate from its own start angle, so they spread apart.
     */
    private void renderImpactSplinters(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float impact, float time) {
        renderSplinter(poseStack, consumer, light, overlay, -0.12f, 0.958f + impact * 0.045f, -0.04f, 24.0f + time * 0.8f, impact);
        renderSplinter(poseStack, consumer, light, overlay, 0.10f, 0.960f + impact * 0.038f, 0.06f, -38.0f - time * 0.6f, impact);
        renderSplinter(poseStack, consumer, light, overlay, 0.02f, 0.956f + impact * 0.032f, -0.12f, 84.0f + time * 0.5f, impact);
    }

    /**
     * The pose is moved to the splinter, turned by yaw, then tilted by 8 to 30 degrees as impact
     * goes from 0 to 1. The push and pop keep these turns local to this splinter.
     */
    private void renderSplinter(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, float x, float y, float z, float yaw, float impact) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.ZP.rotationDegrees(8.0f + impact * 22.0f));
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.STRIPPED_OAK_LOG, -0.045f, -0.004f, -0.006f, 0.050f, 0.006f, 0.006f, light, overlay);
        poseStack.popPose();
    }

    /**
     * The cutting edge hangs below the iron plate that ends at 1.030, narrowing to a point 0.15
     * lower at x 0. Its z span covers the plate's depth, so the edge reads as part of the blade.
     */
    private void renderSlantedBladeEdge(
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay,
        float bladeLift,
        float bladeShake
    ) {
        float zFront = -0.505f;
        float zBack  = -0.395f;
        float yTop   =  1.030f + bladeLift;
        float yTip   =  0.880f + bladeLift;

        ExecutionSiteRenderUtil.triangularPrismXY(
            poseStack, consumer, ExecutionSiteRenderUtil.IRON,
            -0.310f + bladeShake, yTop,
             0.310f + bladeShake, yTop,
             0.000f + bladeShake, yTip,
            zFront, zBack,
            light, overlay);

        // A thin iron rod lies along x just above the tip, and a gold link runs across just under
        // the blade top, 0.008 in front of the edge.
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
            -0.220f + bladeShake, 0.220f + bladeShake, yTip + 0.010f, -0.450f, 0.010f, light, overlay);

        ExecutionSiteRenderUtil.linkageXY(poseStack, consumer, ExecutionSiteRenderUtil.GOLD,
            -0.240f + bladeShake, yTop - 0.015f,
             0.240f + bladeShake, yTop - 0.015f,
            zFront - 0.008f, 0.006f, light, overlay);
    }

    /**
     * The whole mechanism is placed at the top front of the frame. Pinion and pawl offsets are
     * then relative to the main gear's centre.
     */
    private void renderFrontMechanism(
        PoseStack poseStack,
        VertexConsumer consumer,
        int light,
        int overlay,
        boolean scheduled,
        float time,
        float cycle,
        float impact,
        float bladeLift
    ) {
        poseStack.pushPose();
        poseStack.translate(0.0f, 1.500f, -0.500f);

        // When scheduled, the gear turns steadily with time and jumps forward by up to 28 degrees
        // on impact. Otherwise time is 0 in low detail, so the sine term is 0; this method only
        // runs in high detail, where the idle gear rocks by up to 6 degrees.
        float spin = scheduled ? (time * 6.0f + impact * 28.0f) : (Mth.sin(time * 0.03f) * 6.0f);

        ExecutionSiteRenderUtil.gearWheelZ(poseStack, consumer, frontGearMesh(), 0.0f, 0.0f, 0.0f, spin, light, overlay);
        // The pinion turns the opposite way at 1.45 times the gear angle, offset so it sits next
        // to the gear.
        ExecutionSiteRenderUtil.gearWheelZ(poseStack, consumer, frontPinionMesh(), -0.240f, -0.040f, 0.006f, -spin * 1.45f, light, overlay);

        // The pawl rests at -36 degrees and is swung by up to 32 degrees times the pulse centred
        // on 0.78, the cycle point where the drop begins. Idle it stays at -18.
        float pawl = scheduled ? (-36.0f + ExecutionSiteRenderUtil.pulseAt(cycle, 0.78f, 0.10f) * 32.0f) : -18.0f;
        poseStack.pushPose();
        poseStack.translate(0.180f, 0.180f, -0.005f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(pawl));
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.018f, -0.020f, -0.018f, 0.190f, 0.020f, 0.018f, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER, -0.025f, 0.025f, 0.0f, 0.0f, 0.026f, light, overlay);
        poseStack.popPose();

        // One end of the link is fixed; the other rises with 35% of the blade lift, so the link
        // follows the hoist.
        ExecutionSiteRenderUtil.linkageXY(poseStack, consumer, ExecutionSiteRenderUtil.IRON, -0.080f, -0.120f, 0.200f, -0.200f + bladeLift * 0.35f, -0.008f, 0.009f, light, overlay);

        poseStack.popPose();
    }

    /**
     * Returns a view distance of 96, larger than the 56 used to choose high detail. Between those
     * distances only the low-detail meshes are drawn.
     */
    public int getViewDistance() {
        return 96;
    }

    @Override
    public AABB getRenderBoundingBox(HackblockBlockEntity blockEntity) {
        // The model reaches beyond its own block: trims out to 0.64 from the centre, frame parts
        // near 1.5 high and a rotated lever. The box is grown by 2 horizontally and 2.5 vertically
        // so the renderer isn't culled while any of that could still be visible.
        return new AABB(blockEntity.getBlockPos()).inflate(2.0, 2.5, 2.0);
    }
}

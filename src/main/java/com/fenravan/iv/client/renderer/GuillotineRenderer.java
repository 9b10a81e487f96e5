/*
 * Draws a guillotine-shaped block entity from box, cylinder and chain primitives, choosing each
 * frame between a cheap cached pose and a live animated pose. render turns the model to the
 * block's FACING and always replays a shared static mesh. When the execution is scheduled, or
 * isNearCamera passes with 64, it adds a cached wear-detail mesh and rebuilds the blade, neck
 * stock and side mechanism from an 80-unit time cycle. Otherwise it replays a cached idle mesh of
 * those parts at rest. The four mesh caches are static, so all renderer instances share them, and
 * three of them are built under a lock on the class the first time they are needed.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.ExecutionSiteBlock;
import com.fenravan.iv.world.level.block.GuillotineBlock;
import com.fenravan.iv.world.level.block.entity.GuillotineBlockEntity;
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
 * Holds no per-instance state; every geometry helper takes the pose and consumer it draws into, so
 * the same methods can feed either the live buffer or a VertexCapture when a mesh is being built.
 */
public class GuillotineRenderer implements BlockEntityRenderer<GuillotineBlockEntity> {

    /**
     * One cutout, no-cull render type on the block atlas serves every part, so render fetches a
     * single buffer and all meshes and live primitives write into it.
     */
    private static final RenderType BLOCK_ATLAS_RENDER_TYPE =
            RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
    /**
     * Both loops in renderBaseAndBed read this array, so they place four bolts at x and z of
     * ±0.42.
     */
    private static final float[] BASE_BOLT_COORDS = {-0.42f, 0.42f};
    /**
     * Each x here gets two front bolts in renderFrame, at heights 2.50 and 0.58, giving four in
     * all.
     */
    private static final float[] FRAME_POST_XS = {-0.42f, 0.42f};
    /**
     * Geometry that takes no per-frame input. The field is volatile so that a mesh published
     * inside the synchronized builder is fully visible to threads that read it without the lock.
     */
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedStaticMesh;
    /**
     * Time-independent wear details, replayed only in high-detail mode.
     */
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedRealismMesh;
    /**
     * Blade assembly and neck stock captured at rest (blade 0, not scheduled, low detail);
     * replayed only when render is not in high-detail mode.
     */
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedIdleDynamicMesh;
    /**
     * Gear wheel mesh produced by ExecutionSiteRenderUtil.gearMesh rather than by capture;
     * sideGearMesh fills it without taking the class lock.
     */
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedSideGearMesh;

    /**
     * The provider context is not used; the renderer needs nothing from it.
     */
    public GuillotineRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(GuillotineBlockEntity entity, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int light, int overlay) {
        // Removed entities, and entities whose state is no longer a GuillotineBlock, are skipped
        // before FACING is read, because getValue throws on a state that lacks that property.
        if (entity == null || entity.isRemoved()) {
            return;
        }
        BlockState state = entity.getBlockState();
        if (!(state.getBlock() instanceof GuillotineBlock)) {
            return;
        }
        Direction facing = state.getValue(ExecutionSiteBlock.FACING);
        boolean scheduled = entity.isExecutionScheduled();
        // Scheduling forces high detail at any distance, so an execution is always animated.
        // Because scheduled implies highDetail, the low-detail path only ever sees unscheduled
        // entities, which matches the way the idle mesh was captured.
        boolean highDetail = scheduled || ExecutionSiteRenderUtil.isNearCamera(entity, 64.0D);
        float blade = 0.0F;
        float time = 0.0F;
        float impact = 0.0F;
        if (highDetail) {
            time = ExecutionSiteRenderUtil.time(entity, partialTick);
            // cycle is the fraction of the way through an 80-unit period: time 40 gives 0.5, and
            // time 100 gives 0.25.
            float cycle = (time % 80.0F) / 80.0F;
            // The input cycle/0.62 is not clamped, so past cycle 0.62 rise holds whatever
            // smoothStep returns for inputs above 1. rise is used only while cycle is below 0.80.
            float rise = ExecutionSiteRenderUtil.smoothStep(cycle / 0.62F);
            // drop climbs from 0 to 1 as cycle goes from 0.80 to 0.94, and the clamp holds it at 1
            // after that.
            float drop = Mth.clamp((cycle - 0.80F) / 0.14F, 0.0F, 1.0F);
            // The blade rises by 0.5 × rise and then falls by 1 minus drop cubed, so the fall
            // starts slowly and ends fast. At cycle 0.87, drop is 0.5 and blade is 0.5 × (1 −
            // 0.125) = 0.4375. From cycle 0.94 on, blade is 0, and unscheduled entities keep 0
            // throughout.
            blade = scheduled ? 0.5F * (cycle < 0.80F ? rise : 1.0F - drop * drop * drop) : 0.0F;
            // impact is keyed to cycle 0.94, which is 0.80 + 0.14, the point where drop reaches 1
            // and the blade is back at rest. The shakes and bounces that impact drives therefore
            // line up with the landing.
            impact = scheduled ? ExecutionSiteRenderUtil.pulseAt(cycle, 0.94F, 0.055F) : 0.0F;
        }
        // Everything below is drawn around the block's centre column and turned to FACING; the
        // matching popPose keeps the caller's stack balanced.
        poseStack.pushPose();
        poseStack.translate(0.5D, 0.0D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(ExecutionSiteRenderUtil.rotationFor(facing)));
        VertexConsumer consumer = bufferSource.getBuffer(BLOCK_ATLAS_RENDER_TYPE);
        // The static mesh is drawn in both modes. Meshes are captured with an identity pose and
        // zero light and overlay, and the live pose, light and overlay are handed to renderEntity
        // here at draw time.
        ensureStaticMeshBuilt().renderEntity(poseStack, consumer, light, overlay);
        if (highDetail) {
            ensureRealismMeshBuilt().renderEntity(poseStack, consumer, light, overlay);
        }
        // Only one of the two branches runs, either the idle mesh or the three live builders, so
        // the blade and neck stock are never drawn twice.
        if (!highDetail) {
            ensureIdleDynamicMeshBuilt().renderEntity(poseStack, consumer, light, overlay);
        } else {
            // The live parts get the real blade, time and impact values, and the true flag adds
            // the detail pieces that the idle capture leaves out.
            renderBladeAssembly(poseStack, consumer, light, overlay, blade, scheduled, time, impact, true);
            renderNeckStockDynamic(poseStack, consumer, light, overlay, scheduled, time, impact, true);
            renderSideMechanism(poseStack, consumer, light, overlay, scheduled, time, blade, impact);
        }
        poseStack.popPose();
    }

    /**
     * Double-checked lazy build. The volatile field is read once into a local, then rechecked
     * under the class lock so that only one thread captures the mesh. The local is returned, so a
     * later write to the field cannot change what this call hands back.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureStaticMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedStaticMesh;
        if (mesh == null) {
            synchronized (GuillotineRenderer.class) {
                mesh = cachedStaticMesh;
                if (mesh == null) {
                    PoseStack capturePose = new PoseStack();
                    CachedMeshRenderer.VertexCapture capture = new CachedMeshRenderer.VertexCapture();
                    // Captured into a fresh pose stack, so the mesh coordinates stay in the
                    // model's own space around the block centre and are only placed by the pose
                    // given at draw time.
                    renderBaseAndBed(capturePose, capture, 0, 0);
                    renderFrame(capturePose, capture, 0, 0);
                    mesh = capture.buildMesh();
                    cachedStaticMesh = mesh;
                }
            }
        }
        return mesh;
    }

    /**
     * Same locking pattern as ensureStaticMeshBuilt, under the same class lock, used here for the
     * wear details that depend on no time value.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureRealismMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedRealismMesh;
        if (mesh == null) {
            synchronized (GuillotineRenderer.class) {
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
     * Captures the moving parts in their rest pose. The arguments match what render would pass in
     * low detail (blade 0, scheduled false, time and impact 0, highDetail false), so shake, drop
     * and rattle are all 0 and bladeY is 1.82.
     */
    private CachedMeshRenderer.PrecomputedMesh ensureIdleDynamicMeshBuilt() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedIdleDynamicMesh;
        if (mesh == null) {
            synchronized (GuillotineRenderer.class) {
                mesh = cachedIdleDynamicMesh;
                if (mesh == null) {
                    PoseStack capturePose = new PoseStack();
                    CachedMeshRenderer.VertexCapture capture = new CachedMeshRenderer.VertexCapture();
                    renderBladeAssembly(capturePose, capture, 0, 0, 0.0F, false, 0.0F, 0.0F, false);
                    renderNeckStockDynamic(capturePose, capture, 0, 0, false, 0.0F, 0.0F, false);
                    mesh = capture.buildMesh();
                    cachedIdleDynamicMesh = mesh;
                }
            }
        }
        return mesh;
    }

    /**
     * Returns the cached gear mesh, building it on first use from copper and iron with fixed size
     * arguments and 16 as the last argument. Unlike the other caches, this one takes no lock.
     */
    private static CachedMeshRenderer.PrecomputedMesh sideGearMesh() {
        CachedMeshRenderer.PrecomputedMesh mesh = cachedSideGearMesh;
        if (mesh == null) {
            mesh = ExecutionSiteRenderUtil.gearMesh(ExecutionSiteRenderUtil.COPPER,
                    ExecutionSiteRenderUtil.IRON, 0.16f, 0.03f, 0.075f, 16);
            cachedSideGearMesh = mesh;
        }
        return mesh;
    }

    /**
     * Draws the plinth, plank deck, end curbs, bed, lower neck stock, chains and corner bolts. No
     * argument changes from frame to frame, which is why this is captured once into the static
     * mesh.
     */
    private void renderBaseAndBed(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.STONE,
                -0.62f, 0.0f, -0.62f, 0.62f, 0.16f, 0.62f, light, overlay);
        ExecutionSiteRenderUtil.plankDeck(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.52f, 0.52f, 0.17f, 0.25f, -0.54f, 0.56f, 7, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                -0.58f, 0.13f, -0.58f, 0.58f, 0.18f, -0.49f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                -0.58f, 0.13f, 0.49f, 0.58f, 0.18f, 0.58f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.48f, 0.27f, 0.05f, 0.48f, 0.37f, 0.50f, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.STRIPPED_OAK_LOG,
                -0.36f, 0.36f, 0.49f, 0.04f, 0.09f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.50f, 0.44f, 0.38f, -0.16f, 0.55f, 0.53f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                0.16f, 0.44f, 0.38f, 0.50f, 0.55f, 0.53f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.52f, 0.545f, 0.37f, 0.52f, 0.585f, 0.54f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                -0.36f, 0.40f, 0.46f, -0.18f, 0.44f, 0.48f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                0.18f, 0.40f, 0.46f, 0.36f, 0.44f, 0.48f, light, overlay);
        for (float x : BASE_BOLT_COORDS) {
            for (float z : BASE_BOLT_COORDS) {
                ExecutionSiteRenderUtil.boltOnTop(poseStack, consumer, x, 0.265f, z, light, overlay);
            }
        }
    }

    /**
     * Groups the small static wear pieces. Every call inside uses only constants, which is what
     * lets the result be cached in cachedRealismMesh.
     */
    private void renderRealismDetails(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        renderBedWear(poseStack, consumer, light, overlay);
        renderRailWear(poseStack, consumer, light, overlay);
        renderStockAndHardwareWear(poseStack, consumer, light, overlay);
        renderCounterweightRigging(poseStack, consumer, light, overlay);
    }

    private void renderBedWear(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        // Seven passes with x = -0.48 + 0.16i, giving -0.48, -0.32 and so on up to 0.48. Each pass
        // adds one thin strip near each end of the deck, and the two strips are offset by slightly
        // different amounts.
        for (int i = 0; i < 7; i++) {
            float x = -0.48f + i * 0.16f;
            ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                    x + 0.018f, 0.256f, -0.47f, x + 0.115f, 0.263f, -0.452f, light, overlay);
            ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                    x + 0.030f, 0.258f, 0.22f, x + 0.126f, 0.265f, 0.238f, light, overlay);
        }
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.18f, 0.376f, 0.482f, 0.20f, 0.386f, 0.505f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.32f, 0.382f, 0.18f, -0.05f, 0.392f, 0.197f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COBBLESTONE,
                -0.61f, 0.035f, -0.42f, -0.595f, 0.100f, -0.18f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COBBLESTONE,
                0.38f, 0.030f, 0.595f, 0.58f, 0.092f, 0.61f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                -0.48f, 0.185f, -0.595f, -0.16f, 0.192f, -0.58f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                0.12f, 0.185f, 0.58f, 0.46f, 0.192f, 0.595f, light, overlay);
    }

    /**
     * Thin scuff strips along the uprights and under the top beam. They appear only in high
     * detail, because they belong to the realism mesh.
     */
    private void renderRailWear(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.512f, 0.52f, -0.366f, -0.498f, 2.18f, -0.352f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.498f, 0.52f, -0.366f, 0.512f, 2.18f, -0.352f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.494f, 0.86f, -0.238f, -0.478f, 1.18f, -0.222f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                0.478f, 1.42f, -0.238f, 0.494f, 1.86f, -0.222f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                -0.530f, 1.78f, -0.312f, -0.515f, 2.30f, -0.285f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                0.515f, 0.62f, -0.312f, 0.530f, 1.15f, -0.285f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.340f, 2.664f, -0.185f, -0.020f, 2.684f, -0.168f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                0.120f, 2.665f, -0.415f, 0.440f, 2.685f, -0.398f, light, overlay);
    }

    /**
     * Bands and scuffs around the fixed lower stock. Unlike the parts in renderNeckStockDynamic,
     * nothing here takes an animated value.
     */
    private void renderStockAndHardwareWear(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.54f, 0.54f, 0.595f, 0.455f, 0.014f, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.54f, 0.54f, 0.825f, 0.455f, 0.014f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.120f, 0.585f, 0.515f, 0.120f, 0.610f, 0.545f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                -0.460f, 0.443f, 0.545f, -0.220f, 0.475f, 0.560f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                0.180f, 0.443f, 0.545f, 0.430f, 0.475f, 0.560f, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.535f, 0.565f, -0.460f, 0.500f, 0.018f, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.535f, 0.565f, 0.460f, 0.500f, 0.018f, light, overlay);
    }

    /**
     * Static rigging for the counterweight; the moving weight and its chain are drawn live in
     * renderSideMechanism.
     */
    private void renderCounterweightRigging(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.34f, 0.48f, 0.56f, 2.22f, 0.010f, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.34f, 0.48f, 0.61f, 2.22f, 0.010f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.50f, 2.15f, 0.36f, 0.66f, 2.30f, 0.52f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                0.515f, 1.52f, 0.325f, 0.655f, 1.58f, 0.515f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                -0.16f, 2.52f, -0.39f, 0.16f, 2.56f, -0.35f, light, overlay);
    }

    /**
     * Draws the posts, crossbeam, blackstone guide rails, braces, top cap, copper band and four
     * front bolts. Every value is constant, so this is captured into the static mesh together with
     * renderBaseAndBed.
     */
    private void renderFrame(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.OAK_LOG,
                0.16f, 2.58f, -0.42f, -0.30f, 0.075f, light, overlay);
        ExecutionSiteRenderUtil.cylYCapped(poseStack, consumer, ExecutionSiteRenderUtil.OAK_LOG,
                0.16f, 2.58f, 0.42f, -0.30f, 0.075f, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.STRIPPED_OAK_LOG,
                -0.52f, 0.52f, 2.58f, -0.30f, 0.085f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.50f, 0.28f, -0.36f, -0.34f, 2.45f, -0.24f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                0.34f, 0.28f, -0.36f, 0.50f, 2.45f, -0.24f, light, overlay);
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.34f, 2.38f, -0.30f, -0.30f, 0.022f, light, overlay);
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.34f, 2.38f, 0.30f, -0.30f, 0.022f, light, overlay);
        ExecutionSiteRenderUtil.beamXY(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                -0.48f, 0.42f, -0.16f, 2.42f, -0.31f, 0.040f, light, overlay);
        ExecutionSiteRenderUtil.beamXY(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                0.48f, 0.42f, 0.16f, 2.42f, -0.31f, 0.040f, light, overlay);
        ExecutionSiteRenderUtil.beamYZ(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                -0.42f, 0.48f, 0.32f, 2.30f, -0.26f, 0.035f, light, overlay);
        ExecutionSiteRenderUtil.beamYZ(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE_LOG,
                0.42f, 0.48f, 0.32f, 2.30f, -0.26f, 0.035f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.SPRUCE,
                -0.58f, 2.66f, -0.40f, 0.58f, 2.78f, -0.20f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.54f, 2.48f, -0.38f, 0.54f, 2.56f, -0.22f, light, overlay);
        for (float x : FRAME_POST_XS) {
            ExecutionSiteRenderUtil.boltOnFront(poseStack, consumer, x, 2.50f, -0.41f, light, overlay);
            ExecutionSiteRenderUtil.boltOnFront(poseStack, consumer, x, 0.58f, -0.41f, light, overlay);
        }
    }

    /**
     * Draws the blade head at bladeY = 1.82 + blade, with every piece shifted sideways by shake.
     * With blade at 0.4375, the iron body spans 2.2575 to 2.5775. Only the tilted bar gets its own
     * push and pop, so no pose change leaks back to the caller.
     */
    private void renderBladeAssembly(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
            float blade, boolean scheduled, float time, float impact, boolean highDetail) {
        float bladeY = 1.82F + blade;
        // shake combines a slow sway of amplitude 0.012 with a faster tremor scaled by impact.
        // With impact 0 it stays within ±0.012, and when the entity is not scheduled it is exactly
        // 0, which keeps the idle capture centred.
        float shake = scheduled
                ? Mth.sin(time * 0.55f) * 0.012f + Mth.sin(time * 2.90f) * 0.022f * impact
                : 0.0F;
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.320f + shake, bladeY, -0.360f, 0.320f + shake, bladeY + 0.320f, -0.270f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.360f + shake, bladeY - 0.05f, -0.370f, 0.360f + shake, bladeY + 0.02f, -0.260f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.220f + shake, bladeY - 0.18f, -0.350f, 0.220f + shake, bladeY - 0.05f, -0.280f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.280f + shake, bladeY + 0.250f, -0.385f, 0.280f + shake, bladeY + 0.285f, -0.372f, light, overlay);
        // The angled bar is built in its own pushed pose: the pose is moved to the bar's centre
        // and tilted -10 degrees about Z, so its box can use symmetric local coordinates.
        poseStack.pushPose();
        poseStack.translate(shake, bladeY - 0.13f, -0.315f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-10.0F));
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.33f, -0.025f, -0.055f, 0.33f, 0.025f, 0.055f, light, overlay);
        poseStack.popPose();
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.420f + shake, bladeY + 0.180f, -0.380f, -0.340f + shake, bladeY + 0.320f, -0.250f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                0.340f + shake, bladeY + 0.180f, -0.380f, 0.420f + shake, bladeY + 0.320f, -0.250f, light, overlay);
        // Surface wear, rollers and the lifting chain are drawn only in high detail; the idle mesh
        // lacks them.
        if (highDetail) {
            renderBladeSurfaceWear(poseStack, consumer, light, overlay, bladeY, shake, impact);
            renderBladeRailRollers(poseStack, consumer, light, overlay, -0.38f + shake, bladeY, impact);
            renderBladeRailRollers(poseStack, consumer, light, overlay, 0.38f + shake, bladeY, impact);
            ExecutionSiteRenderUtil.cylX(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                    -0.060f + shake, 0.060f + shake, bladeY + 0.420f, -0.310f, 0.025f, light, overlay);
            // The chain runs from 0.42 above the blade up to 2.52 with a phase of time × 0.28, so
            // its links animate whenever time advances, even when the entity is unscheduled.
            ExecutionSiteRenderUtil.chainLinksY(poseStack, consumer, bladeY + 0.420f, 2.52f,
                    shake, -0.310f, 0.015f, time * 0.28f, light, overlay);
        }
        // The triangular edge is drawn in both modes, after the other blade parts.
        renderTriangularBladeFace(poseStack, consumer, light, overlay, bladeY, shake);
    }

    /**
     * Draws one roller set for the rail at x. The lower iron roller drops by bounce and the upper
     * one rises by it, so at impact 1 they move 0.024 further apart, while the copper axle stays
     * fixed relative to the blade.
     */
    private void renderBladeRailRollers(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
            float x, float bladeY, float impact) {
        float bounce = impact * 0.012f;
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.390f, -0.240f, x, bladeY + 0.140f - bounce, 0.028f, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.390f, -0.240f, x, bladeY + 0.300f + bounce, 0.022f, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.405f, -0.225f, x, bladeY + 0.220f, 0.010f, light, overlay);
    }

    /**
     * Three thin strips on the blade's front face. z moves forward by 0.002 × impact, so at impact
     * 1 the strips span -0.394 to -0.382.
     */
    private void renderBladeSurfaceWear(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
            float bladeY, float shake, float impact) {
        float z = -0.392f - impact * 0.002f;
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.250f + shake, bladeY + 0.220f, z, 0.220f + shake, bladeY + 0.236f, z + 0.012f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.BLACKSTONE,
                -0.160f + shake, bladeY + 0.105f, z, 0.130f + shake, bladeY + 0.118f, z + 0.012f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                0.020f + shake, bladeY - 0.035f, z, 0.230f + shake, bladeY - 0.023f, z + 0.012f, light, overlay);
    }

    /**
     * Recomputes the same cycle as render from time, so the stock's timing needs no extra
     * parameter. In the idle capture time is 0 and scheduled is false, so every offset below is 0.
     */
    private void renderNeckStockDynamic(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
            boolean scheduled, float time, float impact, boolean highDetail) {
        float cycle = (time % 80.0F) / 80.0F;
        // Unlike rise in render, this input is clamped before smoothStep is applied. fallAmount
        // moves from 0 to 1 as cycle goes from 0.18 to 0.40; at cycle 0.29 the input is 0.5.
        float fallAmount = scheduled ? ExecutionSiteRenderUtil.smoothStep(Mth.clamp((cycle - 0.18F) / 0.22F, 0.0F, 1.0F)) : 0.0F;
        // Once fallAmount reaches 1, drop lowers the upper stock by 0.075, and impact raises it
        // again by 0.018 per unit.
        float drop = scheduled ? -0.075f * fallAmount + impact * 0.018f : 0.0F;
        // rattle needs both flags. A scheduled stock drawn in low detail would not rattle, but
        // render never asks for that, because scheduling forces high detail.
        float rattle = scheduled && highDetail ? Mth.sin(time * 0.44f) * 0.006f + impact * 0.012f : 0.0F;
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                -0.50f + rattle, 0.66f + drop, 0.38f, -0.15f + rattle, 0.77f + drop, 0.53f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DARK_OAK,
                0.15f + rattle, 0.66f + drop, 0.38f, 0.50f + rattle, 0.77f + drop, 0.53f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.53f + rattle, 0.755f + drop, 0.37f, 0.53f + rattle, 0.800f + drop, 0.54f, light, overlay);
        // The bands and linkages follow drop and rattle, but they exist only in high detail.
        if (highDetail) {
            ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                    -0.55f + rattle, 0.55f + rattle, 0.64f + drop, 0.455f, 0.014f, light, overlay);
            ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                    -0.55f + rattle, 0.55f + rattle, 0.81f + drop, 0.455f, 0.014f, light, overlay);
            ExecutionSiteRenderUtil.linkageXY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                    -0.48f + rattle, 0.79f + drop, -0.34f, 1.04f + impact * 0.020f, 0.55f, 0.007f, light, overlay);
            ExecutionSiteRenderUtil.linkageXY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                    0.48f + rattle, 0.79f + drop, 0.34f, 1.04f + impact * 0.020f, 0.55f, 0.007f, light, overlay);
        }
    }

    /**
     * Draws a prism from the two top corners at bladeY + 0.13 down to a point at bladeY - 0.26,
     * between z -0.385 and -0.245. The gold linkage sits 0.006 in front of zFront rather than on
     * the face itself.
     */
    private void renderTriangularBladeFace(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
            float bladeY, float shake) {
        float zFront = -0.385f;
        float zBack = -0.245f;
        ExecutionSiteRenderUtil.triangularPrismXY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.32f + shake, bladeY + 0.13f, 0.32f + shake, bladeY + 0.13f, 0.0f + shake, bladeY - 0.26f,
                zFront, zBack, light, overlay);
        ExecutionSiteRenderUtil.cylXCapped(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.17f + shake, 0.17f + shake, bladeY - 0.24f, -0.315f, 0.012f, light, overlay);
        ExecutionSiteRenderUtil.linkageXY(poseStack, consumer, ExecutionSiteRenderUtil.GOLD,
                -0.23f + shake, bladeY + 0.03f, 0.25f + shake, bladeY + 0.08f, zFront - 0.006f, 0.006f, light, overlay);
    }

    /**
     * Draws the gear, its spokes and a pivoting arm about a shared pivot at (0.57, 2.22, -0.30),
     * then the hand lever on the opposite side, then the counterweight and its chains. Each
     * rotated group gets its own push and pop, so rotations never stack between groups.
     */
    private void renderSideMechanism(PoseStack poseStack, VertexConsumer consumer, int light, int overlay,
            boolean scheduled, float time, float blade, float impact) {
        // With impact 0, a scheduled lever swings between 12 and 24 degrees. Unscheduled,
        // leverAngle is 0 and the lever rests at -35 degrees.
        float leverAngle = scheduled ? 18.0F + Mth.sin(time * 0.11f) * 6.0F + impact * 12.0F : 0.0F;
        poseStack.pushPose();
        poseStack.translate(0.57F, 2.22F, -0.30F);
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
        // When scheduled, the gear turns at 7.5 degrees per time unit, which is 600 degrees by
        // time 80. Otherwise it still creeps at 0.40 degrees per unit, because render computes
        // time whenever it is in high detail.
        poseStack.mulPose(Axis.ZP.rotationDegrees(scheduled ? time * 7.5F : time * 0.40F));
        // The cached gear mesh is drawn with zero offsets; the pose set up above gives it both its
        // position and its spin.
        ExecutionSiteRenderUtil.gearWheelZ(poseStack, consumer, sideGearMesh(),
                0.0F, 0.0F, 0.0F, 0.0F, light, overlay);
        ExecutionSiteRenderUtil.cylX(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                -0.140f, 0.140f, 0.0F, 0.0F, 0.015f, light, overlay);
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                -0.140f, 0.140f, 0.0F, 0.0F, 0.015f, light, overlay);
        ExecutionSiteRenderUtil.cylX(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.230f, 0.230f, 0.0F, 0.0F, 0.011f, light, overlay);
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.230f, 0.230f, 0.0F, 0.0F, 0.011f, light, overlay);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.57F, 2.22F, -0.30F);
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
        // The arm shares the gear's pivot but not its spin: it rests at -25 degrees and kicks by
        // 30 degrees per unit of impact.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-25.0F + impact * 30.0F));
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.020f, -0.020f, -0.030f, 0.220f, 0.020f, 0.030f, light, overlay);
        ExecutionSiteRenderUtil.cylZCapped(poseStack, consumer, ExecutionSiteRenderUtil.COPPER,
                -0.035f, 0.035f, 0.0F, 0.0F, 0.025f, light, overlay);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-0.55F, 1.22F, -0.30F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-35.0F - leverAngle));
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.IRON,
                -0.040f, 0.52f, 0.0F, 0.0F, 0.025f, light, overlay);
        ExecutionSiteRenderUtil.cylY(poseStack, consumer, ExecutionSiteRenderUtil.REDSTONE,
                0.52f, 0.62f, 0.0F, 0.0F, 0.045f, light, overlay);
        poseStack.popPose();
        ExecutionSiteRenderUtil.cylZ(poseStack, consumer, ExecutionSiteRenderUtil.CHAIN,
                -0.30F, 0.42F, 0.56F, 2.22F, 0.014f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                0.50F, 1.62F, 0.37F, 0.62F, 1.82F, 0.47F, light, overlay);
        ExecutionSiteRenderUtil.chainLinksX(poseStack, consumer, 0.04f, 0.56F, 2.22F,
                -0.30F, 0.012f, time * 0.24f, light, overlay);
        // The weight moves against the blade: at blade 0.5 it sits 0.21 lower, with a small sway
        // and an impact jolt added. When unscheduled it stays at 0.
        float weightY = scheduled ? -blade * 0.42f + Mth.sin(time * 0.13f) * 0.018f + impact * 0.035f : 0.0F;
        // The hanging chain runs from the weight's top at 1.80 + weightY up to 2.18, so its length
        // follows the weight.
        ExecutionSiteRenderUtil.chainLinksY(poseStack, consumer, 1.80F + weightY, 2.18F,
                0.56F, 0.42F, 0.012f, time * 0.22f, light, overlay);
        ExecutionSiteRenderUtil.box(poseStack, consumer, ExecutionSiteRenderUtil.DEEPSLATE,
                0.48F, 1.56F + weightY, 0.34F, 0.64F, 1.78F + weightY, 0.50F, light, overlay);
    }

    /**
     * Returns a fixed 128, twice the 64 that render passes to isNearCamera to choose high detail.
     */
    public int getViewDistance() {
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(GuillotineBlockEntity entity) {
        // Grows the one-block box by 2 on each horizontal side and by 3.5 above and below, giving
        // 5 × 8 × 5. The frame's top at about 2.78 stays inside the box's top at 4.5.
        return new AABB(entity.getBlockPos()).inflate(2.0D, 3.5D, 2.0D);
    }
}

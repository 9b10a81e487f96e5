/*
 * Renders the tracked drill vehicle and its item preview from block-atlas sprites, choosing one of
 * three levels of detail each frame from the camera distance. render picks FULL, MID or FAR
 * through selectWorldLod, applies the shared root translate, yaw and non-uniform scale, then draws
 * meshes that were captured once into static caches by getOrBuildMeshes, getOrBuildMidMeshes and
 * getOrBuildItemPreviewMesh. Animated parts (cutter spin and shake, hydraulic rod pulse, fuel bar,
 * running lamp) reuse cached meshes under per-frame pose transforms instead of rebuilding
 * geometry. The cargo heap is the one per-entity mesh: it is cached on the entity itself and
 * rebuilt when fill, materials, shares or the static epoch change. clearCache drops every static
 * mesh and bumps that epoch, so all caches rebuild on next use.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.drill.DrillCargoHeapVisualPolicy;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no per-entity state of its own; every mesh cache is static, so all drill entities share
 * the same built meshes, and each lazy build runs under the class monitor.
 */
public final class DrillVehicleRenderer extends EntityRenderer<DrillVehicleEntity> {
    /**
     * Sprite locations for the body palette; each resolves through SpriteCache when a Sprites or
     * MidSprites instance is constructed during a mesh build, so the lookups happen once per build
     * rather than per frame.
     */
    private static final ResourceLocation YELLOW = vanilla("block/yellow_concrete");
    private static final ResourceLocation BLACK = vanilla("block/black_concrete");
    private static final ResourceLocation DARK_STEEL = vanilla("block/polished_deepslate");
    private static final ResourceLocation STEEL = vanilla("block/iron_block");
    private static final ResourceLocation LIGHT_STEEL = vanilla("block/light_gray_concrete");
    private static final ResourceLocation GLASS = vanilla("block/tinted_glass");
    private static final ResourceLocation CAB_GLASS = vanilla("block/light_blue_stained_glass");
    private static final ResourceLocation COPPER = vanilla("block/copper_block");
    private static final ResourceLocation RED = vanilla("block/red_concrete");
    private static final ResourceLocation WHITE = vanilla("block/white_concrete");
    private static final ResourceLocation GREEN = vanilla("block/green_concrete");
    private static final ResourceLocation AMBER = vanilla("block/redstone_lamp_on");

    /**
     * Non-uniform model scale applied after the yaw rotation, so it stretches model space:
     * geometry authored from about x −3.1 to 3.6 ends up roughly 1.70 times as long, while height
     * and width grow by 1.10 and 1.18.
     */
    private static final float MODEL_SCALE_X = 1.70F;
    private static final float MODEL_SCALE_Y = 1.10F;
    private static final float MODEL_SCALE_Z = 1.18F;
    private static final float FUEL_VISUAL_MIN_X = 2.02F;
    private static final float FUEL_VISUAL_MAX_X = 3.355F;
    private static final float FUEL_VISUAL_MIN_Y = 1.34F;
    private static final float FUEL_VISUAL_MAX_Y = 2.845F;
    private static final float FUEL_VISUAL_MIN_Z = 1.31F;
    private static final float FUEL_VISUAL_MAX_Z = 2.36F;

    /**
     * Pivot of the cutter in model units; renderCutter and the preview mesh translate here before
     * drawing, so the drill head spins about an X axis through this point.
     */
    private static final float CUTTER_X = -2.82F;
    private static final float CUTTER_Y = 1.96F;
    private static final float CUTTER_Z = 0.0F;
    /**
     * Small lift applied before the rotation and scale, shared by the world and item preview
     * paths.
     */
    private static final float ROOT_Y = 0.02F;
    /**
     * Fuel amount, in ticks, that reads as a full gauge; renderFullWorld divides the entity's fuel
     * by it and clamps, so 1500 ticks shows a quarter bar and anything at or above 6000 shows a
     * full one.
     */
    private static final float FUEL_GAUGE_CAPACITY_TICKS = 6000.0F;
    /**
     * Squared camera distances: within 8 blocks (64) is FULL, up to 72 blocks (5184) is MID, and
     * shouldRender drops the entity entirely past 256 blocks (65536). Comparing squares avoids a
     * square root per frame.
     */
    private static final double FULL_DISTANCE_SQ = 64.0;
    private static final double MID_DISTANCE_SQ = 72.0 * 72.0;
    private static final double MAX_RENDER_DISTANCE_SQ = 256.0 * 256.0;
    /**
     * Vertex budgets checked when each tier's meshes are built; exceeding one throws
     * IllegalStateException from the build before the mesh is cached.
     */
    private static final int FULL_WORLD_VERTEX_LIMIT = 30_000;
    private static final int MID_WORLD_VERTEX_LIMIT = 2_500;
    private static final int FAR_WORLD_VERTEX_LIMIT = 500;

    /**
     * Lazily built static caches read without locking and written under the class monitor;
     * volatile makes a fully built set visible to other threads once published. clearCache sets
     * them to null to force a rebuild.
     */
    private static volatile MeshSet cachedMeshes;
    private static volatile MidMeshSet cachedMidMeshes;
    private static volatile CachedMeshRenderer.PrecomputedMesh cachedItemPreviewMesh;
    /**
     * The item preview shares the FAR budget because getOrBuildFarSilhouetteMesh draws the same
     * mesh at distance.
     */
    private static final int ITEM_PREVIEW_VERTEX_LIMIT = FAR_WORLD_VERTEX_LIMIT;
    /**
     * Generation counter stamped into each per-entity CargoHeapCache; clearCache increments it, so
     * heaps built before the clear stop matching and are rebuilt with freshly resolved sprites.
     */
    private static volatile int cargoHeapCacheEpoch;

    public DrillVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Radius, in blocks, of the shadow the base renderer draws under the vehicle.
        this.shadowRadius = 2.35F;
    }

    /**
     * Drops all three static mesh sets and invalidates every per-entity cargo heap at once.
     * Per-entity heaps are not touched here; they fail matches on the new epoch and rebuild on
     * their next frame, while the static sets rebuild the next time a tier needs them.
     */
    public static void clearCache() {
        cachedMeshes = null;
        cachedMidMeshes = null;
        cachedItemPreviewMesh = null;
        cargoHeapCacheEpoch++;
    }

    /**
     * Culls by distance first, then tests the frustum against an axis-aligned box that encloses
     * the vehicle's rotated footprint rather than the entity's own bounding box.
     */
    @Override
    public boolean shouldRender(DrillVehicleEntity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        double dx = entity.getX() - cameraX;
        double dy = entity.getY() - cameraY;
        double dz = entity.getZ() - cameraZ;
        if (dx * dx + dy * dy + dz * dz > MAX_RENDER_DISTANCE_SQ) {
            return false;
        }
        // Forward and lateral unit vectors in the XZ plane come from the yaw; summing the absolute
        // projections of the half length and half width gives the box half-extent on each world
        // axis. At yaw 0 the extents are 2.8 on X and 7.7 on Z; at 45 degrees both are 0.7071 ×
        // 10.5 ≈ 7.42; at 90 they swap.
        double yaw = Math.toRadians(entity.getYRot());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double lateralX = Math.cos(yaw);
        double lateralZ = Math.sin(yaw);
        double halfLength = 7.7F;
        double halfWidth = 2.8F;
        double extentX = Math.abs(forwardX) * halfLength + Math.abs(lateralX) * halfWidth;
        double extentZ = Math.abs(forwardZ) * halfLength + Math.abs(lateralZ) * halfWidth;
        // The vertical range runs from 0.25 below the entity to 5.03 above it, and inflate then
        // widens the box by 0.5 on each side in X and Z and 0.25 in Y.
        AABB visualBounds = new AABB(
                entity.getX() - extentX,
                entity.getY() - 0.25D,
                entity.getZ() - extentZ,
                entity.getX() + extentX,
                entity.getY() + 4.28F + 0.75D,
                entity.getZ() + extentZ
        ).inflate(0.5D, 0.25D, 0.5D);
        return frustum.isVisible(visualBounds);
    }

    /**
     * Picks the LOD from the camera distance, applies the root transform once, and hands the pose
     * to the tier-specific draw method.
     */
    @Override
    public void render(
            DrillVehicleEntity entity,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        // Null and removed entities return before any pose work, so no push happens without its
        // matching pop.
        if (entity == null || entity.isRemoved()) {
            return;
        }
        // Base renderer work runs before the pose push, in untransformed entity space.
        super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight);
        // The LOD uses the main camera position rather than the player's, so a detached or
        // third-person camera picks the level from where the view is.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = entity.getX() - camera.x;
        double dy = entity.getY() - camera.y;
        double dz = entity.getZ() - camera.z;
        double distanceSq = dx * dx + dy * dy + dz * dz;
        WorldLod lod = selectWorldLod(distanceSq, isLocalPassenger(entity));
        // Push and pop bracket the transforms in try/finally so that an IllegalStateException from
        // a vertex budget check during a lazy mesh build still leaves the caller's pose stack
        // balanced.
        poseStack.pushPose();
        try {
            poseStack.translate(0.0D, ROOT_Y, 0.0D);
            // Yaw is interpolated between the previous and current rotation by partialTick,
            // negated, and offset by 90 degrees; at yaw 0 this maps model −X, where the cutter
            // sits, onto world +Z, the entity's forward direction.
            poseStack.mulPose(Axis.YP.rotationDegrees(-Mth.lerp(partialTick, entity.yRotO, entity.getYRot()) + 90.0F));
            // Scale comes last, so every offset drawn below, including the cutter pivot and its
            // shake, is given in unscaled model units.
            poseStack.scale(MODEL_SCALE_X, MODEL_SCALE_Y, MODEL_SCALE_Z);
            switch (lod) {
                case FULL -> renderFullWorld(entity, partialTick, poseStack, buffers, packedLight);
                case MID -> renderMidWorld(entity, partialTick, poseStack, buffers, packedLight);
                case FAR -> renderFarWorld(poseStack, buffers, packedLight);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Detail tiers in decreasing cost: FULL draws every cached part plus the per-entity cargo
     * heap, MID a reduced body with one shared heap mesh, and FAR only the preview silhouette.
     */
    enum WorldLod {
        FULL,
        MID,
        FAR
    }

    /**
     * Callback that emits geometry into a consumer under a given pose; capture runs it once
     * against a recording consumer to bake a mesh.
     */
    @FunctionalInterface
    private interface MeshWriter {
        void write(PoseStack poseStack, VertexConsumer consumer);
    }

    /**
     * Riding the drill always gives FULL whatever the distance. Otherwise the squared distance
     * picks the tier: 50 gives FULL, 100 (10 blocks) gives MID, and 6000 (about 77 blocks) exceeds
     * 5184 and gives FAR. Boundaries are inclusive, so exactly 8 or 72 blocks stays in the nearer
     * tier.
     */
    static WorldLod selectWorldLod(double distanceSq, boolean localPassenger) {
        if (localPassenger || distanceSq <= FULL_DISTANCE_SQ) {
            return WorldLod.FULL;
        }
        if (distanceSq <= MID_DISTANCE_SQ) {
            return WorldLod.MID;
        }
        return WorldLod.FAR;
    }

    /**
     * False when there is no local player; counts both a direct rider and a player seated on
     * something that itself rides the drill.
     */
    private static boolean isLocalPassenger(DrillVehicleEntity entity) {
        LocalPlayer localPlayer = Minecraft.getInstance().player;
        return localPlayer != null
                && (entity.hasPassenger(localPlayer) || entity.hasIndirectPassenger(localPlayer));
    }

    /**
     * Draws every FULL part into one cutout buffer, then fetches the translucent buffer for the
     * cab glass last. Telemetry is clamped before use: rpm to 0–2400, load to 0–1 and fuel to a
     * 0–1 fraction of FUEL_GAUGE_CAPACITY_TICKS. The drill counts as running only when enabled
     * with rpm above 0.01, which gates the shake, the rod pulse and the lamp.
     */
    private static void renderFullWorld(
            DrillVehicleEntity entity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        MeshSet meshes = getOrBuildMeshes();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        float drillAngle = entity.getDrillAngle(partialTick);
        float rpm = Mth.clamp(entity.getDrillRpm(), 0.0F, 2400.0F);
        float load = Mth.clamp(entity.getDrillLoad(), 0.0F, 1.0F);
        float fuelLevel = Mth.clamp(entity.getSimpleFuel() / FUEL_GAUGE_CAPACITY_TICKS, 0.0F, 1.0F);
        boolean running = entity.isDrillEnabled() && rpm > 0.01F;
        meshes.base.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        meshes.details.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        renderFuelGaugeLevel(poseStack, consumer, meshes.fuelLevel, packedLight, fuelLevel);
        renderCargoHeap(entity, poseStack, consumer, packedLight);
        // Animation time is tickCount plus partialTick, so the sine-driven motions advance
        // smoothly between ticks.
        renderHydraulicRods(poseStack, consumer, meshes.hydraulicRod, packedLight, load, running, entity.tickCount + partialTick, rpm);
        renderCutter(poseStack, consumer, meshes.cutterHigh, packedLight, drillAngle, load, running, entity.tickCount + partialTick, rpm);
        if (running) {
            // The lamp uses full-bright light instead of packedLight, so it looks lit even in
            // darkness.
            meshes.activeLamp.renderEntity(poseStack, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
        VertexConsumer glassConsumer = buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        meshes.cabGlass.renderEntity(poseStack, glassConsumer, packedLight, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Moves the cached cutter to its pivot, adds a vertical shake while running, and spins it
     * about X by the entity's interpolated drill angle. Shake frequency grows with rpm and
     * amplitude with load: at rpm 1000 and load 0.5 the frequency is 0.45 + 1.5 = 1.95 radians per
     * tick and the amplitude 0.004 + 0.005 = 0.009 model units. A stopped drill has no shake but
     * still shows its current angle.
     */
    private static void renderCutter(
            PoseStack poseStack,
            VertexConsumer consumer,
            CachedMeshRenderer.PrecomputedMesh cutter,
            int light,
            float angle,
            float load,
            boolean running,
            float age,
            float rpm
    ) {
        float vibration = 0.0F;
        if (running) {
            float frequency = 0.45F + rpm * 0.0015F;
            vibration = Mth.sin(age * frequency) * (0.004F + load * 0.010F);
        }
        poseStack.pushPose();
        poseStack.translate(CUTTER_X, CUTTER_Y + vibration, CUTTER_Z);
        // Rotation follows the translate, so the mesh turns about its own origin at the pivot
        // rather than about the vehicle origin.
        poseStack.mulPose(Axis.XP.rotationDegrees(angle));
        cutter.renderEntity(poseStack, consumer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Reduced tier: one body mesh, a single shared heap mesh scaled per entity, the simpler cutter
     * and the lamp. It skips the fuel gauge, hydraulic rods and cab glass, so only the cutout
     * buffer is needed.
     */
    private static void renderMidWorld(
            DrillVehicleEntity entity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        MidMeshSet meshes = getOrBuildMidMeshes();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        float drillAngle = entity.getDrillAngle(partialTick);
        float rpm = Mth.clamp(entity.getDrillRpm(), 0.0F, 2400.0F);
        float load = Mth.clamp(entity.getDrillLoad(), 0.0F, 1.0F);
        boolean running = entity.isDrillEnabled() && rpm > 0.01F;
        meshes.body.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        // Fill is quantized by DrillCargoHeapVisualPolicy; a level of zero draws no heap at all.
        int fillLevel = DrillCargoHeapVisualPolicy.quantizeFill(entity.getCargoVisualFill());
        if (fillLevel > 0) {
            float heapScale = DrillCargoHeapVisualPolicy.heapLinearScale(fillLevel);
            poseStack.pushPose();
            // Same centre, base height and 1.08 × 0.76 footprint as the FULL single-material heap
            // in buildCargoHeapCache, with the per-level scale applied to every axis so one cached
            // mesh serves all fill levels. Materials and shares are not read here; the heap always
            // uses the dark steel sprite.
            poseStack.translate(-0.91F, 1.50F, 0.0F);
            poseStack.scale(1.08F * heapScale, heapScale, 0.76F * heapScale);
            meshes.cargoHeap.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
        renderCutter(poseStack, consumer, meshes.cutter, packedLight, drillAngle, load, running, entity.tickCount + partialTick, rpm);
        if (running) {
            meshes.activeLamp.renderEntity(poseStack, consumer, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * Reads no entity state and animates nothing: the static preview silhouette is drawn under the
     * root transform that render already applied.
     */
    private static void renderFarWorld(PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        CachedMeshRenderer.PrecomputedMesh far = getOrBuildFarSilhouetteMesh();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        far.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
    }

    /**
     * Draws the rod mesh once per side, at z −1.04 and +1.04, tilted −12 degrees about Z to match
     * the cylinders in renderBase, and slides both along X by one shared pulse. The pulse
     * frequency is 0.25 + rpm × 0.0008 and its amplitude 0.018 × load, so at rpm 2400 and full
     * load the rods swing ±0.018 model units at 2.17 radians per tick; idle or zero load means no
     * movement.
     */
    private static void renderHydraulicRods(
            PoseStack poseStack,
            VertexConsumer consumer,
            CachedMeshRenderer.PrecomputedMesh rod,
            int light,
            float load,
            boolean running,
            float age,
            float rpm
    ) {
        float pulse = running ? Mth.sin(age * (0.25F + rpm * 0.00080F)) * 0.018F * load : 0.0F;
        for (int side = -1; side <= 1; side += 2) {
            poseStack.pushPose();
            // The rod origin at x −1.72 sits 0.04 further along −X than the cylinder origin at
            // −1.68, before the pulse is added.
            poseStack.translate(-1.72F + pulse, 1.12F, side * 1.04F);
            poseStack.mulPose(Axis.ZP.rotationDegrees(-12.0F));
            rod.renderEntity(poseStack, consumer, light, OverlayTexture.NO_OVERLAY);
            poseStack.popPose();
        }
    }

    /**
     * Scales the 0.62-tall green bar by the fuel fraction in Y only; the bar is built from y 0
     * upward, so a lower level shortens it from the top, and at 0.5 it stands 0.31 tall.
     */
    private static void renderFuelGaugeLevel(
            PoseStack poseStack,
            VertexConsumer consumer,
            CachedMeshRenderer.PrecomputedMesh fuelLevelMesh,
            int light,
            float fuelLevel
    ) {
        // Fractions at or below 0.002 draw nothing, so a near-empty tank shows no sliver of bar.
        if (fuelLevel <= 0.002F) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(3.075F, 1.59F, 2.187F);
        poseStack.scale(1.0F, fuelLevel, 1.0F);
        fuelLevelMesh.renderEntity(poseStack, consumer, light, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /**
     * Reads the heap key from the entity each frame, reuses the entity's cached batches when every
     * part of the key still matches, and otherwise builds new batches and stores them back on the
     * entity. Each non-null batch is one material's mound, drawn through the shared cutout
     * consumer.
     */
    private static void renderCargoHeap(DrillVehicleEntity entity, PoseStack poseStack, VertexConsumer consumer, int light) {
        int fillLevel = DrillCargoHeapVisualPolicy.quantizeFill(entity.getCargoVisualFill());
        // Three shares are packed one per byte in the low 24 bits: for 0x000A0305 the raw values
        // are 5, 3 and 10 for slots 0, 1 and 2, each then passed through quantizeShare.
        int packedShares = entity.getCargoVisualShares();
        int share0 = DrillCargoHeapVisualPolicy.quantizeShare(packedShares & 0xFF);
        int share1 = DrillCargoHeapVisualPolicy.quantizeShare((packedShares >>> 8) & 0xFF);
        int share2 = DrillCargoHeapVisualPolicy.quantizeShare((packedShares >>> 16) & 0xFF);
        int material0 = entity.getCargoVisualMaterial0();
        int material1 = entity.getCargoVisualMaterial1();
        int material2 = entity.getCargoVisualMaterial2();
        // The epoch is read once, so the match test and any rebuild stamp the same value.
        int epoch = cargoHeapCacheEpoch;
        // The entity holds the cache as an untyped Object; anything that is not a CargoHeapCache,
        // null included, counts as a miss.
        Object opaque = entity.getClientCargoHeapCache();
        CargoHeapCache cache = opaque instanceof CargoHeapCache candidate
                && candidate.matches(epoch, fillLevel, material0, material1, material2, share0, share1, share2)
                ? candidate
                : buildCargoHeapCache(epoch, fillLevel, material0, material1, material2, share0, share1, share2);
        // Written back only when a new cache was built, judged by reference, so a cache hit leaves
        // the entity untouched.
        if (cache != opaque) {
            entity.setClientCargoHeapCache(cache);
        }
        for (CachedMeshRenderer.PrecomputedMesh batch : cache.materialBatches) {
            if (batch != null) {
                batch.renderEntity(poseStack, consumer, light, OverlayTexture.NO_OVERLAY);
            }
        }
    }

    /**
     * Builds up to three mound meshes, one per material slot with a positive share, and records
     * the inputs they came from. With zero fill every batch stays null. If all shares are zero but
     * fill is positive, slot 0 gets a share of 15 so a single mound of material0 still appears.
     * The key stores the original shares, not the substituted 15, so unchanged values on the next
     * frame still match.
     */
    private static CargoHeapCache buildCargoHeapCache(
            int epoch,
            int fillLevel,
            int material0,
            int material1,
            int material2,
            int share0,
            int share1,
            int share2
    ) {
        CachedMeshRenderer.PrecomputedMesh[] batches = new CachedMeshRenderer.PrecomputedMesh[3];
        if (fillLevel > 0) {
            int[] materials = {material0, material1, material2};
            int[] shares = {share0, share1, share2};
            int totalShare = share0 + share1 + share2;
            if (totalShare <= 0) {
                shares[0] = 15;
                totalShare = shares[0];
            }
            // Number of slots that will draw, which decides the layout. One mound sits centred at
            // x −0.91, z 0 with radius 0.91. With two or three, slot 0 moves to z −0.30, slot 1 to
            // x −0.67, z 0.30 and slot 2 to x −1.11, z 0.03, each with radius 0.82 and 4% extra
            // height.
            int active = (shares[0] > 0 ? 1 : 0) + (shares[1] > 0 ? 1 : 0) + (shares[2] > 0 ? 1 : 0);
            for (int index = 0; index < batches.length; index++) {
                if (shares[index] <= 0) {
                    continue;
                }
                float centerX;
                float centerZ;
                if (active == 1) {
                    centerX = -0.91F;
                    centerZ = 0.0F;
                } else {
                    centerX = -0.91F + (index == 1 ? 0.24F : index == 2 ? -0.20F : 0.0F);
                    centerZ = index == 0 ? -0.30F : index == 1 ? 0.30F : 0.03F;
                }
                // Per-material scale from DrillCargoHeapVisualPolicy, based on the fill level and
                // this slot's part of the total share; it multiplies both radius and height. The
                // tip radius is a tenth of the base but never under 0.07, so a base of 0.41 gets a
                // tip of 0.07, not 0.041.
                float materialScale = DrillCargoHeapVisualPolicy.materialLinearScale(
                        fillLevel, shares[index], totalShare);
                float radius = (active == 1 ? 0.91F : 0.82F) * materialScale;
                float height = 0.92F * (active == 1 ? 1.0F : 1.04F) * materialScale;
                TextureAtlasSprite material = cargoMaterialSprite(materials[index]);
                // Final copies are needed because the lambda below may only capture effectively
                // final locals, and centerX and centerZ are assigned in branches.
                float finalCenterX = centerX;
                float finalCenterZ = centerZ;
                float finalRadius = radius;
                float finalHeight = height;
                // Baked into model space at build time: translate to the mound centre on the bed
                // at y 1.50, squash the footprint to 1.08 × 0.76, and rotate −90 degrees about Z
                // so the X-axis tapered cylinder stands vertically.
                batches[index] = capture((buildPose, capture) -> {
                    buildPose.pushPose();
                    buildPose.translate(finalCenterX, 1.50F, finalCenterZ);
                    buildPose.scale(1.08F, 1.0F, 0.76F);
                    buildPose.mulPose(Axis.ZP.rotationDegrees(-90.0F));
                    VehicleGeometryHelper.renderTaperedCylinderXCapped(buildPose, capture, 10,
                            finalRadius, Math.max(0.07F, finalRadius * 0.10F), finalHeight, material, 0);
                    buildPose.popPose();
                });
            }
        }
        return new CargoHeapCache(epoch, fillLevel, material0, material1, material2, share0, share1, share2, batches);
    }

    /**
     * Uses the particle icon of the block's default-state model as the heap texture. An id that
     * resolves to null or to air falls back to gravel, so an empty or unknown material still draws
     * a visible mound.
     */
    private static TextureAtlasSprite cargoMaterialSprite(int rawBlockId) {
        Block block = BuiltInRegistries.BLOCK.byId(rawBlockId);
        if (block == null || block == Blocks.AIR) {
            block = Blocks.GRAVEL;
        }
        return Minecraft.getInstance().getBlockRenderer().getBlockModel(block.defaultBlockState()).getParticleIcon();
    }

    /**
     * Immutable record of one entity's built heap and the eight values it was built from; matches
     * compares all eight, so any change in epoch, fill, material id or quantized share forces a
     * rebuild. materialBatches holds three slots indexed like the materials, with null where a
     * slot draws nothing.
     */
    private static final class CargoHeapCache {
        private final int epoch;
        private final int fillLevel;
        private final int material0;
        private final int material1;
        private final int material2;
        private final int share0;
        private final int share1;
        private final int share2;
        private final CachedMeshRenderer.PrecomputedMesh[] materialBatches;

        private CargoHeapCache(
                int epoch,
                int fillLevel,
                int material0,
                int material1,
                int material2,
                int share0,
                int share1,
                int share2,
                CachedMeshRenderer.PrecomputedMesh[] materialBatches
        ) {
            this.epoch = epoch;
            this.fillLevel = fillLevel;
            this.material0 = material0;
            this.material1 = material1;
            this.material2 = material2;
            this.share0 = share0;
            this.share1 = share1;
            this.share2 = share2;
            this.materialBatches = materialBatches;
        }

        private boolean matches(
                int epoch,
                int fillLevel,
                int material0,
                int material1,
                int material2,
                int share0,
                int share1,
                int share2
        ) {
            return this.epoch == epoch
                    && this.fillLevel == fillLevel
                    && this.material0 == material0
                    && this.material1 == material1
                    && this.material2 == material2
                    && this.share0 == share0
                    && this.share1 == share1
                    && this.share2 == share2;
        }
    }

    /**
     * Draws the preview mesh under the same root translate and model scale as the world path but
     * with a fixed 90-degree yaw, the pose render gives an entity at yaw 0. The pose is restored
     * in finally because the first call may throw from the vertex budget check.
     */
    public void renderItemPreview(
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        CachedMeshRenderer.PrecomputedMesh preview = getOrBuildItemPreviewMesh();
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        poseStack.pushPose();
        try {
            poseStack.translate(0.0D, ROOT_Y, 0.0D);
            poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
            poseStack.scale(MODEL_SCALE_X, MODEL_SCALE_Y, MODEL_SCALE_Z);
            preview.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Double-checked lazy build: the unlocked volatile read serves the common case, and the second
     * read under the class lock keeps two threads from both building. If the mesh exceeds 500
     * vertices the exception propagates before assignment, so the field stays null and every later
     * call rebuilds and throws again.
     */
    private static CachedMeshRenderer.PrecomputedMesh getOrBuildItemPreviewMesh() {
        CachedMeshRenderer.PrecomputedMesh local = cachedItemPreviewMesh;
        if (local != null) {
            return local;
        }
        synchronized (DrillVehicleRenderer.class) {
            local = cachedItemPreviewMesh;
            if (local == null) {
                local = capture(DrillVehicleRenderer::renderItemPreviewMesh);
                if (local.getVertexCount() > ITEM_PREVIEW_VERTEX_LIMIT) {
                    throw new IllegalStateException("Drill item preview exceeded " + ITEM_PREVIEW_VERTEX_LIMIT
                            + " vertices: " + local.getVertexCount());
                }
                cachedItemPreviewMesh = local;
            }
        }
        return local;
    }

    private static CachedMeshRenderer.PrecomputedMesh getOrBuildFarSilhouetteMesh() {
        // The distant body reuses the item preview mesh, checked against the FAR vertex budget.
        CachedMeshRenderer.PrecomputedMesh mesh = getOrBuildItemPreviewMesh();
        // The check repeats on every FAR frame but is only an integer compare; with both limits at
        // 500 it cannot fail once the preview build has passed its own check.
        enforceVertexBudget("FAR", FAR_WORLD_VERTEX_LIMIT, mesh.getVertexCount());
        return mesh;
    }

    /**
     * Low-detail silhouette of nine boxes and one eight-segment cone, built with light 0 because
     * the real light is passed at draw time. renderBox takes a corner then sizes, so the first
     * track box runs from x −2.60 to 2.95 over z −1.24 to −0.86, and the second mirrors it at 0.86
     * to 1.24.
     */
    private static void renderItemPreviewMesh(PoseStack poseStack, VertexConsumer consumer) {
        TextureAtlasSprite yellow = SpriteCache.get(YELLOW);
        TextureAtlasSprite black = SpriteCache.get(BLACK);
        TextureAtlasSprite darkSteel = SpriteCache.get(DARK_STEEL);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);

        // Tracks, chassis, cab and roof as single boxes.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.60F, 0.28F, -1.24F, 5.55F, 0.56F, 0.38F, black, 0);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.60F, 0.28F, 0.86F, 5.55F, 0.56F, 0.38F, black, 0);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.48F, 0.76F, -1.08F, 5.62F, 0.64F, 2.16F, yellow, 0);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.42F, 1.40F, -1.01F, 1.63F, 1.10F, 2.02F, yellow, 0);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.36F, 1.40F, -0.96F, 1.82F, 1.66F, 1.92F, yellow, 0);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.25F, 3.06F, -1.06F, 2.10F, 0.20F, 2.12F, darkSteel, 0);

        // Arm masses and cutter mount.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.82F, 1.55F, -0.92F, 2.56F, 0.24F, 0.28F, yellow, 0);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.82F, 1.55F, 0.64F, 2.56F, 0.24F, 0.28F, yellow, 0);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -3.02F, 1.35F, -1.02F, 0.44F, 1.22F, 2.04F, steel, 0);

        poseStack.pushPose();
        // The cone sits at the same pivot as the animated cutter but is baked in and never spins.
        poseStack.translate(CUTTER_X, CUTTER_Y, 0.0F);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, 1.00F, 0.06F, 1.70F, steel, 0);
        poseStack.popPose();
    }

    /**
     * Same double-checked pattern as the preview mesh and the same class lock, so FULL, MID and
     * preview builds never run at the same time.
     */
    private static MeshSet getOrBuildMeshes() {
        MeshSet local = cachedMeshes;
        if (local != null) {
            return local;
        }
        synchronized (DrillVehicleRenderer.class) {
            local = cachedMeshes;
            if (local == null) {
                local = buildMeshes();
                cachedMeshes = local;
            }
        }
        return local;
    }

    /**
     * MID counterpart of getOrBuildMeshes; a budget failure in buildMidMeshes leaves
     * cachedMidMeshes null.
     */
    private static MidMeshSet getOrBuildMidMeshes() {
        MidMeshSet local = cachedMidMeshes;
        if (local != null) {
            return local;
        }
        synchronized (DrillVehicleRenderer.class) {
            local = cachedMidMeshes;
            if (local == null) {
                local = buildMidMeshes();
                cachedMidMeshes = local;
            }
        }
        return local;
    }

    /**
     * One MidSprites instance is created and captured by all four lambdas, so sprites resolve once
     * per build. The budget sums all four meshes because on a frame with a heap and a running
     * drill each is drawn once; the heap mesh is drawn at most once per entity whatever its fill.
     */
    private static MidMeshSet buildMidMeshes() {
        MidSprites sprites = new MidSprites();
        CachedMeshRenderer.PrecomputedMesh body = capture((poseStack, consumer) ->
                renderMidBodyMesh(poseStack, consumer, sprites, 0));
        CachedMeshRenderer.PrecomputedMesh cargoHeap = capture((poseStack, consumer) -> {
            // Rotating −90 degrees about Z stands the X-axis cone upright; it has base radius
            // 0.91, tip 0.09 and height 0.92, the unscaled size that renderMidWorld shrinks by the
            // fill scale.
            poseStack.mulPose(Axis.ZP.rotationDegrees(-90.0F));
            VehicleGeometryHelper.renderTaperedCylinderXCapped(
                    poseStack, consumer, 8, 0.91F, 0.09F, 0.92F, sprites.darkSteel, 0);
        });
        CachedMeshRenderer.PrecomputedMesh cutter = capture((poseStack, consumer) ->
                renderMidCutterMesh(poseStack, consumer, sprites, 0));
        // Amber box only, the same box as the FULL lamp without its dark base.
        CachedMeshRenderer.PrecomputedMesh activeLamp = capture((poseStack, consumer) ->
                VehicleGeometryHelper.renderBox(poseStack, consumer, 1.52F, 3.36F, -0.10F,
                        0.32F, 0.24F, 0.20F, sprites.amber, 0));
        int maxFrameVertices = body.getVertexCount()
                + cargoHeap.getVertexCount()
                + cutter.getVertexCount()
                + activeLamp.getVertexCount();
        enforceVertexBudget("MID", MID_WORLD_VERTEX_LIMIT, maxFrameVertices);
        return new MidMeshSet(body, cargoHeap, cutter, activeLamp);
    }

    /**
     * Coarser copy of the FULL hull: per side a track top and bottom, a dark core and four
     * eight-segment wheels 1.78 apart (x −2.48, −0.70, 1.08, 2.86), then single boxes for chassis,
     * bed, cab, tank, roof and arms. The track z values −1.72 and 1.14 with depth 0.58 give spans
     * −1.72 to −1.14 and 1.14 to 1.72, symmetric about the centreline.
     */
    private static void renderMidBodyMesh(PoseStack poseStack, VertexConsumer consumer, MidSprites s, int light) {
        for (int side = -1; side <= 1; side += 2) {
            float z = side < 0 ? -1.72F : 1.14F;
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.94F, 0.02F, z, 6.26F, 0.20F, 0.58F, s.black, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.94F, 0.88F, z, 6.26F, 0.20F, 0.58F, s.black, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.86F, 0.24F, z + 0.03F, 6.10F, 0.60F, 0.52F, s.darkSteel, light);
            for (int wheel = 0; wheel < 4; wheel++) {
                poseStack.pushPose();
                poseStack.translate(-2.48F + wheel * 1.78F, 0.55F, z + 0.04F);
                VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.39F, 0.50F, s.lightSteel, light);
                poseStack.popPose();
            }
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.80F, 0.61F, -1.23F, 6.35F, 0.40F, 2.46F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.62F, 0.94F, -1.34F, 6.05F, 0.42F, 2.68F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -1.98F, 1.39F, -1.04F, 2.22F, 0.11F, 2.08F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -1.98F, 1.49F, -1.08F, 2.22F, 0.30F, 0.10F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -1.98F, 1.49F, 0.98F, 2.22F, 0.30F, 0.10F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.02F, 1.49F, -0.98F, 0.10F, 0.30F, 1.96F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.18F, 1.49F, -0.98F, 0.10F, 0.30F, 1.96F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.26F, 1.37F, -1.18F, 2.08F, 1.31F, 2.36F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.02F, 1.39F, 1.35F, 1.30F, 1.08F, 0.66F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.55F, 1.42F, -1.19F, 2.31F, 0.55F, 2.38F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.64F, 1.97F, -1.10F, 2.13F, 1.18F, 2.20F, s.lightSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.49F, 3.15F, -1.27F, 2.50F, 0.20F, 2.54F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.73F, 1.34F, -1.10F, 0.62F, 0.74F, 2.20F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.82F, 1.55F, -0.92F, 2.56F, 0.25F, 0.30F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.82F, 1.55F, 0.62F, 2.56F, 0.25F, 0.30F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -3.02F, 1.35F, -1.02F, 0.44F, 1.22F, 2.04F, s.steel, light);
    }

    /**
     * A hub cylinder shifted 0.42 along +X from the pivot plus one cone narrowing from radius 1.45
     * to 0.03 over 1.70, in place of the FULL shell, rings, teeth and flights.
     */
    private static void renderMidCutterMesh(PoseStack poseStack, VertexConsumer consumer, MidSprites s, int light) {
        poseStack.pushPose();
        poseStack.translate(0.42F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.60F, 0.48F, s.darkSteel, light);
        poseStack.popPose();
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, 1.45F, 0.03F, 1.70F, s.steel, light);
    }

    /**
     * Captures the seven FULL meshes with one shared Sprites instance; the cutter uses 24 segments
     * with detailed set. The cargo heap is built per entity in buildCargoHeapCache and is not part
     * of this set.
     */
    private static MeshSet buildMeshes() {
        Sprites sprites = new Sprites();
        CachedMeshRenderer.PrecomputedMesh base = capture((poseStack, consumer) ->
                renderBase(poseStack, consumer, sprites, 0));
        CachedMeshRenderer.PrecomputedMesh details = capture((poseStack, consumer) ->
                renderDetails(poseStack, consumer, sprites, 0));
        CachedMeshRenderer.PrecomputedMesh cabGlass = capture((poseStack, consumer) ->
                renderCabGlass(poseStack, consumer, sprites, 0));
        CachedMeshRenderer.PrecomputedMesh cutterHigh = capture((poseStack, consumer) ->
                renderCutterMesh(poseStack, consumer, sprites, 0, 24, true));
        CachedMeshRenderer.PrecomputedMesh hydraulicRod = capture((poseStack, consumer) ->
                renderHydraulicRod(poseStack, consumer, sprites, 0));
        CachedMeshRenderer.PrecomputedMesh fuelLevel = capture((poseStack, consumer) ->
                renderFuelLevelMesh(poseStack, consumer, sprites, 0));
        CachedMeshRenderer.PrecomputedMesh activeLamp = capture((poseStack, consumer) ->
                renderActiveLamp(poseStack, consumer, sprites, 0));
        // The hydraulic rod mesh is drawn once per side.
        int maxFrameVertices = base.getVertexCount()
                + details.getVertexCount()
                + cabGlass.getVertexCount()
                + cutterHigh.getVertexCount()
                + 2 * hydraulicRod.getVertexCount()
                + fuelLevel.getVertexCount()
                + activeLamp.getVertexCount()
                // Fixed allowance for geometry not covered by the cached meshes.
                + 360;
        enforceVertexBudget("FULL", FULL_WORLD_VERTEX_LIMIT, maxFrameVertices);
        return new MeshSet(base, details, cabGlass, cutterHigh, hydraulicRod, fuelLevel, activeLamp);
    }

    /**
     * Throws with the tier name and both numbers when the count is above the limit; a count equal
     * to the limit passes.
     */
    private static void enforceVertexBudget(String tier, int limit, int vertices) {
        if (vertices > limit) {
            throw new IllegalStateException("Drill " + tier + " LOD exceeded " + limit
                    + " vertices: " + vertices);
        }
    }

    /**
     * Runs the writer against a fresh PoseStack and a recording VertexCapture, so baked vertices
     * are in model space whatever pose the caller holds, then freezes them into a PrecomputedMesh.
     * Writers may push, pop or translate freely, since the stack is discarded afterwards.
     */
    private static CachedMeshRenderer.PrecomputedMesh capture(MeshWriter writer) {
        PoseStack buildPose = new PoseStack();
        CachedMeshRenderer.VertexCapture capture = new CachedMeshRenderer.VertexCapture();
        writer.write(buildPose, capture);
        return capture.buildMesh();
    }

    /**
     * Static FULL hull in draw order: tracks, three stacked chassis slabs, the open cargo bed, cab
     * shell, fuel tank, roof, windshield frame, front arms, hydraulic cylinders and bumpers. The
     * bed floor runs x −1.98 to 0.24 with its top at y 1.39 + 0.11 = 1.50, where
     * buildCargoHeapCache places each mound, centred near the bed midpoint of −0.87.
     */
    private static void renderBase(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        renderTracks(poseStack, consumer, s, light);

        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.80F, 0.61F, -1.23F, 6.35F, 0.40F, 2.46F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.62F, 0.94F, -1.34F, 6.05F, 0.34F, 2.68F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.48F, 1.27F, -1.22F, 5.70F, 0.12F, 2.44F, s.steel, light);

        VehicleGeometryHelper.renderBox(poseStack, consumer, -1.98F, 1.39F, -1.04F, 2.22F, 0.11F, 2.08F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -1.98F, 1.49F, -1.08F, 2.22F, 0.30F, 0.10F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -1.98F, 1.49F, 0.98F, 2.22F, 0.30F, 0.10F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.02F, 1.49F, -0.98F, 0.10F, 0.30F, 1.96F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.18F, 1.49F, -0.98F, 0.10F, 0.30F, 1.96F, s.yellow, light);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 3, 1.26F, 1.37F, -1.18F, 2.08F, 1.31F, 2.36F, 0.12F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.30F, 1.55F, -1.05F, 0.10F, 0.82F, 2.10F, s.darkSteel, light);
        renderFuelTankBase(poseStack, consumer, s, light);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, 0.62F, 1.39F, -1.14F, 2.18F, 0.55F, 2.28F, 0.16F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.55F, 1.42F, -1.19F, 2.31F, 0.49F, 2.38F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.49F, 3.17F, -1.27F, 2.50F, 0.18F, 2.54F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.61F, 3.08F, -1.17F, 2.25F, 0.10F, 2.34F, s.lightSteel, light);

        // Per side, a slanted pillar from (0.61, 1.87) to (0.76, 3.12) at z ±1.10 and an upright
        // one at x 2.68.
        for (int side = -1; side <= 1; side += 2) {
            float z = side * 1.10F;
            renderBeamXZ(poseStack, consumer, 0.61F, 1.87F, 0.76F, 3.12F, z, 0.105F, 0.105F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.68F, 1.88F, z - 0.055F, 0.13F, 1.26F, 0.11F, s.darkSteel, light);
        }
        // Centre windshield post tilted −8 degrees about Z, the same tilt renderCabGlass gives the
        // two panes on either side of it.
        poseStack.pushPose();
        poseStack.translate(0.61F, 1.91F, -0.055F);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-8.0F));
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.012F, 0.0F, 0.0F, 0.07F, 1.08F, 0.11F, s.darkSteel, light);
        poseStack.popPose();
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.58F, 1.86F, -1.08F, 0.17F, 0.13F, 2.16F, s.darkSteel, light);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 3, 1.67F, 1.40F, -0.78F, 0.62F, 0.15F, 0.88F, 0.06F, s.black, light);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 3, 2.18F, 1.54F, -0.78F, 0.17F, 0.86F, 0.88F, 0.05F, s.black, light);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 3, 2.14F, 2.35F, -0.67F, 0.21F, 0.31F, 0.66F, 0.05F, s.black, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.37F, 1.52F, -1.02F, 0.74F, 0.42F, 0.26F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.37F, 1.52F, 0.76F, 0.74F, 0.42F, 0.26F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.48F, 1.91F, -0.96F, 0.10F, 0.35F, 0.10F, s.steel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.48F, 1.91F, 0.86F, 0.10F, 0.35F, 0.10F, s.steel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.76F, 1.88F, -0.92F, 0.30F, 0.12F, 1.84F, s.black, light);

        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.73F, 1.34F, -1.10F, 0.62F, 0.74F, 2.20F, s.yellow, light);
        renderBeamXZ(poseStack, consumer, -2.31F, 1.78F, -2.75F, 1.96F, -0.91F, 0.25F, 0.28F, s.yellow, light);
        renderBeamXZ(poseStack, consumer, -2.31F, 1.78F, -2.75F, 1.96F, 0.91F, 0.25F, 0.28F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.99F, 1.65F, -1.18F, 0.42F, 0.62F, 0.34F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.99F, 1.65F, 0.84F, 0.42F, 0.62F, 0.34F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.87F, 1.82F, -0.92F, 0.25F, 0.28F, 1.84F, s.steel, light);

        // Cylinder barrels at x −1.68 tilted −12 degrees, the pose renderHydraulicRods reuses for
        // the moving rods, each with a mounting block beneath.
        for (int side = -1; side <= 1; side += 2) {
            poseStack.pushPose();
            poseStack.translate(-1.68F, 1.12F, side * 1.04F);
            poseStack.mulPose(Axis.ZP.rotationDegrees(-12.0F));
            VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.16F, 1.08F, s.yellow, light);
            poseStack.popPose();
            VehicleGeometryHelper.renderBox(poseStack, consumer, -1.56F, 0.98F, side * 1.04F - 0.22F,
                    0.31F, 0.38F, 0.44F, s.darkSteel, light);
        }

        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.90F, 0.30F, -1.28F, 0.22F, 0.72F, 2.56F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -3.09F, 0.24F, -1.36F, 0.22F, 0.19F, 2.72F, s.steel, light);
    }

    /**
     * Kept as its own mesh because it is drawn through the translucent render type. The windshield
     * is two 0.92-wide panes at z −0.99 to −0.07 and 0.07 to 0.99, leaving room for the centre
     * post; the side panes at −1.158 and 1.123 with depth 0.035 mirror each other at ±1.123 to
     * ±1.158.
     */
    private static void renderCabGlass(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        for (int side = -1; side <= 1; side += 2) {
            float paneZ = side < 0 ? -0.99F : 0.07F;
            poseStack.pushPose();
            poseStack.translate(0.585F, 1.91F, paneZ);
            poseStack.mulPose(Axis.ZP.rotationDegrees(-8.0F));
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0.0F, 0.0F, 0.0F,
                    0.045F, 1.08F, 0.92F, s.cabGlass, light);
            poseStack.popPose();
        }
        for (int side = -1; side <= 1; side += 2) {
            float paneZ = side < 0 ? -1.158F : 1.123F;
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0.92F, 1.98F, paneZ, 0.67F, 0.91F, 0.035F, s.cabGlass, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.69F, 1.98F, paneZ, 0.70F, 0.91F, 0.035F, s.cabGlass, light);
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.785F, 2.05F, -0.83F, 0.035F, 0.72F, 1.66F, s.cabGlass, light);
    }

    /**
     * Tank on the +Z side at z 1.35 to 2.01 on a cradle, with a red band and a stacked filler cap.
     * The cap translations add up within one push: the 0.24-tall neck starts at y 2.44, the cap
     * ring 0.21 higher, and the red top another 0.085 up, so each piece overlaps the one below.
     */
    private static void renderFuelTankBase(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.94F, 1.22F, 1.23F, 1.48F, 0.22F, 0.86F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.03F, 1.12F, 1.31F, 0.18F, 0.43F, 0.70F, s.steel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.12F, 1.12F, 1.31F, 0.18F, 0.43F, 0.70F, s.steel, light);
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 4, 2.02F, 1.39F, 1.35F, 1.30F, 1.08F, 0.66F, 0.11F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.10F, 1.49F, 1.99F, 1.14F, 0.86F, 0.10F, s.yellow, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.11F, 1.83F, 2.092F, 1.12F, 0.16F, 0.03F, s.red, light);
        poseStack.pushPose();
        poseStack.translate(3.01F, 2.44F, 1.67F);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 12, 0.13F, 0.24F, s.copper, light);
        poseStack.translate(0.0F, 0.21F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 12, 0.22F, 0.10F, s.darkSteel, light);
        poseStack.translate(0.0F, 0.085F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 12, 0.16F, 0.035F, s.red, light);
        poseStack.popPose();
    }

    /**
     * Per track: top and bottom runs, end plates, a dark core, six road wheels 1.04 apart from x
     * −2.47 to 2.73, and larger end wheels of radius 0.46 at −2.78 and 3.10. The wheel start z is
     * inset 0.04 from the track's inner edge.
     */
    private static void renderTracks(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        float[] trackZ = {-1.72F, 1.14F};
        for (float z : trackZ) {
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.94F, 0.02F, z, 6.26F, 0.18F, 0.58F, s.black, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.94F, 0.90F, z, 6.26F, 0.18F, 0.58F, s.black, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, -3.10F, 0.17F, z, 0.22F, 0.78F, 0.58F, s.black, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 3.26F, 0.17F, z, 0.22F, 0.78F, 0.58F, s.black, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.83F, 0.28F, z + 0.03F, 6.04F, 0.53F, 0.52F, s.darkSteel, light);
            float wheelStartZ = z + 0.04F;
            for (int i = 0; i < 6; i++) {
                poseStack.pushPose();
                poseStack.translate(-2.47F + i * 1.04F, 0.55F, wheelStartZ);
                VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 12, 0.39F, 0.50F, s.lightSteel, light);
                poseStack.popPose();
            }
            poseStack.pushPose();
            poseStack.translate(-2.78F, 0.55F, wheelStartZ);
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 12, 0.46F, 0.50F, s.darkSteel, light);
            poseStack.popPose();
            poseStack.pushPose();
            poseStack.translate(3.10F, 0.55F, wheelStartZ);
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 12, 0.46F, 0.50F, s.darkSteel, light);
            poseStack.popPose();
        }
    }

    /**
     * Static FULL detail drawn over renderBase. Eight ribs 0.72 apart, from x −2.44 to 2.60, cross
     * the deck first; each side then carries a steel rail at z ±1.30 with ten rivets 0.58 apart.
     */
    private static void renderDetails(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        renderTrackDetails(poseStack, consumer, s, light);
        renderFuelTankDetails(poseStack, consumer, s, light);
        // Chassis ribs and side rails.
        for (int i = 0; i < 8; i++) {
            float x = -2.44F + i * 0.72F;
            VehicleGeometryHelper.renderBox(poseStack, consumer, x, 1.385F, -1.19F, 0.08F, 0.055F, 2.38F, s.darkSteel, light);
        }
        for (int side = -1; side <= 1; side += 2) {
            float z = side * 1.30F;
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.48F, 1.05F, z - 0.035F, 5.78F, 0.10F, 0.07F, s.steel, light);
            for (int i = 0; i < 10; i++) {
                poseStack.pushPose();
                poseStack.translate(-2.22F + i * 0.58F, 1.105F, z + side * 0.006F);
                // The rivet length is negated on the −Z side, so the rivets on the two sides
                // mirror each other about the centreline.
                VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.045F, side < 0 ? -0.025F : 0.025F, s.copper, light);
                poseStack.popPose();
            }
        }

        // Nine slats 0.082 apart, from y 1.61 to 2.266, on the face at x 3.405.
        for (int i = 0; i < 9; i++) {
            VehicleGeometryHelper.renderBox(poseStack, consumer, 3.405F, 1.61F + i * 0.082F, -0.91F, 0.035F, 0.035F, 1.82F, s.black, light);
        }
        for (int side = -1; side <= 1; side += 2) {
            float panelZ = side < 0 ? -1.215F : 1.180F;
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.91F, 1.57F, panelZ, 0.34F, 0.86F, 0.035F, s.darkSteel, light);
            for (int i = 0; i < 7; i++) {
                VehicleGeometryHelper.renderBox(poseStack, consumer, 2.96F, 1.63F + i * 0.105F, panelZ + side * 0.006F, 0.24F, 0.04F, 0.025F, s.black, light);
            }
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.48F, 1.63F, panelZ, 1.38F, 0.05F, 0.035F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.48F, 2.39F, panelZ, 1.38F, 0.05F, 0.035F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.48F, 1.68F, panelZ, 0.045F, 0.71F, 0.035F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.81F, 1.68F, panelZ, 0.045F, 0.71F, 0.035F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.18F, 2.0F, panelZ + side * 0.010F, 0.30F, 0.055F, 0.045F, s.steel, light);
            for (int i = 0; i < 3; i++) {
                VehicleGeometryHelper.renderBox(poseStack, consumer, 1.67F + i * 0.47F, 1.73F, panelZ + side * 0.008F, 0.035F, 0.51F, 0.035F, s.darkSteel, light);
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            float skinZ = side < 0 ? -1.205F : 1.170F;
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.62F, 1.50F, skinZ, 0.035F, 1.48F, 0.040F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.48F, 1.50F, skinZ, 0.035F, 1.48F, 0.040F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.62F, 1.50F, skinZ, 0.90F, 0.045F, 0.040F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.62F, 2.94F, skinZ, 0.90F, 0.045F, 0.040F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.72F, 1.61F, skinZ + side * 0.010F, 0.68F, 0.25F, 0.045F, s.lightSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.07F, 2.03F, skinZ + side * 0.018F, 0.30F, 0.060F, 0.055F, s.steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.46F, 1.77F, skinZ + side * 0.015F, 0.075F, 0.16F, 0.055F, s.copper, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.46F, 2.58F, skinZ + side * 0.015F, 0.075F, 0.16F, 0.055F, s.copper, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.47F, 1.29F, skinZ - (side < 0 ? 0.18F : 0.02F), 1.12F, 0.10F, 0.20F, s.darkSteel, light);
            for (int rib = 0; rib < 6; rib++) {
                VehicleGeometryHelper.renderBox(poseStack, consumer, 1.53F + rib * 0.18F, 1.392F,
                        skinZ - (side < 0 ? 0.17F : 0.01F), 0.055F, 0.025F, 0.18F, s.steel, light);
            }
            float outwardZ = side < 0 ? -1.570F : 1.570F;
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0.82F, 2.66F, side < 0 ? -1.53F : 1.17F,
                    0.10F, 0.075F, 0.36F, s.steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0.73F, 2.48F, outwardZ, 0.28F, 0.40F, 0.12F, s.black, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0.765F, 2.515F,
                    side < 0 ? outwardZ - 0.012F : outwardZ + 0.087F, 0.21F, 0.31F, 0.045F, s.glass, light);
        }

        for (int side = -1; side <= 1; side += 2) {
            float z = side < 0 ? -0.72F : 0.20F;
            renderBeamXZ(poseStack, consumer, 0.548F, 1.98F, 0.675F, 2.63F, z, 0.038F, 0.050F, s.black, light);
            poseStack.pushPose();
            poseStack.translate(0.570F, 1.96F, z);
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.065F, 0.055F, s.copper, light);
            poseStack.popPose();
        }

        poseStack.pushPose();
        poseStack.translate(2.95F, 2.46F, 0.83F);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 10, 0.115F, 1.15F, s.darkSteel, light);
        for (int band = 0; band < 4; band++) {
            poseStack.pushPose();
            poseStack.translate(0.0F, 0.16F + band * 0.22F, 0.0F);
            VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 10, 0.145F, 0.055F, s.lightSteel, light);
            poseStack.popPose();
        }
        poseStack.translate(0.0F, 1.13F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 10, 0.19F, 0.070F, s.black, light);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(3.02F, 2.49F, -0.72F);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 10, 0.17F, 0.58F, s.lightSteel, light);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8, 0.21F, 0.10F, 0.24F, s.lightSteel, light);
        poseStack.popPose();

        for (int side = -1; side <= 1; side += 2) {
            renderBeamXZ(poseStack, consumer, -2.15F, 1.98F, -2.78F, 1.90F, side * 1.04F, 0.055F, 0.055F, s.black, light);
            renderBeamXZ(poseStack, consumer, -2.10F, 2.06F, -2.73F, 1.98F, side * 0.98F, 0.045F, 0.045F, s.copper, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.70F, 1.82F, side * 0.99F - 0.10F, 0.19F, 0.32F, 0.20F, s.lightSteel, light);
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.66F, 2.10F, -0.52F, 0.22F, 0.20F, 1.04F, s.copper, light);

        // Hazard stripes, then the rear bumper with red reflectors.
        for (int i = 0; i < 8; i++) {
            // Even indices are yellow and odd ones black: eight stripes 0.31 apart cover z −1.24
            // to 1.21 on the face at x −3.105.
            TextureAtlasSprite stripe = ((i & 1) == 0) ? s.yellow : s.black;
            VehicleGeometryHelper.renderBox(poseStack, consumer, -3.105F, 0.30F, -1.24F + i * 0.31F, 0.025F, 0.12F, 0.28F, stripe, light);
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.43F, 0.67F, -1.42F, 0.20F, 0.24F, 2.84F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.64F, 0.70F, -1.17F, 0.035F, 0.15F, 0.46F, s.red, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.64F, 0.70F, 0.71F, 0.035F, 0.15F, 0.46F, s.red, light);

        // Roof rails.
        for (int side = -1; side <= 1; side += 2) {
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0.76F, 3.36F, side * 1.05F - 0.025F,
                    1.62F, 0.055F, 0.055F, s.steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 0.79F, 3.21F, side * 1.05F - 0.025F,
                    0.055F, 0.18F, 0.055F, s.steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.28F, 3.21F, side * 1.05F - 0.025F,
                    0.055F, 0.18F, 0.055F, s.steel, light);
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.43F, 3.01F, -0.86F, 0.14F, 0.20F, 0.34F, s.white, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.43F, 3.01F, 0.52F, 0.14F, 0.20F, 0.34F, s.white, light);
        // Roof unit and beacon lamps.
        VehicleGeometryHelper.renderRoundedBox(poseStack, consumer, 3, 1.12F, 3.36F, -0.54F, 0.88F, 0.16F, 1.08F, 0.09F, s.lightSteel, light);
        for (int side = -1; side <= 1; side += 2) {
            poseStack.pushPose();
            poseStack.translate(2.36F, 3.35F, side * 0.72F);
            VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 10, 0.18F, 0.07F, s.darkSteel, light);
            poseStack.translate(0.0F, 0.07F, 0.0F);
            VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 10, 0.13F, 0.24F, s.amber, light);
            poseStack.popPose();
        }
        poseStack.pushPose();
        poseStack.translate(2.70F, 3.29F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 8, 0.045F, 0.53F, s.darkSteel, light);
        poseStack.translate(0.0F, 0.53F, 0.0F);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 8, 0.085F, 0.11F, s.steel, light);
        poseStack.popPose();

        // Rear handrails and ladder.
        for (int side = -1; side <= 1; side += 2) {
            float z = side * 1.08F;
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.89F, 2.70F, z - 0.035F, 0.56F, 0.055F, 0.070F, s.steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 2.92F, 2.48F, z - 0.035F, 0.055F, 0.27F, 0.070F, s.steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, 3.38F, 2.48F, z - 0.035F, 0.055F, 0.27F, 0.070F, s.steel, light);
        }
        // Four rungs 0.30 apart, from y 1.03 up to 1.93, spanning between the two uprights at z
        // −0.43 and 0.36.
        for (int rung = 0; rung < 4; rung++) {
            VehicleGeometryHelper.renderBox(poseStack, consumer, 3.50F, 1.03F + rung * 0.30F, -0.39F, 0.08F, 0.055F, 0.78F, s.steel, light);
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.49F, 0.99F, -0.43F, 0.08F, 1.02F, 0.07F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.49F, 0.99F, 0.36F, 0.08F, 1.02F, 0.07F, s.darkSteel, light);

        // Round plates at x −2.27 on both sides of the arm; as with the rivets, the cylinder
        // length flips sign with the side.
        for (int side = -1; side <= 1; side += 2) {
            poseStack.pushPose();
            poseStack.translate(-2.27F, 1.79F, side < 0 ? -1.075F : 1.075F);
            VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 12, 0.25F, side < 0 ? -0.10F : 0.10F, s.steel, light);
            poseStack.popPose();
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.55F, 1.42F, side * 0.91F - 0.10F, 0.38F, 0.10F, 0.20F, s.darkSteel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, -2.67F, 1.52F, side * 0.91F - 0.080F, 0.48F, 0.090F, 0.16F, s.yellow, light);
        }
    }

    /**
     * Three steel bands at x 2.13, 2.62 and 3.11 wrap the tank's outer face, top and bottom, each
     * with two bolts at y 1.49 and 2.29. The gauge frame and glass here are static;
     * renderFuelGaugeLevel draws the moving green bar beside them at x 3.075.
     */
    private static void renderFuelTankDetails(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        float[] bandX = {2.13F, 2.62F, 3.11F};
        for (float x : bandX) {
            VehicleGeometryHelper.renderBox(poseStack, consumer, x, 1.35F, 2.086F, 0.105F, 1.13F, 0.065F, s.steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, x, 2.43F, 1.31F, 0.105F, 0.095F, 0.82F, s.steel, light);
            VehicleGeometryHelper.renderBox(poseStack, consumer, x, 1.34F, 1.31F, 0.105F, 0.095F, 0.82F, s.steel, light);
            for (float y : new float[]{1.49F, 2.29F}) {
                poseStack.pushPose();
                poseStack.translate(x + 0.052F, y, 2.153F);
                VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.045F, 0.035F, s.copper, light);
                poseStack.popPose();
            }
        }
        // Bolted service panel.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.29F, 1.57F, 2.145F, 0.52F, 0.61F, 0.035F, s.lightSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.27F, 1.54F, 2.181F, 0.56F, 0.045F, 0.025F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.27F, 2.18F, 2.181F, 0.56F, 0.045F, 0.025F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.27F, 1.58F, 2.181F, 0.045F, 0.60F, 0.025F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.79F, 1.58F, 2.181F, 0.045F, 0.60F, 0.025F, s.darkSteel, light);
        for (float x : new float[]{2.36F, 2.72F}) {
            for (float y : new float[]{1.67F, 2.08F}) {
                poseStack.pushPose();
                poseStack.translate(x, y, 2.208F);
                VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.032F, 0.022F, s.copper, light);
                poseStack.popPose();
            }
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.47F, 1.83F, 2.211F, 0.18F, 0.055F, 0.045F, s.black, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.54F, 1.77F, 2.211F, 0.045F, 0.18F, 0.045F, s.copper, light);
        // Fuel sight gauge with tick marks; the level bar is drawn separately.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.98F, 1.53F, 2.145F, 0.19F, 0.75F, 0.04F, s.darkSteel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.035F, 1.575F, 2.186F, 0.085F, 0.66F, 0.022F, s.glass, light);
        // Five tick marks 0.145 apart, from y 1.60 to 2.18.
        for (int tick = 0; tick < 5; tick++) {
            VehicleGeometryHelper.renderBox(poseStack, consumer, 3.125F, 1.60F + tick * 0.145F, 2.202F, 0.065F, 0.018F, 0.024F, s.white, light);
        }
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.72F, 2.38F, 1.34F, 0.065F, 0.45F, 0.065F, s.steel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.29F, 2.38F, 1.34F, 0.065F, 0.45F, 0.065F, s.steel, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.72F, 2.78F, 1.34F, 0.635F, 0.065F, 0.065F, s.steel, light);
        renderBeamXZ(poseStack, consumer, 3.15F, 2.74F, 3.29F, 2.55F, 1.70F, 0.035F, 0.035F, s.copper, light);
        renderBeamXZ(poseStack, consumer, 2.04F, 1.62F, 1.42F, 1.82F, 1.43F, 0.070F, 0.070F, s.black, light);
        renderBeamXZ(poseStack, consumer, 2.07F, 1.72F, 1.46F, 1.91F, 1.53F, 0.045F, 0.045F, s.copper, light);
        // Three clamps stepping 0.25 along X and 0.075 down, following the slope of the black hose
        // beam above them.
        for (int clamp = 0; clamp < 3; clamp++) {
            VehicleGeometryHelper.renderBox(poseStack, consumer, 1.52F + clamp * 0.25F,
                    1.73F - clamp * 0.075F, 1.38F, 0.055F, 0.15F, 0.18F, s.lightSteel, light);
        }
        poseStack.pushPose();
        poseStack.translate(2.18F, 1.43F, 2.08F);
        VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 10, 0.095F, 0.23F, s.copper, light);
        poseStack.translate(0.0F, 0.0F, 0.20F);
        VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 10, 0.15F, 0.065F, s.red, light);
        poseStack.popPose();
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.02F, 1.34F, 2.22F, 0.34F, 0.055F, 0.055F, s.darkSteel, light);
        // Decal panel.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.34F, 2.25F, 2.205F, 0.40F, 0.16F, 0.026F, s.white, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.39F, 2.285F, 2.232F, 0.30F, 0.09F, 0.020F, s.red, light);
    }

    /**
     * Fifteen cleats 0.43 apart, from x −2.88 to 3.14, on the top and bottom runs, six stacked on
     * each end, copper hub disks at the same x as the road wheels in renderTracks, and four return
     * rollers 1.30 apart. The cleat z of −1.75 or 1.11 with depth 0.64 spans −1.75 to −1.11 and
     * 1.11 to 1.75; the disk's last argument flips with the side.
     */
    private static void renderTrackDetails(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        for (int side = -1; side <= 1; side += 2) {
            float z = side < 0 ? -1.75F : 1.11F;
            // Top and bottom track cleats.
            for (int i = 0; i < 15; i++) {
                float x = -2.88F + i * 0.43F;
                VehicleGeometryHelper.renderBox(poseStack, consumer, x, -0.005F, z, 0.34F, 0.085F, 0.64F, s.darkSteel, light);
                VehicleGeometryHelper.renderBox(poseStack, consumer, x, 1.015F, z, 0.34F, 0.085F, 0.64F, s.darkSteel, light);
            }
            for (int i = 0; i < 6; i++) {
                float y = 0.16F + i * 0.145F;
                VehicleGeometryHelper.renderBox(poseStack, consumer, -3.14F, y, z, 0.10F, 0.10F, 0.64F, s.darkSteel, light);
                VehicleGeometryHelper.renderBox(poseStack, consumer, 3.38F, y, z, 0.10F, 0.10F, 0.64F, s.darkSteel, light);
            }
            float outwardZ = side < 0 ? -1.79F : 1.77F;
            for (int i = 0; i < 6; i++) {
                poseStack.pushPose();
                poseStack.translate(-2.47F + i * 1.04F, 0.55F, outwardZ);
                VehicleGeometryHelper.renderDisk(poseStack, consumer, 8, 0.16F, 0.0F, s.copper, light, side < 0 ? -1.0F : 1.0F);
                poseStack.popPose();
            }
            for (int i = 0; i < 4; i++) {
                poseStack.pushPose();
                poseStack.translate(-1.92F + i * 1.30F, 0.92F, side < 0 ? -1.73F : 1.20F);
                VehicleGeometryHelper.renderCylinderZCapped(poseStack, consumer, 8, 0.13F, 0.50F, s.lightSteel, light);
                poseStack.popPose();
            }
        }
    }

    /**
     * Builds the drill head around its pivot: a hub cylinder and ring on +X, a face disc with
     * radial webs, six shell frustums running toward −X, five girdling rings, four tooth rings,
     * auger flights and, when detailed, bolt heads and yellow pads. One segments argument sets the
     * smoothness of every round part; the last ring uses half as many, but at least 8.
     */
    private static void renderCutterMesh(
            PoseStack poseStack,
            VertexConsumer consumer,
            Sprites s,
            int light,
            int segments,
            boolean detailed
    ) {
        poseStack.pushPose();
        poseStack.translate(0.48F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, segments, 0.62F, 0.58F, s.darkSteel, light);
        VehicleGeometryHelper.renderRing3DX(poseStack, consumer, segments, 0.58F, 0.76F, 0.15F, s.steel, light);
        poseStack.popPose();

        VehicleGeometryHelper.renderDiscX(poseStack, consumer, segments, 1.50F, 0.60F, s.lightSteel, light, true);
        // Webs are spaced evenly around X, so 12 webs fall every 30 degrees.
        int webs = detailed ? 12 : 6;
        for (int i = 0; i < webs; i++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.XP.rotationDegrees(360.0F * i / webs));
            VehicleGeometryHelper.renderBox(poseStack, consumer, -0.055F, 0.56F, -0.075F, 0.12F, 0.91F, 0.15F, s.steel, light);
            poseStack.popPose();
        }

        // Progressively tightening shell. Each frustum has matching taper at adjacent cap planes.
        poseStack.pushPose();
        // Each translate equals the previous frustum's length, so the six pieces chain end to end
        // from x −0.04 to −1.70 (0.34 + 0.38 + 0.33 + 0.29 + 0.20 + 0.12 = 1.66), with radii
        // stepping 1.48, 1.38, 1.12, 0.80, 0.44 and 0.17 down to a 0.015 tip.
        poseStack.translate(-0.04F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer, segments, 1.48F, 1.38F, 0.34F, s.darkSteel, light);
        poseStack.translate(-0.34F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer, segments, 1.38F, 1.12F, 0.38F, s.darkSteel, light);
        poseStack.translate(-0.38F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer, segments, 1.12F, 0.80F, 0.33F, s.darkSteel, light);
        poseStack.translate(-0.33F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer, segments, 0.80F, 0.44F, 0.29F, s.darkSteel, light);
        poseStack.translate(-0.29F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer, segments, 0.44F, 0.17F, 0.20F, s.steel, light);
        poseStack.translate(-0.20F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderTaperedCylinderX(poseStack, consumer, segments, 0.17F, 0.015F, 0.12F, s.copper, light);
        poseStack.popPose();

        // Each ring's inner radius lies below and its outer radius above the shell radius near its
        // x, so it girdles the shell; at x −0.70 the shell radius is about 1.16, between the
        // ring's 1.03 and 1.23.
        renderCutterRing(poseStack, consumer, s, light, segments, 0.055F, 1.45F, 1.64F, 0.14F);
        renderCutterRing(poseStack, consumer, s, light, segments, -0.34F, 1.27F, 1.48F, 0.12F);
        renderCutterRing(poseStack, consumer, s, light, segments, -0.70F, 1.03F, 1.23F, 0.11F);
        renderCutterRing(poseStack, consumer, s, light, segments, -1.03F, 0.70F, 0.90F, 0.10F);
        renderCutterRing(poseStack, consumer, s, light, Math.max(8, segments / 2), -1.31F, 0.36F, 0.54F, 0.09F);

        // Tooth rings step inward with the shell, and each ring's angular offset staggers its
        // teeth against the ring before it; the detailed counts are 12, 10, 8 and 6.
        renderCutterToothRing(poseStack, consumer, s, light, detailed ? 12 : 5, -0.02F, 1.59F, 0.29F, 0.0F, detailed);
        renderCutterToothRing(poseStack, consumer, s, light, detailed ? 10 : 4, -0.40F, 1.43F, 0.26F, 18.0F, detailed);
        renderCutterToothRing(poseStack, consumer, s, light, detailed ? 8 : 4, -0.77F, 1.19F, 0.23F, 39.0F, detailed);
        renderCutterToothRing(poseStack, consumer, s, light, detailed ? 6 : 3, -1.10F, 0.86F, 0.20F, 12.0F, detailed);

        renderAugerFlights(poseStack, consumer, s, light, detailed);
        // Detailed extras: twelve copper bolts every 30 degrees at radius 0.91, and eight yellow
        // pads every 45 degrees starting at 22.5.
        if (detailed) {
            for (int i = 0; i < 12; i++) {
                poseStack.pushPose();
                poseStack.mulPose(Axis.XP.rotationDegrees(30.0F * i));
                poseStack.translate(0.30F, 0.91F, 0.0F);
                VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.075F, 0.13F, s.copper, light);
                poseStack.popPose();
            }
            for (int i = 0; i < 8; i++) {
                poseStack.pushPose();
                poseStack.mulPose(Axis.XP.rotationDegrees(45.0F * i + 22.5F));
                VehicleGeometryHelper.renderBox(poseStack, consumer, -0.12F, 1.20F, -0.070F, 0.17F, 0.24F, 0.14F, s.yellow, light);
                poseStack.popPose();
            }
        }
    }

    private static void renderCutterRing(PoseStack poseStack, VertexConsumer consumer, Sprites s,
                                         int light, int segments, float x, float innerRadius,
                                         float outerRadius, float length) {
        poseStack.pushPose();
        poseStack.translate(x, 0.0F, 0.0F);
        VehicleGeometryHelper.renderRing3DX(poseStack, consumer, segments, innerRadius, outerRadius, length, s.steel, light);
        poseStack.popPose();
    }

    /**
     * Each tooth is a box centred on x with its inner face at the given radius, rotated about X to
     * angularOffset + 360 × i / teeth; ten teeth with offset 18 land at 18, 54, 90 degrees and so
     * on. Detailed teeth get a copper tip that starts 0.015 below the tooth's outer face, so the
     * two overlap.
     */
    private static void renderCutterToothRing(PoseStack poseStack, VertexConsumer consumer, Sprites s,
                                              int light, int teeth, float x, float radius,
                                              float height, float angularOffset, boolean detailed) {
        for (int i = 0; i < teeth; i++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.XP.rotationDegrees(angularOffset + 360.0F * i / teeth));
            VehicleGeometryHelper.renderBox(poseStack, consumer, x - 0.11F, radius, -0.105F,
                    0.22F, height, 0.21F, s.steel, light);
            if (detailed) {
                VehicleGeometryHelper.renderBox(poseStack, consumer, x - 0.075F, radius + height - 0.015F,
                        -0.072F, 0.15F, 0.115F, 0.144F, s.copper, light);
            }
            poseStack.popPose();
        }
    }

    /**
     * Approximates each helical flight with short boxes. Step t runs from 0.5/steps to 1 −
     * 0.5/steps, moving x back from −0.10 by t × 1.38, shrinking the radius from 1.46 toward 0.23
     * and turning 660 degrees over the length, with flights starting 360/flights apart. Detailed
     * gives 3 flights of 20 steps, each box 1.44 steps long so neighbours overlap; the first has t
     * 0.025, x −0.1345, radius about 1.429 and angle 16.5 degrees plus 120 per flight.
     */
    private static void renderAugerFlights(PoseStack poseStack, VertexConsumer consumer, Sprites s,
                                           int light, boolean detailed) {
        int flights = detailed ? 3 : 2;
        int steps = detailed ? 20 : 8;
        float stepLength = 1.38F / steps;
        for (int flight = 0; flight < flights; flight++) {
            for (int step = 0; step < steps; step++) {
                float t = (step + 0.5F) / steps;
                float x = -0.10F - t * 1.38F;
                float radius = Mth.lerp(t, 1.46F, 0.23F);
                float angle = flight * (360.0F / flights) + t * 660.0F;
                poseStack.pushPose();
                poseStack.mulPose(Axis.XP.rotationDegrees(angle));
                VehicleGeometryHelper.renderBox(poseStack, consumer,
                        x - stepLength * 0.72F, radius - 0.015F, -0.085F,
                        stepLength * 1.44F, detailed ? 0.18F : 0.14F, 0.17F,
                        (flight & 1) == 0 ? s.lightSteel : s.steel, light);
                poseStack.popPose();
            }
        }
    }

    /**
     * Shifts the rod 0.84 along −X before drawing, placing the 2.18-long cylinder and its wider
     * ring relative to the mount point renderHydraulicRods supplies. No push or pop is needed
     * because capture gives this writer its own stack.
     */
    private static void renderHydraulicRod(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        poseStack.translate(-0.84F, 0.0F, 0.0F);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.075F, 2.18F, s.steel, light);
        VehicleGeometryHelper.renderRing3DX(poseStack, consumer, 8, 0.076F, 0.125F, 0.11F, s.darkSteel, light);
    }

    /**
     * Amber box with a small dark base beneath it; renderFullWorld draws it full-bright and only
     * while the drill runs.
     */
    private static void renderActiveLamp(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.52F, 3.36F, -0.10F, 0.32F, 0.24F, 0.20F, s.amber, light);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.58F, 3.30F, -0.050F, 0.20F, 0.07F, 0.10F, s.darkSteel, light);
    }

    /**
     * Full-height 0.62 bar built from y 0 upward; renderFuelGaugeLevel places it on the gauge and
     * scales its height by the fuel fraction.
     */
    private static void renderFuelLevelMesh(PoseStack poseStack, VertexConsumer consumer, Sprites s, int light) {
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.0F, 0.0F, 0.0F, 0.08F, 0.62F, 0.026F, s.green, light);
    }

    /**
     * Draws a straight box between two points in the X–Y plane at a fixed z: it translates to the
     * first point, rotates about Z by atan2 of rise over run, and lays a box of the computed
     * length along the rotated X, centred on the line in thickness and depth. From (0.61, 1.87) to
     * (0.76, 3.12) the length is √(0.15² + 1.25²) ≈ 1.259 and the angle about 83.2 degrees.
     */
    private static void renderBeamXZ(PoseStack poseStack, VertexConsumer consumer, float x1, float y1, float x2, float y2,
                                     float z, float thickness, float depth, TextureAtlasSprite sprite, int light) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float length = Mth.sqrt(dx * dx + dy * dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        poseStack.pushPose();
        poseStack.translate(x1, y1, z);
        poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.0F, -thickness * 0.5F, -depth * 0.5F,
                length, thickness, depth, sprite, light);
        poseStack.popPose();
    }

    /**
     * Block atlas, the same texture every draw path binds through its RenderType.
     */
    @Override
    public ResourceLocation getTextureLocation(DrillVehicleEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }

    /**
     * Builds a location in the default namespace, so these paths name vanilla block textures.
     */
    private static ResourceLocation vanilla(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    /**
     * Immutable bundle of the seven FULL meshes, published through one volatile write so a reader
     * sees either a complete set or none.
     */
    private static final class MeshSet {
        private final CachedMeshRenderer.PrecomputedMesh base;
        private final CachedMeshRenderer.PrecomputedMesh details;
        private final CachedMeshRenderer.PrecomputedMesh cabGlass;
        private final CachedMeshRenderer.PrecomputedMesh cutterHigh;
        private final CachedMeshRenderer.PrecomputedMesh hydraulicRod;
        private final CachedMeshRenderer.PrecomputedMesh fuelLevel;
        private final CachedMeshRenderer.PrecomputedMesh activeLamp;

        private MeshSet(
                CachedMeshRenderer.PrecomputedMesh base,
                CachedMeshRenderer.PrecomputedMesh details,
                CachedMeshRenderer.PrecomputedMesh cabGlass,
                CachedMeshRenderer.PrecomputedMesh cutterHigh,
                CachedMeshRenderer.PrecomputedMesh hydraulicRod,
                CachedMeshRenderer.PrecomputedMesh fuelLevel,
                CachedMeshRenderer.PrecomputedMesh activeLamp
        ) {
            this.base = base;
            this.details = details;
            this.cabGlass = cabGlass;
            this.cutterHigh = cutterHigh;
            this.hydraulicRod = hydraulicRod;
            this.fuelLevel = fuelLevel;
            this.activeLamp = activeLamp;
        }
    }

    /**
     * Immutable bundle of the four MID meshes, published the same way as MeshSet.
     */
    private static final class MidMeshSet {
        private final CachedMeshRenderer.PrecomputedMesh body;
        private final CachedMeshRenderer.PrecomputedMesh cargoHeap;
        private final CachedMeshRenderer.PrecomputedMesh cutter;
        private final CachedMeshRenderer.PrecomputedMesh activeLamp;

        private MidMeshSet(
                CachedMeshRenderer.PrecomputedMesh body,
                CachedMeshRenderer.PrecomputedMesh cargoHeap,
                CachedMeshRenderer.PrecomputedMesh cutter,
                CachedMeshRenderer.PrecomputedMesh activeLamp
        ) {
            this.body = body;
            this.cargoHeap = cargoHeap;
            this.cutter = cutter;
            this.activeLamp = activeLamp;
        }
    }

    /**
     * Only the six sprites the MID meshes use, resolved when the instance is created during
     * buildMidMeshes.
     */
    private static final class MidSprites {
        private final TextureAtlasSprite yellow = SpriteCache.get(YELLOW);
        private final TextureAtlasSprite black = SpriteCache.get(BLACK);
        private final TextureAtlasSprite darkSteel = SpriteCache.get(DARK_STEEL);
        private final TextureAtlasSprite steel = SpriteCache.get(STEEL);
        private final TextureAtlasSprite lightSteel = SpriteCache.get(LIGHT_STEEL);
        private final TextureAtlasSprite amber = SpriteCache.get(AMBER);
    }

    /**
     * Full palette for the FULL tier, resolved once per buildMeshes call; after clearCache a new
     * instance looks every sprite up again.
     */
    private static final class Sprites {
        private final TextureAtlasSprite yellow = SpriteCache.get(YELLOW);
        private final TextureAtlasSprite black = SpriteCache.get(BLACK);
        private final TextureAtlasSprite darkSteel = SpriteCache.get(DARK_STEEL);
        private final TextureAtlasSprite steel = SpriteCache.get(STEEL);
        private final TextureAtlasSprite lightSteel = SpriteCache.get(LIGHT_STEEL);
        private final TextureAtlasSprite glass = SpriteCache.get(GLASS);
        private final TextureAtlasSprite cabGlass = SpriteCache.get(CAB_GLASS);
        private final TextureAtlasSprite copper = SpriteCache.get(COPPER);
        private final TextureAtlasSprite red = SpriteCache.get(RED);
        private final TextureAtlasSprite white = SpriteCache.get(WHITE);
        private final TextureAtlasSprite green = SpriteCache.get(GREEN);
        private final TextureAtlasSprite amber = SpriteCache.get(AMBER);
    }
}

/*
 * Renders block-built vehicles on the client by baking each 16-block section of a vehicle's chunk
 * manager into per-layer GPU vertex buffers and drawing them under the vehicle's interpolated
 * position and rotation. Both public render entry points first refill the per-tick budgets through
 * refreshBudget, claim a cache slot through admitVehicle, map the camera into the vehicle's block
 * coordinates, and pass that to prepareSections, which compiles a limited number of stale sections
 * per tick from a shared queue. A section is drawn only while its stored revision matches the
 * manager's current one, so stale meshes stay hidden until rebuilt. Cache state is static and is
 * dropped on level change, logout, client level unload, resource reload or an explicit forget
 * call, with off-thread callers deferred to the render thread.
 */
package com.fenravan.iv.world.vehicle.render;

import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class VehicleChunkRenderer {
    /**
     * Upper bound on vehicles holding GPU meshes at once; once reached, admitVehicle adds a
     * vehicle only by evicting a farther one.
     */
    private static final int MAX_CACHED_VEHICLES = 128;
    /**
     * Stale sections compiled per game tick across all vehicles; prepareSections spends one unit
     * per compiled section.
     */
    private static final int SECTION_BUILDS_PER_TICK = 2;
    /**
     * Translucent index re-sorts allowed per game tick, shared by every LayerMesh through resort.
     */
    private static final int TRANSPARENCY_SORTS_PER_TICK = 8;
    /**
     * Block entities drawn per frame; only beginBlockEntityFrame refills this count, so it has to
     * run each frame before renderVehicleBlockEntities.
     */
    private static final int BLOCK_ENTITIES_PER_FRAME = 256;
    /**
     * A cached vehicle not admitted for more than this many game ticks is closed by refreshBudget.
     */
    private static final long UNUSED_TICKS = 200L;
    /**
     * Access-ordered map keyed by chunk manager; eviction in admitVehicle picks the largest stored
     * distance, so the access order only affects iteration.
     */
    private static final Map<VehicleChunkManager, CachedVehicle> CACHE =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * FIFO of vehicles with stale sections; the queued flag on CachedVehicle keeps each vehicle in
     * it at most once.
     */
    private static final ArrayDeque<CachedVehicle> PENDING_BUILDS = new ArrayDeque<>();
    /**
     * Level the cache was built for; a different level object seen by refreshBudget wipes
     * everything first.
     */
    private static net.minecraft.client.multiplayer.ClientLevel cachedLevel;
    /**
     * Game tick whose budgets are current; Long.MIN_VALUE makes the next refreshBudget refill
     * them.
     */
    private static long budgetTick = Long.MIN_VALUE;
    private static int buildsRemaining;
    private static int sortsRemaining;
    private static int blockEntitiesRemaining;

    private VehicleChunkRenderer() {}

    /**
     * Refills only the per-frame block entity allowance; section builds and sorts use the separate
     * per-tick budgets.
     */
    public static void beginBlockEntityFrame() {
        blockEntitiesRemaining = BLOCK_ENTITIES_PER_FRAME;
    }

    /**
     * Draws the renderable block entities of one vehicle, sharing cache admission and section
     * building with renderVehicleChunks. Block entities come from each section's last compile, and
     * any farther than 128 blocks from the camera in vehicle space (squared 16384) are skipped.
     */
    public static void renderVehicleBlockEntities(
            final VehicleObjectClient vehicle,
            final com.mojang.blaze3d.vertex.PoseStack poseStack,
            final double camX,
            final double camY,
            final double camZ,
            final Minecraft minecraft,
            final float partialTick) {
        // Returning at zero avoids admission and section work once earlier vehicles have spent
        // this frame's allowance.
        if (minecraft.level == null || blockEntitiesRemaining == 0) return;
        final VehicleData data = vehicle.getData();
        if (data == null || data.getTransform() == null || data.getChunkManager() == null) return;
        refreshBudget(minecraft.level);
        final CachedVehicle cached = admitVehicle(data, minecraft, camX, camY, camZ);
        if (cached == null) return;

        final Vector3d position = vehicle.getInterpolatedPosition(partialTick);
        final Quaterniond rotation = vehicle.getInterpolatedRotation(partialTick);
        final Vector3d centerCoord = new Vector3d(data.getTransform().getCenterCoord());
        // Inverse rotation maps the camera into the vehicle's block grid: camera at (10,0,0),
        // vehicle at the origin turned 90 degrees about Y and centre (5,0,5) gives (0,0,10) plus
        // (5,0,5), which is (5,0,15).
        final Vector3d cameraInModel = new Quaterniond(rotation).conjugate()
                .transform(new Vector3d(camX, camY, camZ).sub(position))
                .add(centerCoord);
        prepareSections(cached, data, minecraft, cameraInModel);

        poseStack.pushPose();
        try {
            // The pose origin becomes the vehicle's centre relative to the camera; each block
            // entity is then offset from centerCoord below.
            poseStack.translate(position.x - camX, position.y - camY, position.z - camZ);
            poseStack.mulPose(new Quaternionf(
                    (float) rotation.x, (float) rotation.y, (float) rotation.z, (float) rotation.w));
            final MultiBufferSource.BufferSource bufferSource =
                    minecraft.renderBuffers().bufferSource();
            final VehicleChunkManager manager = data.getChunkManager();
            for (final CachedSection section : cached.sections.values()) {
                // Skips sections whose block entity list belongs to an older revision.
                if (section.revision != manager.getSectionRevision(section.key)) continue;
                for (final var blockEntity : section.blockEntities) {
                    final BlockPos blockPos = blockEntity.getBlockPos();
                    if (cameraInModel.distanceSquared(
                            blockPos.getX() + .5, blockPos.getY() + .5, blockPos.getZ() + .5)
                            > 16384D) continue;
                    // Post-decrement: the entity is drawn while the count was positive; once it
                    // runs out the method stops and the count is pinned at zero, so the check at
                    // the top rejects later vehicles this frame.
                    if (blockEntitiesRemaining-- <= 0) {
                        blockEntitiesRemaining = 0;
                        // Returning here still runs the outer finally, so the outer pushPose is
                        // balanced.
                        return;
                    }
                    poseStack.pushPose();
                    try {
                        poseStack.translate(
                                blockPos.getX() - centerCoord.x,
                                blockPos.getY() - centerCoord.y,
                                blockPos.getZ() - centerCoord.z);
                        renderBlockEntity(blockEntity, partialTick, poseStack, bufferSource, minecraft);
                    } finally {
                        poseStack.popPose();
                    }
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Draws one block entity with the dispatcher's renderer at full-bright light and no overlay;
     * entity types with no renderer are ignored.
     */
    private static <T extends net.minecraft.world.level.block.entity.BlockEntity>
            void renderBlockEntity(
            final T blockEntity,
            final float partialTick,
            final com.mojang.blaze3d.vertex.PoseStack poseStack,
            final MultiBufferSource bufferSource,
            final Minecraft minecraft) {
        final var renderer = minecraft.getBlockEntityRenderDispatcher().getRenderer(blockEntity);
        if (renderer == null) return;
        final int light = LightTexture.FULL_BRIGHT;
        renderer.render(
                blockEntity,
                partialTick,
                poseStack,
                bufferSource,
                light,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
    }

    /**
     * Draws one terrain layer of a vehicle; only chunk buffer layers are accepted and empty
     * managers are skipped. Translucent and tripwire sections are drawn far to near by distance
     * from the camera to each section centre, and each may re-sort its indices first within the
     * per-tick budget.
     */
    public static void renderVehicleChunks(
            final VehicleObjectClient vehicle,
            final RenderType renderType,
            final com.mojang.blaze3d.vertex.PoseStack poseStack,
            final double camX,
            final double camY,
            final double camZ,
            final Matrix4f projectionMatrix,
            final Minecraft minecraft,
            final float partialTick) {
        if (!RenderType.chunkBufferLayers().contains(renderType)
                || minecraft.level == null) return;
        final VehicleData data = vehicle.getData();
        if (data == null || data.getTransform() == null) return;
        final VehicleChunkManager manager = data.getChunkManager();
        if (manager == null || manager.getTotalBlocks() == 0) return;
        refreshBudget(minecraft.level);

        final CachedVehicle cached = admitVehicle(data, minecraft, camX, camY, camZ);
        if (cached == null) return;

        final Vector3d position = vehicle.getInterpolatedPosition(partialTick);
        final Quaterniond rotation = vehicle.getInterpolatedRotation(partialTick);
        final Vector3d centerCoord = new Vector3d(data.getTransform().getCenterCoord());
        // Same camera-into-vehicle transform as in renderVehicleBlockEntities, done in place on
        // one vector.
        final Vector3d cameraInModel = new Vector3d(camX, camY, camZ).sub(position);
        new org.joml.Quaterniond(rotation).conjugate().transform(cameraInModel);
        cameraInModel.add(centerCoord);
        prepareSections(cached, data, minecraft, cameraInModel);

        final List<CachedSection> sectionsToRender =
                new ArrayList<>(cached.sections.values());
        if (renderType == RenderType.translucent() || renderType == RenderType.tripwire()) {
            sectionsToRender.sort(
                    Comparator.comparingDouble(
                            (CachedSection section) -> section.distanceSquared(cameraInModel)).reversed());
        }
        // RenderSystem.getShader reads the shader this layer's state installs; the outer finally
        // clears the state even on the early return when no shader is set.
        renderType.setupRenderState();
        try {
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) return;
            poseStack.pushPose();
            try {
                if (shader.CHUNK_OFFSET == null) {
                    // Without a chunk offset uniform the vehicle translation has to
                    // stay in the pose stack.
                    poseStack.translate(position.x - camX, position.y - camY, position.z - camZ);
                }
                // Rotation about the vehicle centre is pushed in both shader paths; the
                // per-section offset is added inside the loop.
                poseStack.mulPose(new Quaternionf(
                        (float) rotation.x, (float) rotation.y, (float) rotation.z, (float) rotation.w));
            for (final CachedSection section : sectionsToRender) {
                if (section.revision != manager.getSectionRevision(section.key)) continue;
                final LayerMesh layer = section.layers.get(renderType);
                if (layer == null) continue;
                // Camera relative to the section origin, used both as the sort point and, negated,
                // as the chunk offset: camera at (20,3,40) in vehicle space and origin (16,0,32)
                // give (4,3,8), so the offset is (-4,-3,-8).
                final double x = cameraInModel.x - section.originX;
                final double y = cameraInModel.y - section.originY;
                final double z = cameraInModel.z - section.originZ;
                layer.resort(x, y, z);
                poseStack.pushPose();
                try {
                    if (shader.CHUNK_OFFSET != null) {
                        // Vertex plus origin minus cameraInModel, rotated by the pose, equals the
                        // vertex's world position minus the camera, so no translation is pushed on
                        // this path.
                        shader.CHUNK_OFFSET.set((float) -x, (float) -y, (float) -z);
                    } else {
                        poseStack.translate(
                                section.originX - centerCoord.x,
                                section.originY - centerCoord.y,
                                section.originZ - centerCoord.z);
                    }
                    // Binding before drawWithShader selects this layer's vertex buffer and any
                    // index buffer resort just uploaded.
                    layer.buffer.bind();
                    layer.buffer.drawWithShader(poseStack.last().pose(), projectionMatrix, shader);
                } finally {
                    poseStack.popPose();
                }
            }
            } finally {
                // Resets the uniform so later draws with the same shader don't inherit the last
                // section's offset.
                if (shader.CHUNK_OFFSET != null) {
                    shader.CHUNK_OFFSET.set(0f, 0f, 0f);
                }
                poseStack.popPose();
            }
        } finally {
            // Runs on every exit, including the early return when no shader is set.
            VertexBuffer.unbind();
            renderType.clearRenderState();
        }
    }

    /**
     * Finds or creates the cache entry for a vehicle and records its squared distance and the
     * current budget tick. The ridden vehicle gets distance -1, so it is not picked for eviction
     * while ridden. When the cache is full a newcomer gets a slot only if its distance is under
     * 90% of the farthest: farthest 10000 admits 8999 but rejects 9000, and a rejected vehicle
     * returns null and is not drawn this call.
     */
    private static CachedVehicle admitVehicle(
            final VehicleData data,
            final Minecraft minecraft,
            final double camX,
            final double camY,
            final double camZ) {
        final VehicleChunkManager manager = data.getChunkManager();
        // Squared distance from the transform position, not the interpolated render position.
        double distance = data.getTransform().getPosition().distanceSquared(camX, camY, camZ);
        if (minecraft.player != null
                && minecraft.player.getVehicle() instanceof VehicleMountingEntity seat
                && data.getId().equals(seat.getVehicleId())) distance = -1.0;
        CachedVehicle cached = CACHE.get(manager);
        if (cached == null) {
            if (CACHE.size() >= MAX_CACHED_VEHICLES) {
                // Linear scan over at most MAX_CACHED_VEHICLES entries for the largest stored
                // distance.
                Map.Entry<VehicleChunkManager, CachedVehicle> farthest = null;
                for (final Map.Entry<VehicleChunkManager, CachedVehicle> entry
                        : CACHE.entrySet()) {
                    if (farthest == null || entry.getValue().distance > farthest.getValue().distance) {
                        farthest = entry;
                    }
                }
                // Only evict the farthest vehicle when the newcomer is clearly closer,
                // and never the vehicle the player is riding.
                if (farthest == null || farthest.getValue().distance < 0
                        || distance >= farthest.getValue().distance * 0.9) return null;
                CACHE.remove(farthest.getKey());
                // A closed entry still sitting in PENDING_BUILDS is skipped there because close
                // clears its workData.
                farthest.getValue().close();
            }
            cached = new CachedVehicle();
            CACHE.put(manager, cached);
        }
        cached.distance = distance;
        // budgetTick is the tick refreshBudget just set, since both callers run it first.
        cached.lastUsed = budgetTick;
        return cached;
    }

    /**
     * Called at the start of both render paths; at most once per game tick it refills the build
     * and sort budgets and prunes idle or unloaded vehicles, so the scan costs once per tick
     * rather than once per frame.
     */
    private static void refreshBudget(
            final net.minecraft.client.multiplayer.ClientLevel currentLevel) {
        // Identity comparison: a new ClientLevel object discards every cached mesh before use.
        if (cachedLevel != currentLevel) {
            clearOnRenderThread();
            cachedLevel = currentLevel;
        }
        final long gameTime = currentLevel.getGameTime();
        // Frames within the same tick keep the remaining budgets.
        if (gameTime == budgetTick) return;
        budgetTick = gameTime;
        buildsRemaining = SECTION_BUILDS_PER_TICK;
        sortsRemaining = TRANSPARENCY_SORTS_PER_TICK;
        final Iterator<CachedVehicle> iterator = CACHE.values().iterator();
        while (iterator.hasNext()) {
            final CachedVehicle cached = iterator.next();
            // Drop vehicles that went unused for too long or whose data is no longer loaded.
            if (gameTime - cached.lastUsed > UNUSED_TICKS
                    || (cached.workData != null && !cached.workData.isLoaded())) {
                // With UNUSED_TICKS at 200, a vehicle last used at tick 1000 survives through tick
                // 1200 and is closed at tick 1201; removal goes through the iterator while the map
                // is being walked.
                cached.close();
                iterator.remove();
            }
        }
    }

    /**
     * Syncs the vehicle's section set with the manager, then spends this tick's build budget on
     * the shared queue, so a call for one vehicle may compile sections of another vehicle queued
     * earlier. Each pass over a vehicle compiles at most one stale section and sends it to the
     * back, so vehicles take turns.
     */
    private static void prepareSections(
            final CachedVehicle cached,
            final VehicleData data,
            final Minecraft minecraft,
            final Vector3d cameraInModel) {
        final VehicleChunkManager manager = data.getChunkManager();
        final long geometryRevision = manager.getGeometryRevision();
        // Sections are reconciled only when the geometry revision changes; removed ones are
        // closed, and new ones start at revision Long.MIN_VALUE and wait for a build.
        if (cached.managerRevision != geometryRevision) {
            final var sections = manager.getSectionKeys();
            final Iterator<Map.Entry<Long, CachedSection>> iterator =
                    cached.sections.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Long, CachedSection> entry = iterator.next();
                if (!sections.contains(entry.getKey())) {
                    entry.getValue().close();
                    iterator.remove();
                }
            }
            // New keys are added in sorted order after the surviving ones; this map order is the
            // order the build loop picks stale sections in.
            sections.stream().sorted().forEach(
                    key -> cached.sections.computeIfAbsent(key, CachedSection::new));
            cached.managerRevision = geometryRevision;
            // Marks the vehicle for a build pass; whether any section is stale is decided in the
            // loop below.
            cached.dirty = true;
        }

        // Latest data and camera live on the entry because its queued build may run during another
        // vehicle's call; the camera sets the initial translucent sort point.
        cached.workData = data;
        cached.workCamera = new Vector3d(cameraInModel);
        // Enqueues only if dirty and not already queued, so a clean vehicle adds no queue traffic.
        enqueueBuild(cached);
        while (buildsRemaining > 0 && !PENDING_BUILDS.isEmpty()) {
            final CachedVehicle candidate = PENDING_BUILDS.removeFirst();
            candidate.queued = false;
            // Entries that are unloaded, closed or clean leave the queue without using budget.
            if (candidate.workData == null || !candidate.workData.isLoaded() || !candidate.dirty) continue;
            final VehicleChunkManager candidateManager =
                    candidate.workData.getChunkManager();
            // Cleared before the scan and recomputed after it, so the entry is queued again only
            // while sections remain stale.
            candidate.dirty = false;
            for (final CachedSection section : candidate.sections.values()) {
                final long revision = candidateManager.getSectionRevision(section.key);
                if (section.revision == revision) continue;
                // Budget is spent before compiling, so a compile that throws still counts against
                // this tick.
                buildsRemaining--;
                compilePendingSection(
                        section,
                        candidateManager,
                        candidate,
                        minecraft,
                        revision);
                // One compile per vehicle per pass.
                break;
            }
            // Sections are built one at a time so a large edit does not stall the
            // client; the vehicle is queued again while any section is still stale.
            candidate.dirty = candidate.sections.values().stream().anyMatch(
                    section -> section.revision
                            != candidateManager.getSectionRevision(section.key));
            // Queued at the tail so other waiting vehicles get the next builds: with two vehicles
            // queued and a budget of 2, each gets one section this tick.
            enqueueBuild(candidate);
        }
    }

    private static void enqueueBuild(final CachedVehicle cached) {
        if (!cached.dirty || cached.queued) return;
        cached.queued = true;
        PENDING_BUILDS.addLast(cached);
    }

    /**
     * Rebuilds one section from a snapshot of its block states and swaps the result in. Old meshes
     * are closed and old block entities marked removed only after the new compile succeeds, so a
     * failing compile leaves the previous section intact. The stored revision is the one read
     * before compiling, so a later edit leaves the section stale for another pass.
     */
    private static void compilePendingSection(
            final CachedSection section,
            final VehicleChunkManager manager,
            final CachedVehicle cached,
            final Minecraft minecraft,
            final long targetRevision) {
        // A fresh view per section means block entities are created anew on each compile and not
        // shared between sections.
        final RenderView view = new RenderView(minecraft.level, cached.workData);
        final CompiledSection compiled = compileSection(
                section,
                manager.snapshotSection(section.key),
                view,
                minecraft,
                cached.workCamera);
        section.close();
        section.layers.putAll(compiled.layers);
        section.blockEntities.addAll(compiled.blockEntities);
        section.revision = targetRevision;
    }

    /**
     * Tessellates every non-air block of the snapshot into per-layer builders, relative to the
     * section origin, then uploads each non-empty layer to a new static VertexBuffer. Block
     * entities with a registered renderer are collected even when their block has no model shape.
     * On failure the meshes finished so far are closed before rethrowing, and the builders'
     * scratch storage is freed in the finally on every exit.
     */
    private static CompiledSection compileSection(
            final CachedSection section,
            final Map<BlockPos, BlockState> states,
            final RenderView level,
            final Minecraft minecraft,
            final Vector3d cameraInModel) {
        final Map<RenderType, LayerBuild> builders = new LinkedHashMap<>();
        final Map<RenderType, LayerMesh> meshes = new LinkedHashMap<>();
        final List<net.minecraft.world.level.block.entity.BlockEntity> blockEntities =
                new ArrayList<>();
        final PoseStack poseStack = new PoseStack();
        final RandomSource random = RandomSource.create();
        final var dispatcher = minecraft.getBlockRenderer();
        try {
        for (final var entry : states.entrySet()) {
            final BlockState state = entry.getValue();
            if (state.isAir()) continue;
            final BlockPos pos = entry.getKey();
            final var blockEntity = state.hasBlockEntity()
                    ? level.getBlockEntity(pos) : null;
            if (blockEntity != null && minecraft.getBlockEntityRenderDispatcher()
                    .getRenderer(blockEntity) != null) blockEntities.add(blockEntity);
            if (state.getRenderShape() != net.minecraft.world.level.block.RenderShape.MODEL) {
                continue;
            }
            final BakedModel model = dispatcher.getBlockModel(state);
            // Model data starts from the block entity, if any, and the model may refine it through
            // the vehicle-backed view.
            ModelData modelData = blockEntity == null
                    ? ModelData.EMPTY : blockEntity.getModelData();
            modelData = model.getModelData(level, pos, state, modelData);
            // Seeding from the state and position keeps random model variants the same across
            // rebuilds.
            random.setSeed(state.getSeed(pos));
            for (final RenderType renderType
                    : model.getRenderTypes(state, random, modelData)) {
                // Non-chunk layers a model reports are ignored, matching the filter in
                // renderVehicleChunks.
                if (!RenderType.chunkBufferLayers().contains(renderType)) continue;
                // Builders are created lazily, so layers without geometry get no storage.
                final LayerBuild build = builders.computeIfAbsent(renderType, ignored -> new LayerBuild());
                poseStack.pushPose();
                try {
                    poseStack.translate(
                            pos.getX() - section.originX,
                            pos.getY() - section.originY,
                            pos.getZ() - section.originZ);
                    // The view supplies neighbours for culling and lighting from the vehicle, and
                    // true enables face culling against them.
                    dispatcher.renderBatched(
                            state,
                            pos,
                            level,
                            poseStack,
                            build.vertices,
                            true,
                            random,
                            modelData,
                            renderType);
                } finally {
                    poseStack.popPose();
                }
            }
        }
        for (final var entry : builders.entrySet()) {
            final MeshData mesh = entry.getValue().vertices.build();
            // A layer that received no vertices builds to null and gets no buffer.
            if (mesh == null) continue;
            final MeshData.SortState sortState;
            final VertexBuffer buffer;
            try {
                // Translucent and tripwire quads are sorted once against the build camera and keep
                // a SortState for later re-sorts; other layers keep null, which makes resort do
                // nothing.
                sortState = entry.getKey() == RenderType.translucent()
                        || entry.getKey() == RenderType.tripwire()
                        ? mesh.sortQuads(
                                entry.getValue().storage,
                                VertexSorting.byDistance(
                                        (float) (cameraInModel.x - section.originX),
                                        (float) (cameraInModel.y - section.originY),
                                        (float) (cameraInModel.z - section.originZ)))
                        : null;
                buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            } catch (final RuntimeException | Error exception) {
                // Frees the mesh data if sorting or buffer creation fails, then rethrows.
                mesh.close();
                throw exception;
            }
            try {
                buffer.bind();
                buffer.upload(mesh);
            } catch (final RuntimeException | Error exception) {
                // The new buffer is not yet in meshes for the outer handler, so it is released
                // here.
                buffer.close();
                throw exception;
            }
            // The build camera offset is recorded as the last sort point, so resort waits until
            // the camera moves half a block.
            meshes.put(
                    entry.getKey(),
                    new LayerMesh(
                            buffer,
                            sortState,
                            cameraInModel.x - section.originX,
                            cameraInModel.y - section.originY,
                            cameraInModel.z - section.originZ));
        }
        return new CompiledSection(meshes, blockEntities);
        } catch (final RuntimeException | Error exception) {
            // Only meshes already in this map are closed; the section's old meshes are untouched.
            meshes.values().forEach(LayerMesh::close);
            throw exception;
        } finally {
            VertexBuffer.unbind();
            builders.values().forEach(LayerBuild::close);
        }
    }

    /**
     * Closes every cached buffer; GL objects are freed on the render thread, so calls from other
     * threads are deferred through recordRenderCall.
     */
    public static void clear() {
        if (RenderSystem.isOnRenderThread()) {
            clearOnRenderThread();
        } else {
            RenderSystem.recordRenderCall(VehicleChunkRenderer::clearOnRenderThread);
        }
    }

    /**
     * Drops one vehicle's cache entry; a null manager is ignored and off-thread calls are
     * deferred.
     */
    public static void forget(final VehicleChunkManager manager) {
        if (manager == null) return;
        if (RenderSystem.isOnRenderThread()) {
            forgetOnRenderThread(manager);
        } else {
            RenderSystem.recordRenderCall(() -> forgetOnRenderThread(manager));
        }
    }

    private static void forgetOnRenderThread(final VehicleChunkManager manager) {
        final CachedVehicle cached = CACHE.remove(manager);
        if (cached == null) return;
        // Removes the entry from the build queue so the queue holds no reference to it.
        PENDING_BUILDS.removeIf(pending -> pending == cached);
        cached.close();
    }

    /**
     * Resetting budgetTick makes the next refreshBudget refill budgets, and clearing cachedLevel
     * makes it adopt the current level.
     */
    private static void clearOnRenderThread() {
        CACHE.values().forEach(CachedVehicle::close);
        CACHE.clear();
        PENDING_BUILDS.clear();
        cachedLevel = null;
        budgetTick = Long.MIN_VALUE;
        buildsRemaining = 0;
        sortsRemaining = 0;
    }

    @SubscribeEvent
    public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(final LevelEvent.Unload event) {
        // Only client level unloads clear the cache; other level unloads are ignored.
        if (event.getLevel() instanceof net.minecraft.client.multiplayer.ClientLevel) clear();
    }

    @EventBusSubscriber(
            modid = "intelligentvillagers",
            value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class ResourceReload {
        private ResourceReload() {}

        @SubscribeEvent
        public static void register(final RegisterClientReloadListenersEvent event) {
            // On every resource reload the cached meshes and the geometry cache are dropped, so
            // sections are rebuilt with the reloaded models.
            event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                clear();
                VehicleGeometryCache.clear();
            });
        }
    }

    /**
     * Per-vehicle cache entry: sections keyed by packed SectionPos long, the geometry revision
     * they were reconciled against, and scheduling state for the build queue. close frees all
     * section buffers and clears workData, which makes a queued but closed entry skip in
     * prepareSections.
     */
    private static final class CachedVehicle implements AutoCloseable {
        final Map<Long, CachedSection> sections = new LinkedHashMap<>();
        /**
         * Starts at Long.MIN_VALUE so the first prepareSections reconciles sections unless the
         * manager reports that same value.
         */
        long managerRevision = Long.MIN_VALUE;
        long lastUsed;
        /**
         * Squared camera distance from the last admission, or -1 while the player rides this
         * vehicle; used only to choose evictions.
         */
        double distance;
        boolean dirty;
        /**
         * True while the entry sits in PENDING_BUILDS.
         */
        boolean queued;
        /**
         * Data and camera from the latest render call, read by queued builds.
         */
        VehicleData workData;
        Vector3d workCamera;

        @Override
        public void close() {
            sections.values().forEach(CachedSection::close);
            sections.clear();
            workData = null;
            workCamera = null;
            dirty = false;
        }
    }

    private record CompiledSection(
            Map<RenderType, LayerMesh> layers,
            List<net.minecraft.world.level.block.entity.BlockEntity> blockEntities) {}

    /**
     * One 16-block cube of a vehicle: per-layer meshes, renderable block entities, and the manager
     * revision they were built from.
     */
    private static final class CachedSection implements AutoCloseable {
        final long key;
        final int originX, originY, originZ;
        final Map<RenderType, LayerMesh> layers = new LinkedHashMap<>();
        final List<net.minecraft.world.level.block.entity.BlockEntity> blockEntities =
                new ArrayList<>();
        long revision = Long.MIN_VALUE;

        CachedSection(final long key) {
            this.key = key;
            // Section coordinates shifted left by 4 give the block origin: section (2,-1,0) starts
            // at block (32,-16,0).
            originX = SectionPos.x(key) << 4;
            originY = SectionPos.y(key) << 4;
            originZ = SectionPos.z(key) << 4;
        }

        /**
         * Squared distance from the camera to the section centre, 8 blocks in from the origin on
         * each axis; orders translucent sections back to front.
         */
        double distanceSquared(final Vector3d camera) {
            final double x = originX + 8 - camera.x;
            final double y = originY + 8 - camera.y;
            final double z = originZ + 8 - camera.z;
            return x * x + y * y + z * z;
        }

        @Override
        public void close() {
            layers.values().forEach(LayerMesh::close);
            layers.clear();
            // These block entities exist only for rendering, so they are marked removed when the
            // section is rebuilt or dropped.
            blockEntities.forEach(blockEntity -> blockEntity.setRemoved());
            blockEntities.clear();
        }
    }

    /** Build scratch storage for one terrain layer. */
    private static final class LayerBuild implements AutoCloseable {
        /**
         * 64 KiB initial capacity; the builder grows it as vertices are added.
         */
        final ByteBufferBuilder storage = new ByteBufferBuilder(65536);
        final BufferBuilder vertices = new BufferBuilder(
                storage, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);

        @Override
        public void close() {
            storage.close();
        }
    }

    /**
     * One uploaded layer of a section, with the sort state for reordering translucent quads and
     * the section-relative camera position of the last sort.
     */
    private static final class LayerMesh implements AutoCloseable {
        final VertexBuffer buffer;
        final MeshData.SortState sortState;
        double sortX, sortY, sortZ;

        LayerMesh(
                final VertexBuffer buffer,
                final MeshData.SortState sortState,
                final double sortX, final double sortY, final double sortZ) {
            this.buffer = buffer;
            this.sortState = sortState;
            this.sortX = sortX;
            this.sortY = sortY;
            this.sortZ = sortZ;
        }

        /**
         * Rebuilds the index buffer only when sorting applies, budget remains and the camera moved
         * at least half a block since the last sort (squared 0.25): a move of (0.3,0.3,0) gives
         * 0.18 and is skipped, while (0.4,0.3,0) gives 0.25 and re-sorts.
         */
        void resort(final double x, final double y, final double z) {
            if (sortState == null || sortsRemaining == 0) return;
            final double dx = x - sortX;
            final double dy = y - sortY;
            final double dz = z - sortZ;
            if (dx * dx + dy * dy + dz * dz < .25) return;
            sortsRemaining--;
            // Temporary index storage is freed by try-with-resources after the upload.
            try (ByteBufferBuilder indexStorage = new ByteBufferBuilder(16384)) {
                final ByteBufferBuilder.Result indices = sortState.buildSortedIndexBuffer(
                        indexStorage, VertexSorting.byDistance((float) x, (float) y, (float) z));
                if (indices != null) {
                    buffer.bind();
                    buffer.uploadIndexBuffer(indices);
                }
            }
            // The sort point is updated even when no indices come back, so the same position is
            // not retried.
            sortX = x;
            sortY = y;
            sortZ = z;
        }

        @Override
        public void close() {
            buffer.close();
        }
    }

    /**
     * Block view the block renderer reads while compiling a section: block states and block
     * entities come from the vehicle, while height, shading and the light engine come from the
     * client level. Sky brightness is fixed at 15 and block brightness is the block's own
     * emission, so brightness queries ignore where the vehicle is.
     */
    private static final class RenderView implements BlockAndTintGetter {
        final net.minecraft.client.multiplayer.ClientLevel level;
        final VehicleData data;
        final VehicleChunkManager manager;
        final Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> entities =
                new java.util.HashMap<>();

        RenderView(
                final net.minecraft.client.multiplayer.ClientLevel level,
                final VehicleData data) {
            this.level = level;
            this.data = data;
            manager = data.getChunkManager();
        }

        @Override
        public BlockState getBlockState(final BlockPos pos) {
            final BlockState state = manager.getBlockState(pos);
            // Positions without a block in the manager read as air.
            return state == null ? Blocks.AIR.defaultBlockState() : state;
        }

        @Override
    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(
                final BlockPos pos) {
            // Caches per position, including null, so each block entity is created at most once
            // per view; containsKey tells a cached null from an unseen position.
            if (entities.containsKey(pos)) return entities.get(pos);
            net.minecraft.world.level.block.entity.BlockEntity blockEntity = null;
            final CompoundTag tag = data.getBlockEntityData(pos);
            if (tag != null) {
                // Saved vehicle data is loaded first; a block with an entity factory but no saved
                // data gets a fresh default entity.
                blockEntity = net.minecraft.world.level.block.entity.BlockEntity
                        .loadStatic(pos, getBlockState(pos), tag, level.registryAccess());
            }
            if (blockEntity == null && getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.EntityBlock
                    factory) blockEntity = factory.newBlockEntity(pos, getBlockState(pos));
            // Attached to the client level so renderers that query their entity's level get one.
            if (blockEntity != null) blockEntity.setLevel(level);
            entities.put(pos.immutable(), blockEntity);
            return blockEntity;
        }

        @Override
        public net.minecraft.world.level.material.FluidState getFluidState(
                final BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            return level.getHeight();
        }

        @Override
        public int getMinBuildHeight() {
            return level.getMinBuildHeight();
        }

        @Override
        public float getShade(final Direction direction, final boolean shade) {
            return level.getShade(direction, shade);
        }

        @Override
        public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
            return level.getLightEngine();
        }

        @Override
        public int getBrightness(final net.minecraft.world.level.LightLayer layer, final BlockPos pos) {
            return layer == net.minecraft.world.level.LightLayer.SKY ? 15
                    : getBlockState(pos).getLightEmission(this, pos);
        }

        @Override
        public int getRawBrightness(final BlockPos pos, final int skyDarken) {
            // Ignores position: full sky light minus skyDarken, never below 0; skyDarken 4 gives
            // 11.
            return Math.max(0, 15 - skyDarken);
        }

        @Override
        public int getBlockTint(final BlockPos pos, final ColorResolver resolver) {
            // Tint is read at the world position under the block centre, so biome colours follow
            // where the vehicle is; unloaded positions fall back to white 0xFFFFFF.
            final Vector3d world = data.getTransform()
                    .transformPositionShipToWorld(new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
            final BlockPos worldPos = BlockPos.containing(world.x, world.y, world.z);
            return level.hasChunkAt(worldPos) ? level.getBlockTint(worldPos, resolver) : 0xFFFFFF;
        }
    }
}

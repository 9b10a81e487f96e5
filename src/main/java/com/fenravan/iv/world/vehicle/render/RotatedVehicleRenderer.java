/*
 * Draws client-side vehicles relative to the camera and rotated, and keeps a level of detail for
 * each vehicle. renderVehicle takes the interpolated position and rotation. When the vehicle
 * reports its cache dirty or empty, it has rebuildVehicleCache capture the non-air blocks into a
 * precomputed mesh. It then pushes a pose translated by the camera offset and rotated by the
 * vehicle quaternion. The mesh is drawn through one entity buffer; without a mesh,
 * renderClaimBlocks draws block by block under the same pose. A static UUID-to-LODLevel map is
 * written by updateVehicleLOD, read by getVehicleLOD and emptied by clearLODCache.
 */
package com.fenravan.iv.world.vehicle.render;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.VehicleCollisionDebugRenderer;
import com.fenravan.iv.debug.VehicleDebugSystem;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.transform.CoordinateTransformation;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RotatedVehicleRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger(RotatedVehicleRenderer.class);

    // LOD Cache: Stores LOD levels for each vehicle
    private static final Map<UUID, LODLevel> vehicleLODCache = new HashMap<>();

    /**
     * Renders a VehicleObjectClient around its center
     */
    public static void renderVehicle(VehicleObjectClient vehicle, PoseStack poseStack, 
                                    MultiBufferSource bufferSource, int packedLight,
                                    double camX, double camY, double camZ, float partialTicks,
                                    boolean isPlayerMounted) {
        // Checked before the try, so a missing vehicle or missing data neither starts the render
        // timer nor reaches the name lookups below.
        if (vehicle == null || vehicle.getData() == null) {
            LOGGER.error("[IV:RENDER] ERROR: Vehicle data is null!");
            return;
        }

        // Skip rendering when collision debug mode is enabled
        if (VehicleCollisionDebugRenderer.isEnabled()) {
            // Returns before the timer starts, so frames drawn while collision debug mode is on
            // draw no vehicle here and record no timing.
            return;
        }

        // The timer key is "renderVehicle_" followed by the vehicle name. The finally block builds
        // the same string, so the start and end calls pair up.
        long renderStartTime = VehicleDebugSystem.startRenderTimer("renderVehicle_" + vehicle.getData().getName());

        // Everything after the timer start sits inside this try, so the finally block ends the
        // timer on every path, including the early return for null interpolation results.
        try {
            // Get interpolated position and rotation
            Vector3d shipPos = vehicle.getInterpolatedPosition(partialTicks);
            Quaterniond shipRotQuat = vehicle.getInterpolatedRotation(partialTicks);

            // Either interpolation result can be null. In that case nothing is drawn and the pose
            // stack is not touched.
            if (shipPos == null || shipRotQuat == null) {
                return;
            }

            // Rebuild cache only if dirty or missing
            if (vehicle.isRenderCacheDirty() || vehicle.getCachedMesh() == null) {
                // The cache is marked clean even when the rebuild leaves the mesh null (no chunk
                // manager or zero blocks). The null-mesh check then retries the rebuild on the
                // next frame, and this frame falls through to per-block rendering.
                rebuildVehicleCache(vehicle);
                vehicle.markRenderCacheClean();
            }

            // Calculate relative position to camera
            double relX = shipPos.x - camX;
            double relY = shipPos.y - camY;
            double relZ = shipPos.z - camZ;

            // Apply vehicle transform
            poseStack.pushPose();
            // The pose works in camera-relative space. For example, a vehicle at (100.5, 70, 20)
            // seen from a camera at (98.5, 68, 25) moves the pose by (2, 2, -5).
            poseStack.translate(relX, relY, relZ);
            
            // Convert Quaterniond to Quaternionf for MC
            Quaternionf mcQuat = new Quaternionf(
                (float) shipRotQuat.x,
                (float) shipRotQuat.y,
                (float) shipRotQuat.z,
                (float) shipRotQuat.w
            );
            // The rotation is applied after the translation, so it turns the blocks about the
            // vehicle position. This matches the center-relative offsets baked into the mesh and
            // used by the fallback.
            poseStack.mulPose(mcQuat);
            
            // Use cached mesh for rendering
            CachedMeshRenderer.PrecomputedMesh cachedMesh = vehicle.getCachedMesh();
            if (cachedMesh != null) {
                // Single buffer for the whole cached mesh
                com.mojang.blaze3d.vertex.VertexConsumer consumer = bufferSource.getBuffer(
                    net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                        net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS
                    )
                );
                // One packedLight value and no overlay are passed for the whole mesh, so every
                // vertex is drawn under the same light value.
                cachedMesh.renderEntity(poseStack, consumer, packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
            } else {
                // Fallback: Render block-by-block
                var coordTrans = new CoordinateTransformation(vehicle.getData().getTransform());
                // The fallback draws under the pose already translated and rotated above, so its
                // per-block offsets are also in vehicle space.
                renderClaimBlocks(vehicle, poseStack, bufferSource, packedLight, coordTrans, isPlayerMounted);
            }
            
            // Restores the caller's pose depth, pairing with the push made before the translation.
            poseStack.popPose();

        } catch (Exception e) {
            // Any exception in the render body is logged by its message only and not rethrown, so
            // the method returns normally to the caller.
            LOGGER.error("\ud83d\udd34 Unexpected error in renderVehicle: {}", e.getMessage());
        } finally {
            if (vehicle != null && vehicle.getData() != null) {
                VehicleDebugSystem.endRenderTimer("renderVehicle_" + vehicle.getData().getName(), renderStartTime);
            }
        }
    }

    /**
     * Build and store cached mesh for a vehicle
     */
    private static void rebuildVehicleCache(VehicleObjectClient vehicle) {
        // The block geometry is captured once into a vertex capture, not into a frame buffer. The
        // cost is paid only when the dirty flag or a missing mesh triggers this method.
        LOGGER.debug("\ud83d\udee0\ufe0f Rebuilding render cache for vehicle: {}", vehicle.getData().getName());
        
        VehicleChunkManager chunkManager = vehicle.getData().getChunkManager();
        // With no chunk manager or no blocks, setCachedMesh is never called, so any earlier mesh
        // stays on the vehicle unchanged.
        if (chunkManager == null || chunkManager.getTotalBlocks() == 0) {
            return;
        }
        
        // Use CachedMeshRenderer to build mesh
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // A fresh PoseStack starts at identity, so the captured vertices are in vehicle-local
        // space, independent of camera and rotation.
        PoseStack buildPs = new PoseStack();
        net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer = 
            net.minecraft.client.Minecraft.getInstance().getBlockRenderer();
        
        org.joml.Vector3d centerCoord = chunkManager.getVehicleCenter();
        var allChunks = chunkManager.getAllChunks();
        // Counts only non-null, non-air blocks, and is used only for the log line after the build.
        int capturedBlocks = 0;
        
        for (var chunk : allChunks) {
            for (var entry : chunk.getAllBlockStates().entrySet()) {
                net.minecraft.core.BlockPos blockPos = entry.getKey();
                net.minecraft.world.level.block.state.BlockState blockState = entry.getValue();
                
                if (blockState != null && !blockState.isAir()) {
                    // Each block gets its own push and pop so translations don't pile up across
                    // blocks. The buffer lambda sends every render type into the single capture,
                    // which is why the mesh is later drawn with one cutout render type.
                    buildPs.pushPose();
                    
                    // The offset from the vehicle center is shifted by half a block. For example,
                    // block (10, 64, -3) with center (8, 62, -5) gives a translation of (2.5, 2.5,
                    // 2.5).
                    double shipX = (blockPos.getX() - centerCoord.x) + 0.5;
                    double shipY = (blockPos.getY() - centerCoord.y) + 0.5;
                    double shipZ = (blockPos.getZ() - centerCoord.z) + 0.5;
                    
                    buildPs.translate(shipX, shipY, shipZ);
                    
                    // Captured at full brightness
                    blockRenderer.renderSingleBlock(
                        blockState,
                        buildPs,
                        renderType -> cap,
                        15728880,
                        net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY
                    );
                    
                    buildPs.popPose();
                    capturedBlocks++;
                }
            }
        }
        
        // buildMesh turns the captured vertices into the mesh stored on the vehicle. renderVehicle
        // reads it back through getCachedMesh on this and later frames.
        vehicle.setCachedMesh(cap.buildMesh());
        LOGGER.info("\u2705 Cache rebuilt for {}: {} blocks, {} vertices", 
                   vehicle.getData().getName(), capturedBlocks, vehicle.getCachedMesh().getVertexCount());
    }

    /**
     * Apply interpolated position & rotation to pose stack
     */
    private static void applyInterpolatedTransform(PoseStack poseStack, Vector3d position, Quaterniond rotation) {
        // Apply position translation
        poseStack.translate(position.x, position.y, position.z);
        
        // Apply rotation (interpolated)
        org.joml.Quaternionf mcQuat = new org.joml.Quaternionf(
            (float) rotation.x,
            (float) rotation.y,
            (float) rotation.z,
            (float) rotation.w
        );
        
        // Rotates after translating, the same order renderVehicle uses inline.
        poseStack.mulPose(mcQuat);
    }

    /**
     * Apply vehicle transform to pose stack
     */
    private static void applyShipToWorldTransform(PoseStack poseStack, VehicleTransform transform) {
        // Uses the transform's stored position and rotation as they are, with no partial-tick
        // interpolation.
        applyInterpolatedTransform(poseStack, 
            transform.getPosition(), 
            transform.getRotation()
        );
    }

    /**
     * Renders blocks from all chunks, logging per-block errors
     * Returns the number of blocks rendered for debugging
     */
    private static int renderClaimBlocks(VehicleObjectClient vehicle,
                               PoseStack poseStack,
                               MultiBufferSource bufferSource,
                               int packedLight,
                               CoordinateTransformation coordTrans,
                               boolean isPlayerMounted) {
        // Counts blocks attempted, including ones whose rendering threw. The count is returned to
        // the caller.
        int renderedCount = 0;

        try {
            net.minecraft.client.renderer.block.BlockRenderDispatcher blockRenderer =
                net.minecraft.client.Minecraft.getInstance().getBlockRenderer();

            // A null client level means no world is loaded, so nothing is drawn and zero is
            // returned.
            ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            if (level == null) {
                return 0;
            }

            // MULTI-CHUNK RENDERING: Use VehicleChunkManager to render all chunks
            VehicleChunkManager chunkManager = vehicle.getData().getChunkManager();
            if (chunkManager == null || chunkManager.getTotalBlocks() == 0) {
                return 0;
            }

            // The total is read once and used only in the mounted-player log line.
            int totalBlocks = chunkManager.getTotalBlocks();

            // DEBUG: Log chunk rendering info if player mounted
            if (isPlayerMounted) {
                // Per-frame chunk logging happens only while the player is mounted, which keeps
                // debug output down when many vehicles are drawn.
                LOGGER.debug("    \ud83d\udd0d CHUNK-BASED: Rendering {} blocks from {} chunks", totalBlocks, chunkManager.getChunkCount());
            }

            // Track rendering errors per block for debugging
            int errorCount = 0;
            var allChunks = chunkManager.getAllChunks();
            // This is the same center the mesh rebuild uses, so the fallback and the cached mesh
            // place blocks at identical spots.
            org.joml.Vector3d centerCoord = chunkManager.getVehicleCenter();

            for (var chunk : allChunks) {
                var blockStates = chunk.getAllBlockStates();

                for (var entry : blockStates.entrySet()) {
                    net.minecraft.core.BlockPos blockPos = entry.getKey();
                    net.minecraft.world.level.block.state.BlockState blockState = entry.getValue();

                    if (blockState != null && !blockState.isAir()) {
                        // Incremented before the try, so a block that throws still counts toward
                        // the returned total.
                        renderedCount++;

                        try {
                            poseStack.pushPose();

                            // Block position is used as-is, without interpolation
                            double interpX = blockPos.getX();
                            double interpY = blockPos.getY();
                            double interpZ = blockPos.getZ();

                            // Position block relative to vehicle center
                            double shipX = (interpX - centerCoord.x) + 0.5;
                            double shipZ = (interpZ - centerCoord.z) + 0.5;
                            double shipY = (interpY - centerCoord.y) + 0.5;

                            // Uses the same half-block shifted offset as rebuildVehicleCache. The
                            // order in which the axes were computed has no effect.
                            poseStack.translate(shipX, shipY, shipZ);

                            // Render block
                            blockRenderer.renderSingleBlock(
                                blockState,
                                poseStack,
                                bufferSource,
                                packedLight,
                                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY
                            );

                            poseStack.popPose();
                        } catch (com.fenravan.iv.world.vehicle.exception.VehicleRenderException e) {
                            // Log but don't crash - allow rendering to continue
                            errorCount++;
                            // Only the first five errors in one call are logged one by one. For
                            // example, eight failures log five lines here and a summary of three
                            // more after the loop.
                            if (errorCount <= 5) {  // Log first 5 errors
                                LOGGER.debug("Render error at {}: {}", blockPos, e.getMessage());
                            }
                        } catch (NullPointerException e) {
                            errorCount++;
                            if (errorCount <= 5) {
                                LOGGER.debug("Null reference rendering block at {}", blockPos);
                            }
                        } catch (IllegalStateException e) {
                            errorCount++;
                            if (errorCount <= 5) {
                                LOGGER.warn("Illegal state rendering block at {}: {}", blockPos, e.getMessage());
                            }
                        } catch (Exception e) {
                            // Catching Exception here keeps any single-block failure inside the
                            // loop. The outer handlers therefore see only failures from the setup
                            // code before the loop.
                            errorCount++;
                            if (errorCount <= 5) {
                                LOGGER.warn("Unexpected error rendering vehicle block at {}: {}", blockPos, e.getMessage());
                            }
                        }
                    }
                }
            }

            // The summary reports only the errors past the first five, which were not logged
            // individually.
            if (errorCount > 5) {
                LOGGER.warn("\u26a0\ufe0f And {} more block rendering errors...", errorCount - 5);
            }

            // DEBUG: Log how many blocks were actually rendered if player mounted
            if (isPlayerMounted) {
                LOGGER.debug("    \u2705 CHUNK-BASED: Rendered {} blocks from {} chunks (errors: {})",
                    renderedCount, chunkManager.getChunkCount(), errorCount);
            }
        } catch (com.fenravan.iv.world.vehicle.exception.VehicleRenderException e) {
            // Render exceptions and null references from setup are logged and not rethrown. The
            // method then returns the count reached so far.
            LOGGER.error("Render error in renderClaimBlocks: {}", e.getMessage());
            // Don't rethrow
        } catch (NullPointerException e) {
            LOGGER.warn("Null reference in renderClaimBlocks (block renderer or level may be null)");
            // Don't rethrow
        } catch (IllegalStateException e) {
            // Illegal-state failures are logged and rethrown wrapped in a VehicleException tagged
            // MOVEMENT. The method declares no throws, so the wrapper must be unchecked.
            LOGGER.error("Illegal state in renderClaimBlocks: {}", e.getMessage());
            throw new com.fenravan.iv.world.vehicle.exception.VehicleException(
                com.fenravan.iv.world.vehicle.exception.VehicleException.VehicleOperation.MOVEMENT,
                "Illegal state rendering blocks",
                e
            );
        } catch (Exception e) {
            // Unexpected failures are also recorded with the debug system before being wrapped and
            // rethrown like the illegal-state case.
            VehicleDebugSystem.logCriticalError("Unexpected error in renderClaimBlocks", e);
            LOGGER.error("\ud83d\udd34 Unexpected error in renderClaimBlocks: {}", e.getMessage());
            throw new com.fenravan.iv.world.vehicle.exception.VehicleException(
                com.fenravan.iv.world.vehicle.exception.VehicleException.VehicleOperation.MOVEMENT,
                "Error rendering blocks",
                e
            );
        }
        return renderedCount;
    }

    /**
     * Logs the vehicle claim bounds for debugging
     */
    public static void renderDebugAABB(VehicleObjectClient vehicle, PoseStack poseStack,
                                       double camX, double camY, double camZ) {
        // Only logs: the push, translate and pop leave the stack at its starting depth, and no
        // geometry is drawn.
        if (vehicle == null || vehicle.getData() == null) {
            return;
        }

        com.fenravan.iv.world.vehicle.transform.VehicleTransform transform =
            vehicle.getData().getTransform();
        // Uses the stored transform position without interpolation, unlike renderVehicle.
        org.joml.Vector3d shipPos = transform.getPosition();

        // Vehicle claim radius is fixed at 256 blocks
        int claimRadius = 256;

        // Vehicle local bounding box corners
        org.joml.Vector3d[] corners = new org.joml.Vector3d[]{
            new org.joml.Vector3d(-claimRadius, -claimRadius, -claimRadius),
            new org.joml.Vector3d(claimRadius, -claimRadius, -claimRadius),
            new org.joml.Vector3d(-claimRadius, claimRadius, -claimRadius),
            new org.joml.Vector3d(claimRadius, claimRadius, -claimRadius),
            new org.joml.Vector3d(-claimRadius, -claimRadius, claimRadius),
            new org.joml.Vector3d(claimRadius, -claimRadius, claimRadius),
            new org.joml.Vector3d(-claimRadius, claimRadius, claimRadius),
            new org.joml.Vector3d(claimRadius, claimRadius, claimRadius)
        };

        new CoordinateTransformation(transform);

        poseStack.pushPose();
        poseStack.translate(shipPos.x - camX, shipPos.y - camY, shipPos.z - camZ);

        // Log vehicle bounds for debugging
        double r = claimRadius / 16.0;
        LOGGER.debug(
            "Vehicle bounds: radius={} blocks, center at ({}, {}, {})",
            r, shipPos.x, shipPos.y, shipPos.z
        );

        poseStack.popPose();
    }

    /**
     * LOD System - Calculate level of detail based on distance
     * and cache it for the vehicle
     *
     * @param vehicleId UUID of the vehicle
     * @param cameraPos Camera position
     * @param vehiclePos Vehicle position
     * @return LOD level, or HIGH if any argument is null
     */
    public static LODLevel updateVehicleLOD(UUID vehicleId, Vector3d cameraPos, Vector3d vehiclePos) {
        // Null arguments return HIGH without touching the cache, so the map never gains a null key
        // from here.
        if (vehicleId == null || cameraPos == null || vehiclePos == null) {
            return LODLevel.HIGH;
        }

        // Straight-line distance between camera and vehicle; LODLevel.fromDistance maps it to a
        // level.
        double distance = cameraPos.distance(vehiclePos);
        LODLevel lod = LODLevel.fromDistance(distance);

        // Cache the LOD level for this vehicle
        vehicleLODCache.put(vehicleId, lod);

        // The map keeps one level per vehicle, and each call replaces that vehicle's previous
        // level. Entries leave only through clearLODCache, since nothing here removes a single
        // vehicle.
        return lod;
    }

    /**
     * Get cached LOD level for a vehicle
     *
     * @param vehicleId UUID of the vehicle
     * @return Cached LOD level, or HIGH if not found
     */
    public static LODLevel getVehicleLOD(UUID vehicleId) {
        // A vehicle never passed to updateVehicleLOD, or a null id, reads as HIGH.
        return vehicleLODCache.getOrDefault(vehicleId, LODLevel.HIGH);
    }

    /**
     * Clear LOD cache
     */
    public static void clearLODCache() {
        // After clearing, every vehicle reads as HIGH until updateVehicleLOD is called for it
        // again.
        vehicleLODCache.clear();
        LOGGER.debug("\ud83e\uddf9 Vehicle LOD cache cleared");
    }

    /**
     * Get LOD cache size for debugging/performance metrics
     */
    public static int getLODCacheSize() {
        // The size equals the number of distinct vehicles that have had a level stored since the
        // last clear.
        return vehicleLODCache.size();
    }

    @Override
    public String toString() {
        return "RotatedVehicleRenderer{}";
    }


}

package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.s2c.VehicleBlockUpdateS2C;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.collision.VehicleCollisionSystem;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.world.ClientVehicleWorld;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for VehicleBlockUpdateS2C packets.
 * Applies block changes to vehicles.
 * 
 * Supports:
 * - PLACE: Add block to vehicle ChunkManager
 * - BREAK: Remove block from vehicle ChunkManager
 * - STATE_CHANGE: Write the new block state to vehicle ChunkManager
 * 
 * After modifying blocks, invalidates collision cache and marks vehicle dirty.
 */
public class VehicleBlockUpdateS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleBlockUpdateS2CHandler.class);

    /**
     * Handle block update on client thread.
     */
    public static void handle(VehicleBlockUpdateS2C packet, IPayloadContext context) {
        // Runs on the client thread. Every failure is logged and the packet is dropped, so an
        // update for an unknown vehicle or dimension is simply lost.
        context.enqueueWork(() -> {
            try {
                UUID vehicleId = packet.getVehicleId();
                BlockPos shipSpacePos = packet.getShipSpacePos();
                BlockState blockState = packet.getBlockState();
                VehicleBlockUpdateS2C.UpdateType updateType = packet.getUpdateType();
                
                // Get vehicle from registry
                VehicleRegistry registry = VehicleRegistry.getInstance();
                Minecraft mc = Minecraft.getInstance();
                
                if (mc.level == null) {
                    LOGGER.warn("Client level is null, cannot process block update");
                    return;
                }
                
                ClientVehicleWorld clientWorld = registry.getClientWorld(mc.level.dimension());
                if (clientWorld == null) {
                    LOGGER.warn("ClientVehicleWorld not found for dimension {}", mc.level.dimension());
                    return;
                }
                
                VehicleObjectClient vehicle = clientWorld.getVehicle(vehicleId);
                if (vehicle == null) {
                    LOGGER.warn("Vehicle {} not found on client", vehicleId);
                    return;
                }
                
                // Get vehicle data and chunk manager
                VehicleData data = vehicle.getData();
                VehicleChunkManager chunkManager = data.getChunkManager();
                
                // Apply block update based on type
                switch (updateType) {
                    case PLACE -> {
                        // Add new block to vehicle
                        if (blockState != null) {
                            chunkManager.addBlock(shipSpacePos, blockState);
                            LOGGER.info("✅ Placed block {} at {} on vehicle {}", 
                                blockState.getBlock().getDescriptionId(), shipSpacePos, vehicleId);
                        }
                    }
                    case BREAK -> {
                        // Remove block from vehicle
                        chunkManager.removeBlock(shipSpacePos);
                        LOGGER.info("✅ Removed block at {} from vehicle {}", shipSpacePos, vehicleId);
                    }
                    case STATE_CHANGE -> {
                        // Update block state only
                        if (blockState != null) {
                            // STATE_CHANGE reuses addBlock to overwrite the state at the same
                            // position.
                            chunkManager.addBlock(shipSpacePos, blockState);
                            LOGGER.debug("Updated block state at {} on vehicle {}", shipSpacePos, vehicleId);
                        }
                    }
                }
                
                // Invalidate collision cache so it regenerates with new block structure
                VehicleCollisionSystem.invalidatePolygonCache(vehicleId);
                
                // Mark vehicle as dirty
                vehicle.markDirty();
                
            } catch (Exception e) {
                LOGGER.error("Error handling VehicleBlockUpdateS2C", e);
            }
        });
    }
}

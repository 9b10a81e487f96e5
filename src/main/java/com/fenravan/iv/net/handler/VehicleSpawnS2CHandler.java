/*
 * Builds a client-side vehicle from a full spawn snapshot and registers it. handle queues install
 * on the main thread, while VehicleSnapshotChunkS2CHandler calls install directly from its own
 * queued work after reassembly. install fills a new VehicleData's chunk manager with the snapshot
 * blocks and sets its transform. It then wraps the data in a VehicleObjectClient for the current
 * level and swaps it into the VehicleRegistry. Failures are logged and swallowed, so none reach
 * the caller.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.exception.NetworkPacketException;
import com.fenravan.iv.net.s2c.VehicleSpawnS2C;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.collision.VehicleCollisionSystem;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleSpawnS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleSpawnS2CHandler.class);

    public static void handle(VehicleSpawnS2C pkt, IPayloadContext context) {
        context.enqueueWork(() -> install(pkt));
    }

    public static void install(VehicleSpawnS2C pkt) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                throw new NetworkPacketException("VehicleSpawnS2CHandler", "Minecraft instance is null");
            }

            ClientLevel level = mc.level;
            if (level == null) {
                throw new NetworkPacketException("VehicleSpawnS2CHandler",
                    "Received VehicleSpawn packet without level context");
            }

            // Checked before any vehicle state is built, since the id keys the registry lookups
            // below.
            if (pkt.getVehicleId() == null) {
                throw new NetworkPacketException("VehicleSpawnS2CHandler", "Null vehicle ID in spawn packet");
            }

            VehicleData vehicleData = new VehicleData(
                pkt.getVehicleId(),
                pkt.getVehicleName(),
                pkt.getPosition(),
                pkt.getEngineType()
            );

            VehicleChunkManager chunkManager = vehicleData.getChunkManager();

            Map<BlockPos, BlockState> blockStructure = pkt.getBlockStructure();
            // Every snapshot entry goes into the chunk manager before finalizeBlocks runs once for
            // the whole set.
            for (Map.Entry<BlockPos, BlockState> entry : blockStructure.entrySet()) {
                BlockPos localPos = entry.getKey();
                BlockState blockState = entry.getValue();
                chunkManager.addBlock(localPos, blockState);
            }

            chunkManager.finalizeBlocks();

            // Position is set again on the transform after construction, and the packet's local
            // pivot becomes the transform's center.
            vehicleData.getTransform().setPosition(pkt.getPosition());
            vehicleData.getTransform().setCenterCoord(pkt.getLocalPivot());

            // With no rotation in the packet, the transform keeps whatever rotation VehicleData
            // starts with.
            if (pkt.getRotation() != null) {
                vehicleData.getTransform().setRotation(pkt.getRotation());
            }

            vehicleData.setLoaded(true);

            LOGGER.info("✅ Copied {} blocks to ChunkManager, center: {}, isLoaded: {}",
                chunkManager.getTotalBlocks(), chunkManager.getVehicleCenter(), vehicleData.isLoaded());

            // Built only after the data is fully populated and marked loaded.
            VehicleObjectClient clientVehicle = new VehicleObjectClient(vehicleData, level);

            VehicleRegistry registry = VehicleRegistry.getInstance();
            if (registry == null) {
                throw new NetworkPacketException("VehicleSpawnS2CHandler", "VehicleRegistry is null on client");
            }

            // Replace an already registered vehicle with the same id
            VehicleObjectClient previous = registry.getClientVehicle(pkt.getVehicleId());
            // The old vehicle is unregistered from the level it was registered in, which may
            // differ from the current one. Its cached collision polygons are invalidated before
            // the new object takes the same id.
            if (previous != null) {
                registry.unregisterClientVehicle(previous.getClientLevel(), pkt.getVehicleId());
                VehicleCollisionSystem.invalidatePolygonCache(pkt.getVehicleId());
            }
            registry.registerClientVehicle(level, clientVehicle);

            LOGGER.info("✅ Vehicle {} spawned on client with {} blocks",
                pkt.getVehicleName(), blockStructure.size());

        } catch (NetworkPacketException e) {
            // Expected validation failures log only their message.
            LOGGER.error("🔴 Network packet error in VehicleSpawnS2CHandler: {}", e.getMessage());
        } catch (NullPointerException e) {
            LOGGER.error("🔴 Null pointer in VehicleSpawnS2CHandler: {}", e.getMessage());
        } catch (Exception e) {
            // Only unexpected exceptions log their stack trace.
            LOGGER.error("🔴 Unexpected error handling VehicleSpawnS2C: {}", e.getMessage(), e);
        }
    }
}

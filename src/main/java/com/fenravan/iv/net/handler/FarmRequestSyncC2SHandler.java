/*
 * Answers a client's request for a farm's status. It gathers the names of farmer workers standing
 * near the farm marker and a count of crop blocks per block name inside the farm's stored area.
 * Both go back to the client with the area corners in one sync payload. The work is queued through
 * the payload context so world reads run on the server thread. The request gets no reply when the
 * sender is out of reach or the position holds no farm block entity.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.farm.FarmRequestSyncC2S;
import com.fenravan.iv.net.s2c.farm.FarmSyncS2C;
import com.fenravan.iv.world.entity.FarmerEntity;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S handler for farm sync requests
 * Collects farmer and crop data server-side and sends it back to the client
 */
public class FarmRequestSyncC2SHandler {
    public static void handlePacket(FarmRequestSyncC2S pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                BlockPos pos = pkt.farmPos();
                // The reach check runs before any world lookup, so a request for a far-off
                // position reads nothing.
                if (!player.canInteractWithBlock(pos, net.minecraft.world.Container.DEFAULT_DISTANCE_BUFFER)) {
                    return;
                }
                net.minecraft.world.level.block.entity.BlockEntity entity = player.level().getBlockEntity(pos);

                if (entity instanceof FarmBlockEntity farm) {
                    // Collect farmer names
                    java.util.List<String> farmerNames = new java.util.ArrayList<>();

                    // The farmer list always leaves with at least one entry: a placeholder when
                    // none are found, or an error line when the scan throws.
                    try {
                        // Check all FarmerEntity workers near the farm
                        net.minecraft.core.BlockPos min = pos.offset(-16, -16, -16);
                        // The farmer search box is fixed at 16 blocks around the marker on each
                        // axis, apart from the farm's stored area. The +1.0 on the max corner puts
                        // the block at +16 fully inside, so a marker at x=100 gives a box from 84
                        // to 117, covering blocks 84 through 116.
                        net.minecraft.core.BlockPos max = pos.offset(16, 16, 16);
                        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                                min.getX(), min.getY(), min.getZ(),
                                max.getX() + 1.0, max.getY() + 1.0, max.getZ() + 1.0
                        );

                        // Find active farmer entities in this area
                        net.minecraft.world.level.Level level = player.level();
                        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                            // The registry call is not limited to this farm, so each farmer is
                            // filtered here by removal state and by the box.
                            java.util.List<FarmerEntity> farmers = com.fenravan.iv.registry.WorkerRegistry.getInstance().getWorkersByType(serverLevel, FarmerEntity.class);
                            for (FarmerEntity farmer : farmers) {
                                if (farmer != null && !farmer.isRemoved() && area.contains(farmer.position())) {
                                    String name = farmer.getDisplayName().getString();
                                    farmerNames.add(name);
                                }
                            }
                        }

                        if (farmerNames.isEmpty()) {
                            farmerNames.add("(None assigned - hire farmers to start)");
                        }
                    } catch (Exception e) {
                        com.fenravan.iv.IntelligentVillagers.LOGGER.warn("Failed to scan for farmers: {}", e.getMessage());
                        farmerNames.add("(Error scanning - check logs)");
                    }

                    // Collect REAL crop counts from the farm area
                    java.util.Map<String, Integer> cropCounts = new java.util.HashMap<>();

                    // Get BlockEntity-defined farm area
                    net.minecraft.core.BlockPos area1 = farm.getFarmArea1();
                    net.minecraft.core.BlockPos area2 = farm.getFarmArea2();

                    // When either corner is null the crop map stays empty and the null corners are
                    // sent as they are.
                    if (area1 != null && area2 != null) {
                        // Corners may be stored in any order, so each axis is normalised to min
                        // and max, and the loops are inclusive. Corners (6,62,-9) and (14,66,-1)
                        // mean 9 × 5 × 9 = 405 block reads.
                        int minX = Math.min(area1.getX(), area2.getX());
                        int maxX = Math.max(area1.getX(), area2.getX());
                        int minY = Math.min(area1.getY(), area2.getY());
                        int maxY = Math.max(area1.getY(), area2.getY());
                        int minZ = Math.min(area1.getZ(), area2.getZ());
                        int maxZ = Math.max(area1.getZ(), area2.getZ());

                        for (int x = minX; x <= maxX; x++) {
                            for (int y = minY; y <= maxY; y++) {
                                for (int z = minZ; z <= maxZ; z++) {
                                    net.minecraft.core.BlockPos cropPos = new net.minecraft.core.BlockPos(x, y, z);

                                    // Get the actual block at this position using player.level()
                                    net.minecraft.world.level.block.state.BlockState blockState =
                                        player.level().getBlockState(cropPos);

                                    // Only blocks extending CropBlock count, whatever their growth
                                    // stage. Counts are keyed by the block's name string, so
                                    // blocks sharing a name share one entry.
                                    if (blockState.getBlock() instanceof net.minecraft.world.level.block.CropBlock) {
                                        String cropName = blockState.getBlock().getName().getString();
                                        cropCounts.put(cropName, cropCounts.getOrDefault(cropName, 0) + 1);
                                    }
                                }
                            }
                        }
                    }

                    // Send response back to client with REAL data
                    FarmSyncS2C response = new FarmSyncS2C(pos, farmerNames, cropCounts, area1, area2);
                    // Sent on the requesting player's own connection, so only that player receives
                    // the data.
                    player.connection.send(new ClientboundCustomPayloadPacket(response));
                }
            }
        });
    }
}

/*
 * Builds a snapshot of a lumberjack hut for the requesting client: the names of the workers in the
 * hut's registry and a count of log and sapling blocks inside the hut's work area. A request with
 * a null position is logged and dropped. Unloaded or out-of-range positions, and positions without
 * a hut, are dropped silently. The result goes back as a LumberjackHutSyncS2C that also carries
 * both work-area corners, sent directly over the player's connection.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutRequestSyncC2S;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class LumberjackHutRequestSyncC2SHandler {

    public static void handlePacket(LumberjackHutRequestSyncC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                
                BlockPos hutPos = packet.hutPos();
                if (hutPos == null) {
                    com.fenravan.iv.IntelligentVillagers.LOGGER.warn("LumberjackHutRequestSyncC2S received with null BlockPos from player {}", player.getName().getString());
                    return;
                }

                if (!player.level().isLoaded(hutPos)
                        || player.distanceToSqr(Vec3.atCenterOf(hutPos)) > 512.0 * 512.0) {
                    return;
                }

                // Get the hut at the requested position
                BlockEntity blockEntity = player.level().getBlockEntity(hutPos);
                if (!(blockEntity instanceof LumberjackHutBlockEntity hut)) {
                    return; // No lumberjack hut at this position
                }

                // Gather data to send back
                List<String> lumberjacks = new ArrayList<>();
                for (com.fenravan.iv.world.level.block.entity.worker.WorkerData worker : hut.getLumberjackRegistry().getWorkers()) {
                    lumberjacks.add(worker.name);
                }

                Map<String, Integer> treeCounts = new HashMap<>();
                BlockPos area1 = hut.getWorkArea1();
                BlockPos area2 = hut.getWorkArea2();
                // If either corner is unset, no blocks are scanned, the counts stay empty, and the
                // null corners are sent on as they are.
                if (area1 != null && area2 != null) {
                    int minX = Math.min(area1.getX(), area2.getX());
                    int maxX = Math.max(area1.getX(), area2.getX());
                    int minY = Math.min(area1.getY(), area2.getY());
                    int maxY = Math.max(area1.getY(), area2.getY());
                    int minZ = Math.min(area1.getZ(), area2.getZ());
                    int maxZ = Math.max(area1.getZ(), area2.getZ());
                    
                    // Bounds are inclusive on every axis, so corners (0,60,0) and (2,61,1) visit 3
                    // × 2 × 2 = 12 blocks. An area set by the scan handler with radius 16 means 33
                    // × 33 × 26 = 28314 block reads, all on the server thread.
                    for (int x = minX; x <= maxX; x++) {
                        for (int y = minY; y <= maxY; y++) {
                            for (int z = minZ; z <= maxZ; z++) {
                                net.minecraft.world.level.block.state.BlockState state = player.level().getBlockState(new net.minecraft.core.BlockPos(x, y, z));
                                // Logs are tested first, so a block in both tags counts as a log.
                                // Counts are keyed by the block's display name, and merge adds one
                                // per hit, so three blocks of one log type give 3 under its name.
                                if (state.is(net.minecraft.tags.BlockTags.LOGS)) {
                                    String name = state.getBlock().getName().getString();
                                    treeCounts.merge(name, 1, Integer::sum);
                                } else if (state.is(net.minecraft.tags.BlockTags.SAPLINGS)) {
                                    // The suffix keeps sapling counts under a separate key from a
                                    // log block with the same name.
                                    String name = state.getBlock().getName().getString() + " (Sapling)";
                                    treeCounts.merge(name, 1, Integer::sum);
                                }
                            }
                        }
                    }
                }
                
                com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutSyncS2C syncPacket = new com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutSyncS2C(hutPos, lumberjacks, treeCounts, area1, area2);
                
                player.connection.send(new net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket(syncPacket));
            }
        });
    }
}

/*
 * Answers a client's sync request for a ranch block by gathering, on the server thread, the animal
 * counts and the rancher workers around it and sending them back in one RancherBlockSyncS2C
 * packet. Animals are counted per type through AnimalRegistry over whole chunks, while workers
 * come from WorkerRegistry and are filtered by block distance to the ranch. Nothing is sent when
 * the position holds no RancherBlockEntity.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.rancherblock.RancherBlockRequestSyncC2S;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockSyncS2C;
import com.fenravan.iv.registry.AnimalRegistry;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.RancherEntity;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles client requests to sync rancher block state.
 */
public class RancherBlockRequestSyncC2SHandler {
    
    public static void handlePacket(RancherBlockRequestSyncC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = (ServerLevel) player.level();
                BlockPos rancherPos = packet.rancherPos();
                
                BlockEntity blockEntity = level.getBlockEntity(rancherPos);
                if (blockEntity instanceof RancherBlockEntity rancherBlock) {
                    // Ranch radius in blocks, rounded up to whole chunks
                    int radius = rancherBlock.getRanchRadius();
                    // Ceiling division from blocks to chunks: radius 20 gives (20 + 15) / 16 = 2
                    // chunks, radius 16 gives exactly 1.
                    int chunkRadius = (radius + 15) / 16;
                    
                    // Count animals in the ranch area using AnimalRegistry
                    ChunkPos center = new ChunkPos(rancherPos);
                    Map<String, Integer> animalCounts = 
                        AnimalRegistry.getInstance().getAnimalCountByType(level, center, chunkRadius);
                    
                    // Types the registry did not report count as 0; only these four keys reach the
                    // client, and any other animal types in the map are dropped.
                    int cowCount = animalCounts.getOrDefault("Cow", 0);
                    int sheepCount = animalCounts.getOrDefault("Sheep", 0);
                    int pigCount = animalCounts.getOrDefault("Pig", 0);
                    int chickenCount = animalCounts.getOrDefault("Chicken", 0);
                    
                    // Find all living rancher workers within the ranch radius
                    List<RancherEntity> ranchers = new ArrayList<>();
                    double radiusSq = radius * radius;
                    
                    for (RancherEntity rancher : WorkerRegistry.getInstance().getWorkersByType(level, RancherEntity.class)) {
                        // Squared distances avoid a square root; a worker exactly on the radius
                        // still counts, so radius 20 accepts a squared distance of up to 400, and
                        // workers that are not alive are skipped.
                        if (rancher.isAlive() && rancher.blockPosition().distSqr(rancherPos) <= radiusSq) {
                            ranchers.add(rancher);
                        }
                    }
                    
                    // Build rancher info list
                    List<RancherBlockSyncS2C.RancherInfo> rancherInfos = new ArrayList<>();
                    for (RancherEntity rancher : ranchers) {
                        // Every worker without a custom name is sent as "Rancher", so names in the
                        // list need not be unique; a paused worker is reported as inactive.
                        String name = rancher.hasCustomName() ? rancher.getCustomName().getString() : "Rancher";
                        boolean isActive = !rancher.isPaused();
                        rancherInfos.add(new RancherBlockSyncS2C.RancherInfo(name, isActive));
                    }
                    
                    // Send sync packet to client
                    RancherBlockSyncS2C syncPacket = new RancherBlockSyncS2C(
                        rancherPos, rancherInfos, cowCount, sheepCount, pigCount, chickenCount
                    );
                    
                    // The payload is wrapped and sent over this player's connection only, so other
                    // players viewing the same block get nothing from this request.
                    player.connection.send(new ClientboundCustomPayloadPacket(syncPacket));
                }
            }
        });
    }
}

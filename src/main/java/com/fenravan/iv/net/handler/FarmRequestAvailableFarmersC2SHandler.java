/*
 * Answers a client's request for the names of unassigned farmers near a farm position. On the main
 * thread, it walks the registered farmers in the sender's level and keeps those within 128 blocks
 * of the farm block's center whose assigned farm position is null. It sends the names back in one
 * reply packet, together with the farm position.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.farm.FarmRequestAvailableFarmersC2S;
import com.fenravan.iv.net.s2c.farm.FarmAvailableFarmersS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.FarmerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class FarmRequestAvailableFarmersC2SHandler {
    public static void handlePacket(FarmRequestAvailableFarmersC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }
            ServerLevel level = player.serverLevel();
            BlockPos farmPos = packet.farmPos();
            // The result holds display names only, so two farmers with the same name appear as
            // duplicate entries.
            List<String> availableFarmers = new ArrayList<>();

            // 128 squared is 16384, compared against the squared distance to the center of the
            // farm block, the same radius that the hire handler searches.
            final double radiusSq = 128.0 * 128.0; // Search radius

            for (FarmerEntity farmer : WorkerRegistry.getInstance().getWorkersByType(level, FarmerEntity.class)) {
                if (farmer.distanceToSqr(Vec3.atCenterOf(farmPos)) > radiusSq) {
                    continue;
                }
                // Farmers without an assigned farm count as available
                if (farmer.getAssignedFarmPos() == null) {
                    availableFarmers.add(farmer.getName().getString());
                }
            }

            // A reply is sent even when no farmer qualifies, so the client receives an empty list
            // rather than no answer.
            PacketDistributor.sendToPlayer(player, new FarmAvailableFarmersS2C(farmPos, availableFarmers));
        });
    }
}

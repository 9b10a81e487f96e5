package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.rancherblock.RancherBlockRequestAvailableRanchersC2S;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockAvailableRanchersS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.RancherEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles the {@link RancherBlockRequestAvailableRanchersC2S} packet on the server.
 *
 * <p>Scans all loaded {@link RancherEntity} workers, filters to those within 128 blocks
 * of the requesting ranch and not yet assigned to any ranch, then sends back a
 * {@link RancherBlockAvailableRanchersS2C} response.</p>
 */
public class RancherBlockRequestAvailableRanchersC2SHandler {
    /** Maximum distance (Euclidean) from the ranch at which an unassigned rancher is offered. */
    private static final double MAX_DISTANCE = 128.0;

    /**
     * A reply is always sent to the requester, even with an empty list, so the client can tell
     * "none available" apart from "no answer".
     */
    public static void handlePacket(RancherBlockRequestAvailableRanchersC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
                BlockPos ranchPos = packet.ranchPos();

                List<String> availableRanchers = new ArrayList<>();

                // Scan all rancher workers in the ranch's broader area (128 blocks)
                double maxDistSq = MAX_DISTANCE * MAX_DISTANCE;
                for (RancherEntity rancher : WorkerRegistry.getInstance().getWorkersByType(level, RancherEntity.class)) {
                    // Squared distances avoid a square root: 128 * 128 = 16384. The distance is
                    // measured to the block's centre, i.e. ranchPos plus 0.5 on each axis.
                    if (rancher.distanceToSqr(Vec3.atCenterOf(ranchPos)) <= maxDistSq) {
                        // Only include unassigned ranchers
                        if (rancher.getAssignedRancherBlockPos() == null) {
                            // Only display names are sent, so two ranchers with the same name show
                            // up as two identical entries and cannot be told apart by the client.
                            availableRanchers.add(rancher.getName().getString());
                        }
                    }
                }

                PacketDistributor.sendToPlayer(player, new RancherBlockAvailableRanchersS2C(ranchPos, availableRanchers));
            }
        });
    }
}

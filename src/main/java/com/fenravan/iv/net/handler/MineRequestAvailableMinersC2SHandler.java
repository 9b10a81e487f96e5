/*
 * Answers a client's request for miners free to work at a mine by sending back their display
 * names.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.mine.MineRequestAvailableMinersC2S;
import com.fenravan.iv.net.s2c.mine.MineAvailableMinersS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.MinerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class MineRequestAvailableMinersC2SHandler {

    public static void handlePacket(final MineRequestAvailableMinersC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only handle packets sent by a server player
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            ServerLevel level = player.serverLevel();
            BlockPos minePos = packet.minePos();

            // Find all unassigned miners near the mine
            List<String> availableMiners = new ArrayList<>();
            // The radius is kept squared to match distanceToSqr. 128 squared is 16384, so a miner
            // 100 blocks from the mine centre (10000) is listed and one 130 blocks away (16900) is
            // not.
            double radiusSq = 128.0 * 128.0;

            // Only miners registered in the player's level are scanned, and a miner counts as
            // available only when it has no assigned mine position.
            for (MinerEntity miner : WorkerRegistry.getInstance().getWorkersByType(level, MinerEntity.class)) {
                if (miner.distanceToSqr(Vec3.atCenterOf(minePos)) <= radiusSq) {
                    // Check if miner is not already assigned
                    if (miner.getAssignedMinePos() == null) {
                        availableMiners.add(miner.getName().getString());
                    }
                }
            }

            // Send response to client
            MineAvailableMinersS2C response = new MineAvailableMinersS2C(minePos, availableMiners);
            // Names go out as plain strings together with the mine position, only to the
            // requesting player, and an empty list is still sent.
            PacketDistributor.sendToPlayer(player, response);
        });
    }
}

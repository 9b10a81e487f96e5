/*
 * Assigns an existing rancher to a ranch block by matching its display name among the registered
 * ranchers within 128 blocks of the block centre. The first match in registry order wins. The
 * match stores the block position, and the block stores the rancher's entity id. A missing ranch
 * block ends the request silently, while a missing rancher gets a message.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.rancherblock.RancherBlockHireC2S;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.RancherEntity;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles hiring a RANCHER for a rancher block.
 * 
 * Searches for a RANCHER with the requested name within 128 blocks of the ranch and assigns them.
 */
public class RancherBlockHireC2SHandler {

    /**
     * Handle hire rancher packet.
     */
    public static void handlePacket(final RancherBlockHireC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();
            BlockPos ranchPos = msg.ranchPos();
            String rancherName = msg.rancherName();

            // Validate ranch exists
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(ranchPos);
            // A missing or wrong block entity ends the request without any message to the player.
            if (!(be instanceof RancherBlockEntity ranch)) return;

            // Find rancher by name in range
            RancherEntity targetRancher = null;
            // 128 squared is 16384, compared against squared distances so no square root is
            // needed.
            double radiusSq = 128.0 * 128.0;

            java.util.List<RancherEntity> ranchers = WorkerRegistry.getInstance().getWorkersByType(level, RancherEntity.class);
            for (RancherEntity rancher : ranchers) {
                // Distance is measured to the centre of the ranch block, and ranchers out of range
                // are skipped before their names are compared.
                if (rancher.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(ranchPos)) > radiusSq) continue;
                // Names are compared exactly and case-sensitively; with duplicate names, only the
                // first in list order is hired.
                if (rancher.getName().getString().equals(rancherName)) { targetRancher = rancher; break; }
            }

            if (targetRancher == null) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.rancher.worker_not_found"));
                return;
            }

            // Hire the rancher — use block-specific assignment
            targetRancher.setAssignedRancherBlockPos(ranchPos);
            ranch.addAssignedRancher(targetRancher.getId());
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.rancher.worker_assigned", rancherName));
        });
    }
}

/*
 * Assigns an existing lumberjack, picked by its display name, to the hut the client names. The
 * work runs through enqueueWork on the server thread. A request with a null, unloaded or distant
 * position is dropped with no reply. Otherwise the lumberjack is looked up among the registry's
 * LumberjackEntity workers near the hut and linked both ways: the entity stores the hut position
 * and the hut stores the entity id.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.lumberjack.LumberjackHutHireC2S;
import com.fenravan.iv.world.entity.LumberjackEntity;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class LumberjackHutHireC2SHandler {
    
    public static void handlePacket(LumberjackHutHireC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
        BlockPos hutPos = packet.hutPos();
        String lumberjackName = packet.lumberjackName();
        // Distance is compared squared, so the 512-block limit becomes 262144. A player 600 blocks
        // away gets no message at all.
        if (hutPos == null || !level.isLoaded(hutPos)
                || player.distanceToSqr(Vec3.atCenterOf(hutPos)) > 512.0 * 512.0) {
            return;
        }
        
        BlockEntity blockEntity = level.getBlockEntity(hutPos);
        if (blockEntity instanceof LumberjackHutBlockEntity hut) {
            // Find the lumberjack entity by name
            LumberjackEntity targetLumberjack = null;
            // Only lumberjacks within 128 blocks of the hut centre (16384 squared) are considered.
            // The first whose name string equals the requested one wins, so when two lumberjacks
            // share a name, the registry's iteration order decides.
            double radiusSq = 128.0 * 128.0;
            
            for (LumberjackEntity lumberjack : com.fenravan.iv.registry.WorkerRegistry.getInstance().getWorkersByType(level, LumberjackEntity.class)) {
                if (lumberjack.distanceToSqr(Vec3.atCenterOf(hutPos)) > radiusSq) continue;
                
                if (lumberjack.getName().getString().equals(lumberjackName)) {
                    targetLumberjack = lumberjack;
                    break;
                }
            }
            
            if (targetLumberjack == null) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lumberjack.worker_not_found"));
                return;
            }
            
            // Assign the lumberjack to this hut
            targetLumberjack.setAssignedLumberjackHutPos(hutPos);
            hut.addAssignedLumberjack(targetLumberjack.getId());
            
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lumberjack.worker_assigned", lumberjackName));
        }
            }
        });
    }
}

/*
 * Answers a client request with the names of lumberjacks that could be assigned to a hut. It walks
 * the registry's LumberjackEntity workers and keeps those within 128 blocks of the hut centre that
 * have no assigned hut position. Their display names go back in a
 * LumberjackHutAvailableLumberjacksS2C carrying the same hut position. These are the same strings,
 * within the same radius, that the hire handler matches against.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.lumberjack.LumberjackHutRequestAvailableLumberjacksC2S;
import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutAvailableLumberjacksS2C;
import com.fenravan.iv.world.entity.LumberjackEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class LumberjackHutRequestAvailableLumberjacksC2SHandler {
    
    public static void handlePacket(LumberjackHutRequestAvailableLumberjacksC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
        BlockPos hutPos = packet.hutPos();
        
        // Find all available lumberjacks
        List<String> availableLumberjacks = new ArrayList<>();
        
        // Search for LumberjackEntity in the world
        double radiusSq = 128.0 * 128.0;
        for (LumberjackEntity lumberjack : com.fenravan.iv.registry.WorkerRegistry.getInstance().getWorkersByType(level, LumberjackEntity.class)) {
            if (lumberjack.distanceToSqr(Vec3.atCenterOf(hutPos)) > radiusSq) continue;
            
            // Only show lumberjacks that aren't already assigned to a hut
            if (lumberjack.getAssignedLumberjackHutPos() == null) {
                // An empty list is still sent, and lumberjacks that share a name each add their
                // own entry.
                availableLumberjacks.add(lumberjack.getName().getString());
            }
        }
        
        // Send the list back to the client
                PacketDistributor.sendToPlayer(player, 
                    new LumberjackHutAvailableLumberjacksS2C(hutPos, availableLumberjacks));
            }
        });
    }
}
